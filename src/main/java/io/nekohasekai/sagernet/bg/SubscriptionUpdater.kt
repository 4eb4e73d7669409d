/*
 * Schedules one unique periodic WorkManager job that runs SubscriptionGlobalIntervalTrigger's
 * due-update check, or cancels it when either auto-update flag is off. reconfigureUpdater is the
 * only place the schedule is created, replaced or cancelled. A change to either flag or to the
 * interval therefore takes effect only when it runs again.
 */
package io.nekohasekai.sagernet.bg

import android.content.Context
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.group.SubscriptionGlobalIntervalTrigger
import io.nekohasekai.sagernet.ktx.app
import java.util.concurrent.TimeUnit

/**
 * The background subscription update: a periodic job, every subscriptionAutoUpdateIntervalHours,
 * that updates the subscriptions that are due, while both auto-update settings are on.
 */
object SubscriptionUpdater {

    private const val WORK_NAME = "SubscriptionUpdater"

    private val workManager by lazy {
        // If getInstance throws because WorkManager was never initialized, it is initialized here
        // with a default Configuration and fetched again.
        runCatching { WorkManager.getInstance(app) }.getOrElse {
            WorkManager.initialize(app, Configuration.Builder().build())
            WorkManager.getInstance(app)
        }
    }

    fun reconfigureUpdater() {
        val store = DataStore.configurationStore
        if (!store.getBoolean("subscriptionAutoUpdateEnabled", true) ||
            !store.getBoolean("subscriptionBackgroundAutoUpdateEnabled", true)
        ) {
            workManager.cancelUniqueWork(WORK_NAME)
            return
        }
        // Clamped to 1..24, so 0 schedules hourly and 48 schedules daily. The same value is used
        // as the initial delay, so the first run comes one interval after scheduling instead of at
        // once.
        val hours = DataStore.subscriptionAutoUpdateIntervalHours.coerceIn(1, 24).toLong()
        val request = PeriodicWorkRequestBuilder<UpdateTask>(hours, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInitialDelay(hours, TimeUnit.HOURS)
            .build()
        // UPDATE keeps the existing job under WORK_NAME and swaps in the new request, so repeated
        // calls never stack jobs.
        workManager.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request)
    }

    class UpdateTask(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
        override suspend fun doWork(): Result {
            SubscriptionGlobalIntervalTrigger.awaitCheckIfNeeded()
            return Result.success()
        }
    }
}
