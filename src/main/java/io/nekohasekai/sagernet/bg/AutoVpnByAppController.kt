/*
 * Polls the foreground app every 250 ms on a background coroutine and starts or stops the proxy
 * service depending on which package is on top. Each tick reads the top package through
 * topPackage, which replays usage events since its previous query and caches the result in
 * volatile fields. The bypass handling runs first and stops the service while a bypass package is
 * in front; otherwise the watched-package list decides whether to start a session or stop one this
 * controller started. Two persisted flags record which automatic action is in force, so only those
 * sessions are undone. While a bypass stop is in force, a 2 s exact alarm drives onRecoveryAlarm
 * as a fallback.
 */
package io.nekohasekai.sagernet.bg

import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.PendingIntent
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process

import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.wholeApplicationRoutes
import io.nekohasekai.sagernet.ktx.Logs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object AutoVpnByAppController {

    private const val POLL_MS = 250L
    /**
     * Furthest back topPackage looks for events, so after resetState sets the query start to 0 the
     * first query covers only the last 5 s.
     */
    private const val EVENT_WINDOW_MS = 5_000L
    /**
     * The cached top package is dropped after this long without a foreground event. For example, a
     * resume at t=0 with no later events is forgotten by a query after t=10 s.
     */
    private const val TOP_CACHE_TTL_MS = 10_000L
    /**
     * Minimum gap between repeated stopService calls while a bypass app stays in front. With ticks
     * at 0, 250, 500 and 750 ms, stop is sent only at 0 and 750.
     */
    private const val STOP_RETRY_MS = 700L
    private const val RECOVERY_ALARM_INTERVAL_MS = 2_000L
    /**
     * The receiver compares the incoming action with this value, and recoveryPendingIntent sets
     * the same one.
     */
    const val ACTION_RU_BYPASS_RECOVERY = "io.nekohasekai.sagernet.action.RU_BYPASS_RECOVERY"

    /**
     * With SupervisorJob, a failed or cancelled loop does not cancel the scope, so start can
     * launch again after stop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Null or inactive means start may launch a new loop.
     */
    private var monitorJob: Job? = null

    @Volatile
    private var lastKnownTopPackage: String? = null
    @Volatile
    private var lastEventQueryStartMs = 0L
    @Volatile
    private var lastStopRequestMs = 0L
    @Volatile
    private var lastTopForegroundEventMs = 0L

    /**
     * Takes packages whose whole-application rule value is -1. When per-app proxy is in bypass
     * mode, it also adds each trimmed, non-blank line of the individual list that has no
     * whole-application rule of its own. It returns an empty set when neither source yields a
     * package.
     */
    private fun collectBypassPackages(): Set<String> {
        val wholeRules = wholeApplicationRoutes(SagerDatabase.rulesDao.enabledRules())
        val packages = wholeRules.filterValues { it == -1L }.keys.toMutableSet()
        if (DataStore.proxyApps && DataStore.bypass) {
            packages += DataStore.individual.lineSequence()
                .map { it.trim() }
                .filter { it.isNotBlank() && !wholeRules.containsKey(it) }
        }
        return packages
    }

    /**
     * The fixed request code, action and component let schedule and cancel address the same
     * PendingIntent, and FLAG_UPDATE_CURRENT replaces it rather than adding another.
     */
    private fun recoveryPendingIntent(context: Context): PendingIntent {
        return PendingIntent.getBroadcast(
            context,
            31249,
            Intent(context, AutoVpnByAppRecoveryReceiver::class.java)
                .setAction(ACTION_RU_BYPASS_RECOVERY),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * The alarm fires once, 2 s from now, and does not repeat, so onRecoveryAlarm reschedules it
     * each time the bypass stop still holds.
     */
    fun scheduleRecoveryAlarm(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pendingIntent = recoveryPendingIntent(context)
        val triggerAt = System.currentTimeMillis() + RECOVERY_ALARM_INTERVAL_MS
        // From API 23 the allow-while-idle variant lets the alarm fire during Doze.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAt,
                pendingIntent
            )
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
        }
    }

    fun cancelRecoveryAlarm(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        alarmManager.cancel(recoveryPendingIntent(context))
    }

    /**
     * Returns true when the bypass feature handled this tick, which makes tick skip the
     * watched-package logic. The early exits restart the service only if this controller had
     * stopped it.
     */
    private fun handleAutoDisableForBypassApps(foregroundPackage: String): Boolean {
        if (!DataStore.autoDisableVpnOnRuBypassApp) {
            if (DataStore.autoDisableVpnByRuAppStartedSession) {
                DataStore.autoDisableVpnByRuAppStartedSession = false
                cancelRecoveryAlarm(SagerNet.application)
                SagerNet.startService()
            }
            return false
        }

        val bypassPackages = collectBypassPackages()
        if (bypassPackages.isEmpty()) {
            if (DataStore.autoDisableVpnByRuAppStartedSession) {
                DataStore.autoDisableVpnByRuAppStartedSession = false
                cancelRecoveryAlarm(SagerNet.application)
                SagerNet.startService()
            }
            return false
        }

        // The first sighting stops the service and arms the recovery alarm, while later ticks
        // resend stopService throttled by STOP_RETRY_MS.
        if (foregroundPackage in bypassPackages) {
            val now = System.currentTimeMillis()
            if (!DataStore.autoDisableVpnByRuAppStartedSession) {
                DataStore.autoDisableVpnByRuAppStartedSession = true
                // Clearing this flag keeps the watched-app logic from treating the stopped service
                // as its own session.
                DataStore.autoVpnByAppStartedSession = false
                scheduleRecoveryAlarm(SagerNet.application)
                lastStopRequestMs = now
                SagerNet.stopService()
            } else if (now - lastStopRequestMs >= STOP_RETRY_MS) {
                lastStopRequestMs = now
                SagerNet.stopService()
            }
            return true
        }

        // On leaving a bypass app, the service is restarted and true is returned, so this tick
        // ends without applying the watched-package rules.
        if (DataStore.autoDisableVpnByRuAppStartedSession) {
            DataStore.autoDisableVpnByRuAppStartedSession = false
            cancelRecoveryAlarm(SagerNet.application)
            SagerNet.startService()
            return true
        }

        return false
    }

    /**
     * Keeps rescheduling every 2 s while usage access is missing, the top app is unknown, or a
     * bypass app is still in front. It restarts the service only once a non-bypass app is on top.
     * A disabled feature or cleared flag cancels the alarm instead.
     */
    fun onRecoveryAlarm(context: Context) {
        if (!DataStore.autoDisableVpnOnRuBypassApp || !DataStore.autoDisableVpnByRuAppStartedSession) {
            cancelRecoveryAlarm(context)
            return
        }
        if (!hasUsagePermission(context)) {
            scheduleRecoveryAlarm(context)
            return
        }

        val foregroundPackage = topPackage(context)
        if (foregroundPackage == null) {
            scheduleRecoveryAlarm(context)
            return
        }

        if (foregroundPackage in collectBypassPackages()) {
            scheduleRecoveryAlarm(context)
        } else {
            DataStore.autoDisableVpnByRuAppStartedSession = false
            cancelRecoveryAlarm(context)
            SagerNet.startService()
        }
    }

    /**
     * Clears the caches so the next event query starts from the 5 s window, and drops both session
     * flags without starting or stopping the service.
     */
    fun resetState() {
        lastKnownTopPackage = null
        lastEventQueryStartMs = 0L
        lastStopRequestMs = 0L
        lastTopForegroundEventMs = 0L
        DataStore.autoDisableVpnByRuAppStartedSession = false
        DataStore.autoVpnByAppStartedSession = false
        cancelRecoveryAlarm(SagerNet.application)
    }

    fun hasUsagePermission(context: Context): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appOps.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(),
                context.packageName
            )
        } else {
            @Suppress("DEPRECATION")
            appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.packageName)
        }
        // Only MODE_ALLOWED counts, so the default mode or any other mode reads as no access.
        return mode == AppOpsManager.MODE_ALLOWED
    }

    /**
     * Returns the last package that came to the front, or null when that package has since paused
     * or stopped, or when the cache has expired.
     */
    private fun topPackage(context: Context): String? {
        val usageStats = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
            ?: return null
        val now = System.currentTimeMillis()
        var hasTopSignal = false
        var topRemoved = false
        // For example, a previous query ending at 1000 with now at 1250 gives a start of 1000, and
        // after a reset the start is now minus 5000.
        val startTime = maxOf(lastEventQueryStartMs, now - EVENT_WINDOW_MS)
        val event = UsageEvents.Event()
        val events = usageStats.queryEvents(startTime, now)
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            when (event.eventType) {
                UsageEvents.Event.ACTIVITY_RESUMED,
                UsageEvents.Event.MOVE_TO_FOREGROUND,
                -> {
                    lastKnownTopPackage = event.packageName
                    lastTopForegroundEventMs = event.timeStamp
                    hasTopSignal = true
                }

                UsageEvents.Event.ACTIVITY_PAUSED,
                UsageEvents.Event.MOVE_TO_BACKGROUND,
                UsageEvents.Event.ACTIVITY_STOPPED,
                -> {
                    // ACTIVITY_STOPPED is only reported from Android Q on
                    val stopEvent = event.eventType == UsageEvents.Event.ACTIVITY_STOPPED
                    // The cache is cleared only when the closing event belongs to the cached
                    // package, so a pause of another app leaves it in place.
                    if ((!stopEvent || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) &&
                        event.packageName == lastKnownTopPackage
                    ) {
                        lastKnownTopPackage = null
                        topRemoved = true
                    }
                }
            }
        }
        lastEventQueryStartMs = now

        // The TTL applies only when this query saw no event at all.
        if (!hasTopSignal && !topRemoved && now - lastTopForegroundEventMs > TOP_CACHE_TTL_MS) {
            lastKnownTopPackage = null
        }

        // A blank package name becomes null.
        lastKnownTopPackage = lastKnownTopPackage?.takeIf { it.isNotBlank() }
        return lastKnownTopPackage
    }

    /**
     * The order matters here: permission first, then the unknown top app, then this app itself,
     * then bypass handling, and last the watched packages.
     */
    private fun tick(context: Context) {
        // Without usage access the foreground app can't be detected, so undo any automatic state
        if ((DataStore.autoVpnByAppEnabled || DataStore.autoDisableVpnOnRuBypassApp) &&
            !hasUsagePermission(context)
        ) {
            if (DataStore.autoVpnByAppStartedSession && DataStore.serviceState.started) {
                SagerNet.stopService()
            }
            DataStore.autoVpnByAppStartedSession = false
            if (DataStore.autoDisableVpnByRuAppStartedSession) {
                DataStore.autoDisableVpnByRuAppStartedSession = false
                SagerNet.startService()
            }
            return
        }

        val foregroundPackage = topPackage(context)
        if (foregroundPackage == null) {
            // While a bypass stop holds and the top app is unknown, the alarm keeps checking in
            // the background.
            if (DataStore.autoDisableVpnByRuAppStartedSession) scheduleRecoveryAlarm(context)
            return
        }
        // When this app is in front, nothing changes and the previous state stays in force.
        if (foregroundPackage == context.packageName) return
        if (handleAutoDisableForBypassApps(foregroundPackage)) return

        val watchedPackages = DataStore.autoVpnByAppPackages.lineSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .toSet()

        if (!DataStore.autoVpnByAppEnabled ||
            watchedPackages.isEmpty() ||
            !hasUsagePermission(context)
        ) {
            if (DataStore.autoVpnByAppStartedSession && DataStore.serviceState.started) {
                SagerNet.stopService()
            }
            DataStore.autoVpnByAppStartedSession = false
            return
        }

        // The service starts only if it is off, and the session is marked automatic. A service the
        // user already started is not marked, so leaving the app will not stop it.
        if (foregroundPackage in watchedPackages) {
            if (!DataStore.serviceState.started) {
                DataStore.autoVpnByAppStartedSession = true
                SagerNet.startService()
            }
        } else if (DataStore.autoVpnByAppStartedSession && DataStore.serviceState.started) {
            DataStore.autoVpnByAppStartedSession = false
            SagerNet.stopService()
        }
    }

    fun start(context: Context) {
        // Guards against launching a second loop, and the application context is kept instead of
        // the caller's.
        if (monitorJob?.isActive == true) return
        val appContext = context.applicationContext
        monitorJob = scope.launch {
            while (isActive) {
                // An exception in one tick is logged, and polling continues.
                runCatching { tick(appContext) }.onFailure { Logs.w(it) }
                delay(POLL_MS)
            }
        }
    }

    fun restart(context: Context) {
        // Because stop clears both session flags, the new loop starts from a clean state.
        stop()
        start(context)
    }

    fun stop() {
        monitorJob?.cancel()
        monitorJob = null
        // A service stopped by the bypass mode is started again before its session is dropped.
        if (DataStore.autoDisableVpnByRuAppStartedSession) SagerNet.startService()
        resetState()
    }
}
