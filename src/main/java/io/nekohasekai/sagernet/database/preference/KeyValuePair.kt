/*
 * A Room table that maps setting keys to text values, with its DAO: a lookup by key, an insert
 * that replaces any row with the same key, and a delete by key.
 */
package io.nekohasekai.sagernet.database.preference

import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query

/** One setting, its value held as text whatever its type. */
@Entity
class KeyValuePair(
    @PrimaryKey var key: String = "",
    var value: String = "",
) {
    @androidx.room.Dao
    interface Dao {
        /**
         * Returns null when no row has the key.
         */
        @Query("SELECT * FROM KeyValuePair WHERE `key` = :key")
        operator fun get(key: String): KeyValuePair?

        @Insert(onConflict = OnConflictStrategy.REPLACE)
        fun put(pair: KeyValuePair)

        /**
         * Deleting a key with no row leaves the table unchanged.
         */
        @Query("DELETE FROM KeyValuePair WHERE `key` = :key")
        fun delete(key: String)
    }
}
