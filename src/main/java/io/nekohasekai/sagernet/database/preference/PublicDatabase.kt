/*
 * Lazily builds a single Room database of key-value pairs and exposes its DAO through kvPairDao.
 * The builder allows main-thread queries, uses a truncated journal, invalidates across processes,
 * rebuilds destructively on schema changes, and hands each query to a coroutine.
 */
package io.nekohasekai.sagernet.database.preference

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import io.nekohasekai.sagernet.SagerNet
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@Database(entities = [KeyValuePair::class], version = 1, exportSchema = false)
abstract class PublicDatabase : RoomDatabase() {
    companion object {
        /**
         * Kotlin's lazy is synchronized by default, so concurrent first accesses build only one
         * database.
         */
        val instance by lazy { createInstance() }

        val kvPairDao get() = instance.keyValuePairDao()

        private fun createInstance(): PublicDatabase {
            // Creates the databases directory before Room opens its file there.
            SagerNet.application.getDatabasePath("sager_net.db").parentFile?.mkdirs()
            return Room.databaseBuilder(SagerNet.application, PublicDatabase::class.java,
                "configuration.db").apply {
                setJournalMode(RoomDatabase.JournalMode.TRUNCATE)
                allowMainThreadQueries()
                enableMultiInstanceInvalidation()
                fallbackToDestructiveMigration()
                setQueryExecutor {
                    launchRunnable(it)
                }
            }.build()
        }

        // Each query runs as a coroutine in the global scope.
        private fun launchRunnable(runnable: Runnable) {
            GlobalScope.launch {
                runnable.run()
            }
        }
    }

    abstract fun keyValuePairDao(): KeyValuePair.Dao
}
