/*
 * Stores routing rules ordered by userOrder and turns them into what routing and the rule list
 * need. routingVariants splits a matchAny rule that names both apps and addresses into two copies
 * with the same id: one with domains and ip cleared, one with packages emptied. Any other rule
 * routes as itself.
 */
package io.nekohasekai.sagernet.database

import androidx.room.Delete
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Update
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.app

/**
 * A routing rule: what it matches, and its outbound (-1 direct, 0 proxy, -2 block, or a profile
 * id). With matchAny (set by the studio editor) apps and addresses match independently.
 */
@Entity(tableName = "rules")
data class RuleEntity(
    @PrimaryKey(autoGenerate = true) var id: Long = 0L,
    var name: String = "",
    var config: String = "",
    var userOrder: Long = 0L,
    var enabled: Boolean = false,
    var domains: String = "",
    var ip: String = "",
    var port: String = "",
    var sourcePort: String = "",
    var network: String = "",
    var source: String = "",
    var protocol: String = "",
    var outbound: Long = 0L,
    var packages: Set<String> = emptySet(),
    var matchAny: Boolean = false,
) {

    val isStudioRule get() = matchAny

    /**
     * A blank name shows the id instead, e.g. "#12".
     */
    fun displayName() = name.ifBlank { "#$id" }

    /** With matchAny, a rule for both apps and addresses routes as one rule for each. */
    fun routingVariants(): List<RuleEntity> =
        if (!matchAny || packages.isEmpty() || domains.isBlank() && ip.isBlank()) listOf(this)
        else listOf(copy(domains = "", ip = ""), copy(packages = emptySet()))

    /**
     * 0, -1 and -2 are fixed outbounds. Any other value is looked up as a profile id, and a
     * deleted profile shows the missing-server text.
     */
    fun displayOutbound(): String = when (outbound) {
        0L -> app.getString(R.string.route_proxy)
        -1L -> app.getString(R.string.route_bypass)
        -2L -> app.getString(R.string.route_block)
        else -> ProfileManager.getProfile(outbound)?.displayName()
            ?: app.getString(R.string.route_studio_missing_server)
    }

    @androidx.room.Dao
    interface Dao {

        @Query("SELECT * FROM rules ORDER BY userOrder")
        fun allRules(): List<RuleEntity>

        /**
         * Room stores Boolean as an integer, hence enabled = 1.
         */
        @Query("SELECT * FROM rules WHERE enabled = 1 ORDER BY userOrder")
        fun enabledRules(): List<RuleEntity>

        /**
         * Returns NULL when no rules exist; ProfileManager then starts at 1.
         */
        @Query("SELECT MAX(userOrder) + 1 FROM rules")
        fun nextOrder(): Long?

        @Query("DELETE FROM rules WHERE id = :ruleId")
        fun deleteById(ruleId: Long): Int

        /**
         * Deletes every rule directly; no listener is told.
         */
        @Query("DELETE FROM rules")
        fun reset()

        /**
         * Deletes each given entity by its primary key.
         */
        @Delete
        fun deleteRules(rules: List<RuleEntity>)

        @Insert
        fun createRule(rule: RuleEntity): Long

        @Update
        fun updateRule(rule: RuleEntity)

        @Update
        fun updateRules(rules: List<RuleEntity>)
    }
}
