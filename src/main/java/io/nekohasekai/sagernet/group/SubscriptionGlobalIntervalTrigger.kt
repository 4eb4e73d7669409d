/*
 * Finds subscription groups whose last update is older than the configured auto-update interval
 * and updates them one by one inside a single notifier batch. triggerIfNeeded starts
 * awaitCheckIfNeeded on the IO dispatcher without waiting, while awaitCheckIfNeeded holds a mutex
 * so overlapping triggers cannot run two batches at once. Each candidate is checked again against
 * a freshly read row before it is queued.
 */
package io.nekohasekai.sagernet.group

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.runOnIoDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * If the time since lastUpdated exceeds the global auto-update interval, triggers an update
 * of the subscription.
 */
object SubscriptionGlobalIntervalTrigger {

    private val mutex = Mutex()

    private suspend fun collectDueSubscriptions(): List<ProxyGroup>? {
        // The interval is clamped to 1..24 hours, so a stored 0 acts as 1 hour; 6 hours gives
        // 21600 seconds.
        val intervalHours = DataStore.subscriptionAutoUpdateIntervalHours.coerceIn(1, 24)
        val intervalSeconds = intervalHours * 3600L
        val nowSeconds = System.currentTimeMillis() / 1000L
        val groups = SagerDatabase.groupDao.subscriptions()
        val due = ArrayList<ProxyGroup>()
        for (group in groups) {
            val subscription = group.subscription ?: continue
            // Groups already being updated are skipped so no update runs twice.
            if (GroupUpdater.updating.contains(group.id)) continue
            val lastUpdated = (subscription.lastUpdated ?: 0).toLong().coerceAtLeast(0)
            // A lastUpdated of 0, null or negative counts as never updated, so that group is
            // always due.
            if (lastUpdated > 0 && nowSeconds - lastUpdated < intervalSeconds) continue
            // Read latest row before update
            val latest = SagerDatabase.groupDao.getById(group.id) ?: continue
            val latestSubscription = latest.subscription ?: continue
            val latestLastUpdated = (latestSubscription.lastUpdated ?: 0).toLong().coerceAtLeast(0)
            if (latestLastUpdated > 0 && nowSeconds - latestLastUpdated < intervalSeconds) continue
            due.add(latest)
        }
        // Null tells the caller there is nothing to do, so no batch notification starts.
        return due.ifEmpty { null }
    }

    suspend fun awaitCheckIfNeeded() {
        mutex.withLock {
            withContext(Dispatchers.IO) {
                if (!DataStore.configurationStore.getBoolean(
                        "subscriptionAutoUpdateEnabled", true
                    )
                ) return@withContext
                val due = collectDueSubscriptions() ?: return@withContext

                SubscriptionUpdateNotifier.beginBatchUpdate()
                try {
                    for (group in due) {
                        SubscriptionUpdateNotifier.updateBatchProgress(group.displayName())
                        GroupUpdater.executeUpdate(group, false)
                    }
                } finally {
                    // The batch ends even when an update throws.
                    SubscriptionUpdateNotifier.endBatchUpdate()
                }
            }
        }
    }

    fun triggerIfNeeded() {
        runOnIoDispatcher { awaitCheckIfNeeded() }
    }

}
