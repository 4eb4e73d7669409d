/*
 * Declares the single Room database holding groups, profiles and rules. Bean and other column
 * types are converted by the Kryo and Gson converters, and the DAOs are exposed through static
 * getters.
 */
package io.nekohasekai.sagernet.database

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.fmt.KryoConverters
import io.nekohasekai.sagernet.fmt.gson.GsonConverters

@Database(entities = [ProxyGroup::class, ProxyEntity::class, RuleEntity::class], version = 1, exportSchema = false)
@TypeConverters(value = [KryoConverters::class, GsonConverters::class])
abstract class SagerDatabase : RoomDatabase() {

    companion object {
        /**
         * Built once, on first access, since lazy is synchronized by default. Main-thread queries
         * are allowed, so the DAO calls here need no background thread.
         */
        val instance by lazy {
            Room.databaseBuilder(SagerNet.application, SagerDatabase::class.java, "sager_net.db")
                .allowMainThreadQueries()
                .build()
        }

        val groupDao get() = instance.groupDao()
        val proxyDao get() = instance.proxyDao()
        val rulesDao get() = instance.rulesDao()
    }

    abstract fun groupDao(): ProxyGroup.Dao
    abstract fun proxyDao(): ProxyEntity.Dao
    abstract fun rulesDao(): RuleEntity.Dao
}
