package io.nekohasekai.sagernet.database

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Update
import com.esotericsoftware.kryo.io.ByteBufferInput
import com.esotericsoftware.kryo.io.ByteBufferOutput
import io.nekohasekai.sagernet.fmt.Serializable

/**
 * A group of profiles: the manual (ungrouped) one, or a subscription (type 1) with its settings.
 * Kryo holds only the part a share link carries: name, type and subscription.
 */
@Entity(tableName = "proxy_groups")
data class ProxyGroup(
    @PrimaryKey(autoGenerate = true) var id: Long = 0L,
    var userOrder: Long = 0L,
    var ungrouped: Boolean = false,
    var name: String? = null,
    var type: Int = 0,
    var subscription: SubscriptionBean? = null,
    var order: Int = 0,
    var subscriptionListPriority: Int = 0,
) : Serializable() {

    // Set by the callers while a shared group is read from its link.
    @Ignore
    var export = false

    fun displayName() = name.takeUnless { it.isNullOrBlank() } ?: "Group #$id"

    override fun serialize(output: ByteBufferOutput) {
        output.writeInt(0)
        output.writeString(name)
        output.writeInt(type)
        (subscription ?: SubscriptionBean()).serialize(output)
    }

    override fun deserialize(input: ByteBufferInput) {
        input.readInt()
        name = input.readString()
        type = input.readInt()
        subscription = SubscriptionBean().apply { deserialize(input) }
    }

    @androidx.room.Dao
    interface Dao {

        @Query("SELECT * FROM proxy_groups ORDER BY userOrder")
        fun allGroups(): List<ProxyGroup>

        @Query("SELECT * FROM proxy_groups WHERE type = 1 ORDER BY userOrder")
        fun subscriptions(): List<ProxyGroup>

        @Query("SELECT MAX(userOrder) + 1 FROM proxy_groups")
        fun nextOrder(): Long?

        @Query("SELECT * FROM proxy_groups WHERE id = :groupId")
        fun getById(groupId: Long): ProxyGroup?

        @Query("DELETE FROM proxy_groups WHERE id = :groupId")
        fun deleteById(groupId: Long): Int

        @Insert
        fun createGroup(group: ProxyGroup): Long

        @Update
        fun updateGroup(group: ProxyGroup)
    }
}
