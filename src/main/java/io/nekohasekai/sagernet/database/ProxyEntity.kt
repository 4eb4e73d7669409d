package io.nekohasekai.sagernet.database

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Update
import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.fmt.KryoConverters
import io.nekohasekai.sagernet.fmt.internal.AutoBalancerBean
import io.nekohasekai.sagernet.fmt.olcrtc.OlcRtcBean
import io.nekohasekai.sagernet.fmt.trsl.TrslBean
import io.nekohasekai.sagernet.ktx.ProfileHost

/**
 * A profile: its place (group, userOrder), its last test result (status 0 untested, 1 ping in ms,
 * 2 and 3 failed with error) and its settings in the bean column of its type.
 */
@Entity(tableName = "proxy_entities")
data class ProxyEntity(
    @PrimaryKey(autoGenerate = true) var id: Long = 0L,
    var groupId: Long = 0L,
    var type: Int = 0,
    var userOrder: Long = 0L,
    var tx: Long = 0L,
    var rx: Long = 0L,
    var status: Int = 0,
    var ping: Int = 0,
    var error: String? = null,
    var olcRtcBean: OlcRtcBean? = null,
    var trslBean: TrslBean? = null,
    var autoBalancerBean: AutoBalancerBean? = null,
) : Parcelable {

    companion object {
        const val TYPE_OLCRTC = 23
        const val TYPE_TRSL = 24
        const val TYPE_AUTO_BALANCER = 25

        @JvmField
        val CREATOR = object : Parcelable.Creator<ProxyEntity> {
            override fun createFromParcel(source: Parcel) = ProxyEntity(
                source.readLong(), source.readLong(), source.readInt(), source.readLong(),
                source.readLong(), source.readLong(), source.readInt(), source.readInt(),
                source.readString(),
                KryoConverters.olcRtcDeserialize(source.createByteArray()),
                KryoConverters.trslDeserialize(source.createByteArray()),
                KryoConverters.autoBalancerDeserialize(source.createByteArray()),
            )

            override fun newArray(size: Int) = arrayOfNulls<ProxyEntity>(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeLong(groupId)
        dest.writeInt(type)
        dest.writeLong(userOrder)
        dest.writeLong(tx)
        dest.writeLong(rx)
        dest.writeInt(status)
        dest.writeInt(ping)
        dest.writeString(error)
        dest.writeByteArray(KryoConverters.serialize(olcRtcBean))
        dest.writeByteArray(KryoConverters.serialize(trslBean))
        dest.writeByteArray(KryoConverters.serialize(autoBalancerBean))
    }

    val isAutoBalancer get() = type == TYPE_AUTO_BALANCER

    @JvmName("checkAutoBalancer")
    fun isAutoBalancer() = isAutoBalancer

    /** A placeholder row whose server is a select-server host: shown as a separator, never used. */
    val isSelectServerPointer get() = ProfileHost.isSelectServerPointerHost(requireBean().serverAddress)

    @JvmName("checkSelectServerPointer")
    fun isSelectServerPointer() = isSelectServerPointer

    fun displayName(): String = requireBean().displayName()

    fun displayAddress(): String = requireBean().displayAddress()

    fun requireBean(): AbstractBean = when (type) {
        TYPE_OLCRTC -> olcRtcBean
        TYPE_TRSL -> trslBean
        TYPE_AUTO_BALANCER -> autoBalancerBean
        else -> null
    } ?: error("Undefined type $type")

    fun putBean(bean: AbstractBean): ProxyEntity {
        olcRtcBean = null
        trslBean = null
        autoBalancerBean = null
        when (bean) {
            is OlcRtcBean -> {
                type = TYPE_OLCRTC
                olcRtcBean = bean
            }
            is TrslBean -> {
                type = TYPE_TRSL
                trslBean = bean
            }
            is AutoBalancerBean -> {
                type = TYPE_AUTO_BALANCER
                autoBalancerBean = bean
            }
            else -> error("Undefined bean ${bean.javaClass.name}")
        }
        return this
    }

    @androidx.room.Dao
    interface Dao {

        @Query("SELECT * FROM proxy_entities")
        fun getAll(): List<ProxyEntity>

        @Query("SELECT * FROM proxy_entities WHERE groupId = :groupId ORDER BY userOrder")
        fun getByGroup(groupId: Long): List<ProxyEntity>

        @Query("SELECT id FROM proxy_entities WHERE groupId = :groupId ORDER BY userOrder")
        fun getIdsByGroup(groupId: Long): List<Long>

        @Query("SELECT COUNT(*) FROM proxy_entities WHERE groupId = :groupId")
        fun countByGroup(groupId: Long): Long

        @Query("SELECT COUNT(*) FROM proxy_entities")
        fun countAll(): Long

        @Query("SELECT MAX(userOrder) + 1 FROM proxy_entities WHERE groupId = :groupId")
        fun nextOrder(groupId: Long): Long?

        @Query("SELECT * FROM proxy_entities WHERE id = :proxyId")
        fun getById(proxyId: Long): ProxyEntity?

        @Query("DELETE FROM proxy_entities WHERE id = :proxyId")
        fun deleteById(proxyId: Long): Int

        @Query("DELETE FROM proxy_entities WHERE groupId = :groupId")
        fun deleteByGroup(groupId: Long): Int

        @Insert
        fun addProxy(proxy: ProxyEntity): Long

        @Update
        fun updateProxy(proxy: ProxyEntity): Int

        @Update
        fun updateProxy(proxies: List<ProxyEntity>): Int
    }
}
