/*
 * Stores one proxy profile per row and maps its numeric type to the one non-null bean column that
 * holds its settings. putBean writes a bean and sets type; requireBean reads it back by type. The
 * display and link methods start from that pairing, so type and column must agree. The same fields
 * cross process boundaries as a Parcel: nine plain fields in constructor order, then each bean as
 * a Kryo byte array, read back by CREATOR in the same order. The nested Dao gives Room queries
 * over proxy_entities, ordered within a group by userOrder.
 */
package io.nekohasekai.sagernet.database

import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Update
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.fmt.KryoConverters
import io.nekohasekai.sagernet.fmt.http.HttpBean
import io.nekohasekai.sagernet.fmt.http.toUri
import io.nekohasekai.sagernet.fmt.hysteria.HysteriaBean
import io.nekohasekai.sagernet.fmt.hysteria.toUri
import io.nekohasekai.sagernet.fmt.internal.AutoBalancerBean
import io.nekohasekai.sagernet.fmt.internal.ChainBean
import io.nekohasekai.sagernet.fmt.mieru.MieruBean
import io.nekohasekai.sagernet.fmt.mieru.toUri
import io.nekohasekai.sagernet.fmt.naive.NaiveBean
import io.nekohasekai.sagernet.fmt.naive.toUri
import io.nekohasekai.sagernet.fmt.olcrtc.OlcRtcBean
import io.nekohasekai.sagernet.fmt.olcrtc.OlcRtcSettingsActivity
import io.nekohasekai.sagernet.fmt.olcrtc.toUri
import io.nekohasekai.sagernet.fmt.shadowsocks.ShadowsocksBean
import io.nekohasekai.sagernet.fmt.shadowsocks.toUri
import io.nekohasekai.sagernet.fmt.socks.SOCKSBean
import io.nekohasekai.sagernet.fmt.socks.toUri
import io.nekohasekai.sagernet.fmt.ssh.SSHBean
import io.nekohasekai.sagernet.fmt.toUniversalLink
import io.nekohasekai.sagernet.fmt.trojan.TrojanBean
import io.nekohasekai.sagernet.fmt.trojan.toUri
import io.nekohasekai.sagernet.fmt.trojan_go.TrojanGoBean
import io.nekohasekai.sagernet.fmt.trojan_go.toUri
import io.nekohasekai.sagernet.fmt.trsl.TrslBean
import io.nekohasekai.sagernet.fmt.tuic.TuicBean
import io.nekohasekai.sagernet.fmt.tuic.toUri
import io.nekohasekai.sagernet.fmt.v2ray.VMessBean
import io.nekohasekai.sagernet.fmt.v2ray.toUri
import io.nekohasekai.sagernet.fmt.wireguard.WireGuardBean
import io.nekohasekai.sagernet.fmt.wireguard.toUri
import io.nekohasekai.sagernet.ktx.ProfileHost
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ui.profile.ChainSettingsActivity
import io.nekohasekai.sagernet.ui.profile.HttpSettingsActivity
import io.nekohasekai.sagernet.ui.profile.HysteriaSettingsActivity
import io.nekohasekai.sagernet.ui.profile.MieruSettingsActivity
import io.nekohasekai.sagernet.ui.profile.NaiveSettingsActivity
import io.nekohasekai.sagernet.ui.profile.ProfileSettingsActivity
import io.nekohasekai.sagernet.ui.profile.SSHSettingsActivity
import io.nekohasekai.sagernet.ui.profile.ShadowsocksSettingsActivity
import io.nekohasekai.sagernet.ui.profile.SocksSettingsActivity
import io.nekohasekai.sagernet.ui.profile.TrojanGoSettingsActivity
import io.nekohasekai.sagernet.ui.profile.TrojanSettingsActivity
import io.nekohasekai.sagernet.ui.profile.TuicSettingsActivity
import io.nekohasekai.sagernet.ui.profile.VMessSettingsActivity
import io.nekohasekai.sagernet.ui.profile.WireGuardSettingsActivity
import moe.matsuri.nb4a.proxy.anytls.AnyTLSBean
import moe.matsuri.nb4a.proxy.anytls.AnyTLSSettingsActivity
import moe.matsuri.nb4a.proxy.anytls.toUri
import moe.matsuri.nb4a.proxy.config.ConfigBean
import moe.matsuri.nb4a.proxy.config.ConfigSettingActivity
import moe.matsuri.nb4a.proxy.shadowtls.ShadowTLSBean
import moe.matsuri.nb4a.proxy.shadowtls.ShadowTLSSettingsActivity
import org.json.JSONObject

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
    var socksBean: SOCKSBean? = null,
    var httpBean: HttpBean? = null,
    var ssBean: ShadowsocksBean? = null,
    var vmessBean: VMessBean? = null,
    var trojanBean: TrojanBean? = null,
    var trojanGoBean: TrojanGoBean? = null,
    var mieruBean: MieruBean? = null,
    var naiveBean: NaiveBean? = null,
    var hysteriaBean: HysteriaBean? = null,
    var sshBean: SSHBean? = null,
    var wgBean: WireGuardBean? = null,
    var tuicBean: TuicBean? = null,
    var shadowTLSBean: ShadowTLSBean? = null,
    var anyTLSBean: AnyTLSBean? = null,
    var chainBean: ChainBean? = null,
    var configBean: ConfigBean? = null,
) : Parcelable {

    /**
     * These codes are stored in the type column of saved rows, so changing a value would make
     * existing rows resolve to another bean column or to none.
     */
    companion object {
        const val TYPE_SOCKS = 0
        const val TYPE_HTTP = 1
        const val TYPE_SS = 2
        const val TYPE_VMESS = 3
        const val TYPE_TROJAN = 4
        const val TYPE_TROJAN_GO = 5
        const val TYPE_MIERU = 6
        const val TYPE_NAIVE = 7
        const val TYPE_HYSTERIA = 8
        const val TYPE_SSH = 9
        const val TYPE_WG = 10
        const val TYPE_TUIC = 11
        const val TYPE_SHADOWTLS = 12
        const val TYPE_ANYTLS = 13
        const val TYPE_CHAIN = 14
        const val TYPE_CONFIG = 15
        const val TYPE_OLCRTC = 23
        const val TYPE_TRSL = 24
        const val TYPE_AUTO_BALANCER = 25

        /**
         * Reads fields positionally into the constructor, and Kotlin evaluates arguments left to
         * right, so the reads must follow writeToParcel exactly. A bean added to one side and not
         * the other shifts every later field.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<ProxyEntity> {
            override fun createFromParcel(source: Parcel) = ProxyEntity(
                source.readLong(), source.readLong(), source.readInt(), source.readLong(),
                source.readLong(), source.readLong(), source.readInt(), source.readInt(),
                source.readString(),
                KryoConverters.olcRtcDeserialize(source.createByteArray()),
                KryoConverters.trslDeserialize(source.createByteArray()),
                KryoConverters.autoBalancerDeserialize(source.createByteArray()),
                KryoConverters.socksDeserialize(source.createByteArray()),
                KryoConverters.httpDeserialize(source.createByteArray()),
                KryoConverters.shadowsocksDeserialize(source.createByteArray()),
                KryoConverters.vmessDeserialize(source.createByteArray()),
                KryoConverters.trojanDeserialize(source.createByteArray()),
                KryoConverters.trojanGoDeserialize(source.createByteArray()),
                KryoConverters.mieruDeserialize(source.createByteArray()),
                KryoConverters.naiveDeserialize(source.createByteArray()),
                KryoConverters.hysteriaDeserialize(source.createByteArray()),
                KryoConverters.sshDeserialize(source.createByteArray()),
                KryoConverters.wireguardDeserialize(source.createByteArray()),
                KryoConverters.tuicDeserialize(source.createByteArray()),
                KryoConverters.shadowTLSDeserialize(source.createByteArray()),
                KryoConverters.anyTLSDeserialize(source.createByteArray()),
                KryoConverters.chainDeserialize(source.createByteArray()),
                KryoConverters.configDeserialize(source.createByteArray()),
            )

            override fun newArray(size: Int) = arrayOfNulls<ProxyEntity>(size)
        }
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    override fun describeContents() = 0

    /**
     * The order here is the contract with CREATOR and with the constructor: id, groupId, type,
     * userOrder, tx, rx, status, ping, error, then the 19 bean columns.
     */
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
        // Every bean column is written, including the null ones, so the reader always finds 19
        // arrays; the profile's own bean is just one of them.
        dest.writeByteArray(KryoConverters.serialize(olcRtcBean))
        dest.writeByteArray(KryoConverters.serialize(trslBean))
        dest.writeByteArray(KryoConverters.serialize(autoBalancerBean))
        dest.writeByteArray(KryoConverters.serialize(socksBean))
        dest.writeByteArray(KryoConverters.serialize(httpBean))
        dest.writeByteArray(KryoConverters.serialize(ssBean))
        dest.writeByteArray(KryoConverters.serialize(vmessBean))
        dest.writeByteArray(KryoConverters.serialize(trojanBean))
        dest.writeByteArray(KryoConverters.serialize(trojanGoBean))
        dest.writeByteArray(KryoConverters.serialize(mieruBean))
        dest.writeByteArray(KryoConverters.serialize(naiveBean))
        dest.writeByteArray(KryoConverters.serialize(hysteriaBean))
        dest.writeByteArray(KryoConverters.serialize(sshBean))
        dest.writeByteArray(KryoConverters.serialize(wgBean))
        dest.writeByteArray(KryoConverters.serialize(tuicBean))
        dest.writeByteArray(KryoConverters.serialize(shadowTLSBean))
        dest.writeByteArray(KryoConverters.serialize(anyTLSBean))
        dest.writeByteArray(KryoConverters.serialize(chainBean))
        dest.writeByteArray(KryoConverters.serialize(configBean))
    }

    val isAutoBalancer get() = type == TYPE_AUTO_BALANCER

    /**
     * Java sees the property's getter as isAutoBalancer(), so this call-syntax function is renamed
     * to avoid a clash.
     */
    @JvmName("checkAutoBalancer")
    fun isAutoBalancer() = isAutoBalancer

    /** A placeholder row whose server is a select-server host: shown as a separator, never used. */
    val isSelectServerPointer
        get() = ProfileHost.isSelectServerPointerHost(
            configBean?.let { ProfileHost.fromConfigJson(it.config) } ?: requireBean().serverAddress
        )

    /**
     * Same getter and function pairing as checkAutoBalancer. The property parses the config JSON
     * for a config profile and, if that yields no host, falls back to the bean's serverAddress;
     * with an unknown type, requireBean throws.
     */
    @JvmName("checkSelectServerPointer")
    fun isSelectServerPointer() = isSelectServerPointer

    /**
     * Both this method and displayAddress delegate to the bean chosen by requireBean, so they
     * throw IllegalStateException when type has no matching bean.
     */
    fun displayName(): String = requireBean().displayName()

    fun displayAddress(): String = requireBean().displayAddress()

    /** A SOCKS profile that points back at this device, such as a local core's inbound. */
    val isLoopbackSocksProfile
        get() = type == TYPE_SOCKS && socksBean?.serverAddress?.lowercase()
            ?.removeSurrounding("[", "]") in setOf("127.0.0.1", "localhost", "::1")

    @JvmName("checkLoopbackSocksProfile")
    fun isLoopbackSocksProfile() = isLoopbackSocksProfile

    /**
     * Names the profile by type, with !! asserting that the type's bean column is set. A mismatch
     * throws NullPointerException, while an unknown type yields text instead of throwing.
     */
    fun displayType(): String = when (type) {
        // protocol indexes the list: 0 is SOCKS4, 1 is SOCKS4A, 2 is SOCKS5. Any other value, such
        // as 3 or -1, also shows SOCKS5.
        TYPE_SOCKS -> listOf("SOCKS4", "SOCKS4A", "SOCKS5").getOrElse(socksBean!!.protocol) { "SOCKS5" }
        TYPE_HTTP -> if (httpBean!!.tls) "HTTPS" else "HTTP"
        TYPE_SS -> "Shadowsocks"
        TYPE_VMESS -> if (vmessBean!!.isVLESS) "VLESS" else "VMess"
        TYPE_TROJAN -> "Trojan"
        TYPE_TROJAN_GO -> "Trojan-Go"
        TYPE_MIERU -> "Mieru"
        TYPE_NAIVE -> "Naïve"
        // Only version 1 is called Hysteria; 2 or any other value shows Hysteria2.
        TYPE_HYSTERIA -> if (hysteriaBean!!.protocolVersion == 1) "Hysteria" else "Hysteria2"
        TYPE_SSH -> "SSH"
        TYPE_WG -> "WireGuard"
        TYPE_TUIC -> "TUIC"
        TYPE_SHADOWTLS -> "ShadowTLS"
        TYPE_ANYTLS -> "AnyTLS"
        // The chain and config names come from string resources, so they follow the app's
        // language.
        TYPE_CHAIN -> app.getString(R.string.proxy_chain)
        TYPE_CONFIG -> app.getString(R.string.custom_config)
        TYPE_OLCRTC -> "olcRTC"
        TYPE_TRSL -> "TRSL"
        TYPE_AUTO_BALANCER -> autoBalancerBean!!.displayType()
        else -> "Undefined type $type"
    }

    /** displayType, but an outbound JSON shows its protocol and a TRSL host its label. */
    fun displayTypeForUi(): String {
        // Only a config bean of type 1 is read as an outbound object; a parse failure, or a blank
        // protocol and type, falls through. Example: {"type":"vless"} has no protocol, optString
        // gives "", so type is used and VLESS is shown.
        configBean?.takeIf { it.type == 1 }?.let { bean ->
            val outbound = runCatching { JSONObject(bean.config) }.getOrNull()
            val protocol = outbound?.optString("protocol")?.ifBlank { outbound.optString("type") }
            if (!protocol.isNullOrBlank()) return protocol.uppercase()
        }
        // A non-blank TRSL label wins over the generic TRSL name; a blank one falls through to
        // displayType.
        trslBean?.label?.takeIf { it.isNotBlank() }?.let { return it }
        return displayType()
    }

    /**
     * A null description becomes an empty string and surrounding spaces are trimmed, e.g. "  EU  "
     * gives "EU".
     */
    fun serverDescriptionForUi(): String = requireBean().serverDescription.orEmpty().trim()

    /** Profiles made by the app (balancers, TRSL hosts) and select-server pointers have no editor. */
    fun canShowModernEditButton(group: ProxyGroup?) =
        !isAutoBalancer && !isSelectServerPointer && type != TYPE_TRSL

    /** The editor of this profile's type, opened on this profile. */
    fun settingIntent(ctx: Context, isSubscription: Boolean): Intent = Intent(
        ctx, when (type) {
            // TRSL and auto-balancer profiles have no entry here and reach the else branch, which
            // throws IllegalStateException; canShowModernEditButton excludes both. The extras
            // carry the row id, which is 0 for an entity not yet inserted.
            TYPE_SOCKS -> SocksSettingsActivity::class.java
            TYPE_HTTP -> HttpSettingsActivity::class.java
            TYPE_SS -> ShadowsocksSettingsActivity::class.java
            TYPE_VMESS -> VMessSettingsActivity::class.java
            TYPE_TROJAN -> TrojanSettingsActivity::class.java
            TYPE_TROJAN_GO -> TrojanGoSettingsActivity::class.java
            TYPE_MIERU -> MieruSettingsActivity::class.java
            TYPE_NAIVE -> NaiveSettingsActivity::class.java
            TYPE_HYSTERIA -> HysteriaSettingsActivity::class.java
            TYPE_SSH -> SSHSettingsActivity::class.java
            TYPE_WG -> WireGuardSettingsActivity::class.java
            TYPE_TUIC -> TuicSettingsActivity::class.java
            TYPE_SHADOWTLS -> ShadowTLSSettingsActivity::class.java
            TYPE_ANYTLS -> AnyTLSSettingsActivity::class.java
            TYPE_CHAIN -> ChainSettingsActivity::class.java
            TYPE_CONFIG -> ConfigSettingActivity::class.java
            TYPE_OLCRTC -> OlcRtcSettingsActivity::class.java
            else -> error("Undefined type $type")
        }
    ).putExtra(ProfileSettingsActivity.EXTRA_PROFILE_ID, id)
        .putExtra(ProfileSettingsActivity.EXTRA_IS_SUBSCRIPTION, isSubscription)

    /**
     * Chooses by the bean's class, not by type. Beans with their own toUri give a scheme link,
     * while SSH, ShadowTLS, chain, config, TRSL and balancer beans fall to toUniversalLink.
     */
    fun toStdLink(): String = when (val bean = requireBean()) {
        is SOCKSBean -> bean.toUri()
        is HttpBean -> bean.toUri()
        is ShadowsocksBean -> bean.toUri()
        is VMessBean -> bean.toUri()
        is TrojanBean -> bean.toUri()
        is TrojanGoBean -> bean.toUri()
        is MieruBean -> bean.toUri()
        is NaiveBean -> bean.toUri()
        is HysteriaBean -> bean.toUri()
        is TuicBean -> bean.toUri()
        is WireGuardBean -> bean.toUri()
        is AnyTLSBean -> bean.toUri()
        is OlcRtcBean -> bean.toUri()
        else -> bean.toUniversalLink()
    }

    /**
     * Picks the column for type. The elvis turns both an unknown type and a known type with a null
     * column into IllegalStateException, e.g. type 3 with vmessBean null.
     */
    fun requireBean(): AbstractBean = when (type) {
        TYPE_OLCRTC -> olcRtcBean
        TYPE_TRSL -> trslBean
        TYPE_AUTO_BALANCER -> autoBalancerBean
        TYPE_SOCKS -> socksBean
        TYPE_HTTP -> httpBean
        TYPE_SS -> ssBean
        TYPE_VMESS -> vmessBean
        TYPE_TROJAN -> trojanBean
        TYPE_TROJAN_GO -> trojanGoBean
        TYPE_MIERU -> mieruBean
        TYPE_NAIVE -> naiveBean
        TYPE_HYSTERIA -> hysteriaBean
        TYPE_SSH -> sshBean
        TYPE_WG -> wgBean
        TYPE_TUIC -> tuicBean
        TYPE_SHADOWTLS -> shadowTLSBean
        TYPE_ANYTLS -> anyTLSBean
        TYPE_CHAIN -> chainBean
        TYPE_CONFIG -> configBean
        else -> null
    } ?: error("Undefined type $type")

    /**
     * Clears every column first, so only the new bean's column is non-null; this keeps requireBean
     * and type in step when a profile changes protocol. Returns this for chaining, as
     * ProfileManager.createProfile does.
     */
    fun putBean(bean: AbstractBean): ProxyEntity {
        olcRtcBean = null
        trslBean = null
        autoBalancerBean = null
        socksBean = null
        httpBean = null
        ssBean = null
        vmessBean = null
        trojanBean = null
        trojanGoBean = null
        mieruBean = null
        naiveBean = null
        hysteriaBean = null
        sshBean = null
        wgBean = null
        tuicBean = null
        shadowTLSBean = null
        anyTLSBean = null
        chainBean = null
        configBean = null
        // An unknown bean class throws here after the columns are already cleared, leaving type
        // pointing at a null column.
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
            is SOCKSBean -> {
                type = TYPE_SOCKS
                socksBean = bean
            }
            is HttpBean -> {
                type = TYPE_HTTP
                httpBean = bean
            }
            is ShadowsocksBean -> {
                type = TYPE_SS
                ssBean = bean
            }
            is VMessBean -> {
                type = TYPE_VMESS
                vmessBean = bean
            }
            is TrojanBean -> {
                type = TYPE_TROJAN
                trojanBean = bean
            }
            is TrojanGoBean -> {
                type = TYPE_TROJAN_GO
                trojanGoBean = bean
            }
            is MieruBean -> {
                type = TYPE_MIERU
                mieruBean = bean
            }
            is NaiveBean -> {
                type = TYPE_NAIVE
                naiveBean = bean
            }
            is HysteriaBean -> {
                type = TYPE_HYSTERIA
                hysteriaBean = bean
            }
            is SSHBean -> {
                type = TYPE_SSH
                sshBean = bean
            }
            is WireGuardBean -> {
                type = TYPE_WG
                wgBean = bean
            }
            is TuicBean -> {
                type = TYPE_TUIC
                tuicBean = bean
            }
            is ShadowTLSBean -> {
                type = TYPE_SHADOWTLS
                shadowTLSBean = bean
            }
            is AnyTLSBean -> {
                type = TYPE_ANYTLS
                anyTLSBean = bean
            }
            is ChainBean -> {
                type = TYPE_CHAIN
                chainBean = bean
            }
            is ConfigBean -> {
                type = TYPE_CONFIG
                configBean = bean
            }
            else -> error("Undefined bean ${bean.javaClass.name}")
        }
        return this
    }

    /**
     * Room generates the implementation; SagerDatabase hands it out as proxyDao.
     */
    @androidx.room.Dao
    interface Dao {

        /**
         * There is no ORDER BY, so rows come back in whatever order SQLite returns.
         */
        @Query("SELECT * FROM proxy_entities")
        fun getAll(): List<ProxyEntity>

        /**
         * Returns group members in display order; rows with equal userOrder values have no defined
         * order among themselves.
         */
        @Query("SELECT * FROM proxy_entities WHERE groupId = :groupId ORDER BY userOrder")
        fun getByGroup(groupId: Long): List<ProxyEntity>

        /**
         * Same order as getByGroup, but returns only ids, without loading the beans.
         */
        @Query("SELECT id FROM proxy_entities WHERE groupId = :groupId ORDER BY userOrder")
        fun getIdsByGroup(groupId: Long): List<Long>

        @Query("SELECT COUNT(*) FROM proxy_entities WHERE groupId = :groupId")
        fun countByGroup(groupId: Long): Long

        @Query("SELECT COUNT(*) FROM proxy_entities")
        fun countAll(): Long

        /**
         * MAX over no rows is NULL, so an empty group returns null. Orders 3 and 7 give 8, and
         * gaps left by deletions are not refilled.
         */
        @Query("SELECT MAX(userOrder) + 1 FROM proxy_entities WHERE groupId = :groupId")
        fun nextOrder(groupId: Long): Long?

        @Query("SELECT * FROM proxy_entities WHERE id = :proxyId")
        fun getById(proxyId: Long): ProxyEntity?

        @Query("DELETE FROM proxy_entities WHERE id = :proxyId")
        fun deleteById(proxyId: Long): Int

        /**
         * Returns the number of rows removed. It bypasses ProfileManager, so no listener is told.
         */
        @Query("DELETE FROM proxy_entities WHERE groupId = :groupId")
        fun deleteByGroup(groupId: Long): Int

        /**
         * Returns the new row id; an id of 0 lets autoGenerate assign one.
         */
        @Insert
        fun addProxy(proxy: ProxyEntity): Long

        /**
         * Matches by primary key and returns the rows changed, which is 0 if the id is not stored.
         */
        @Update
        fun updateProxy(proxy: ProxyEntity): Int

        /**
         * Batch form: one call, and the return value is the total number of rows changed.
         */
        @Update
        fun updateProxy(proxies: List<ProxyEntity>): Int
    }
}
