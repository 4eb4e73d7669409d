package io.nekohasekai.sagernet.bg

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkerParameters
import androidx.work.multiprocess.RemoteWorkManager

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.cabinet.CabinetApi
import io.nekohasekai.sagernet.cabinet.CabinetProject
import io.nekohasekai.sagernet.cabinet.CabinetTicketNotification
import io.nekohasekai.sagernet.cabinet.CabinetTokenStore
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ui.CabinetWebActivity

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Cabinet 工单通知轮询（仅 VPN 连接期间）。
 */
object CabinetNotifyWorker {

    private const val WORK_NAME_NOW = "CabinetNotifyImmediatePoll"
    private const val FOREGROUND_MIN_INTERVAL_MS = 45_000L
    private const val NOTIFICATION_BASE_ID = 4200

    private val lastPollAt = AtomicLong(0L)
    private val vpnPollJob = AtomicReference<Job?>(null)

    fun schedule() {
        reschedule()
    }

    fun reschedule() {
        runOnDefaultDispatcher {
            val ds = DataStore
            if (!ds.cabinetNotifyBackgroundEnabled) {
                stopVpnPoller()
                cancelWork()
                Logs.d("CabinetNotifyWorker: disabled")
                return@runOnDefaultDispatcher
            }
            if (ds.serviceState.connected) {
                startVpnPoller()
            } else {
                stopVpnPoller()
            }
        }
    }

    fun onVpnConnected() {
        if (!DataStore.cabinetNotifyBackgroundEnabled) return
        runOnDefaultDispatcher { startVpnPoller() }
    }

    fun onVpnDisconnected() {
        stopVpnPoller()
    }

    private fun startVpnPoller() {
        if (!shouldPoll()) {
            stopVpnPoller()
            return
        }
        // Any running loop is cancelled first, so repeated connects leave a single poll loop.
        stopVpnPoller()
        // The interval is limited to 5..120 minutes. For example, a stored 1 becomes 5 × 60000 =
        // 300000 ms.
        val intervalMs = (DataStore.cabinetNotifyIntervalMinutes
            .coerceIn(5, 120) * 60_000L)
        vpnPollJob.getAndSet(runOnDefaultDispatcher {
            // The loop's first poll waits 15 s. The one-time work enqueued below polls after about
            // 3 s.
            delay(15_000L)
            while (isActive && shouldPoll()) {
                pollAll(app)
                lastPollAt.set(System.currentTimeMillis())
                delay(intervalMs)
            }
        })?.cancel()
        Logs.d("CabinetNotifyWorker: VPN poller every ${DataStore.cabinetNotifyIntervalMinutes.coerceIn(5, 120)}m")
        // REPLACE keeps at most one pending immediate poll. A WorkManager failure is swallowed so
        // the in-process loop still runs.
        runCatching {
            RemoteWorkManager.getInstance(app).enqueueUniqueWork(
                WORK_NAME_NOW,
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<PollTask>()
                    .setInitialDelay(3, TimeUnit.SECONDS)
                    .build(),
            )
        }
    }

    private fun stopVpnPoller() {
        // getAndSet hands the job to exactly one caller, so it is cancelled once.
        vpnPollJob.getAndSet(null)?.cancel()
    }

    private fun cancelWork() {
        runCatching {
            RemoteWorkManager.getInstance(app).cancelUniqueWork(WORK_NAME_NOW)
        }
    }

    suspend fun pollIfDue(context: Context, force: Boolean = false) {
        val ds = DataStore
        if (!force && !ds.cabinetNotifyBackgroundEnabled) return
        if (!force && !ds.serviceState.connected) return
        if (!force) {
            val bound = CabinetTokenStore(context.applicationContext)
                .boundProjects()
            if (bound.isEmpty()) return
        }
        val now = System.currentTimeMillis()
        if (!force) {
            val last = lastPollAt.get()
            if (now - last < FOREGROUND_MIN_INTERVAL_MS) return
            // If two callers read the same timestamp, only the one whose compareAndSet succeeds
            // goes on to poll.
            if (!lastPollAt.compareAndSet(last, now)) return
        } else {
            // A forced poll skips every check but still stamps the time, so non-forced calls in
            // the next 45 s return early.
            lastPollAt.set(now)
        }
        pollAll(context.applicationContext)
    }

    /** 进入 SagerNet 时至少拉取一次工单未读（有绑定则轮询） */
    suspend fun pollOnAppEnter(context: Context) {
        val appContext = context.applicationContext
        if (CabinetTokenStore(appContext).boundProjects().isEmpty()) return
        // Entering the app polls whenever projects are bound, regardless of the enabled flag or
        // VPN state.
        lastPollAt.set(System.currentTimeMillis())
        pollAll(appContext)
    }

    fun shouldPoll(): Boolean {
        val ds = DataStore
        if (!ds.cabinetNotifyBackgroundEnabled) return false
        if (!ds.serviceState.connected) return false
        return CabinetTokenStore(app).boundProjects().isNotEmpty()
    }

    suspend fun pollAll(context: Context) {
        val appContext = context.applicationContext
        val tokenStore = CabinetTokenStore(appContext)
        val projects = tokenStore.boundProjects()
        if (projects.isEmpty()) return
        for (project in projects) {
            // A failing project is logged and skipped, and the remaining projects are still
            // polled.
            runCatching { pollProject(appContext, tokenStore, project) }
                .onFailure { Logs.w("CabinetNotifyWorker: ${project.id}", it) }
        }
    }

    private suspend fun pollProject(
        context: Context,
        tokenStore: CabinetTokenStore,
        project: CabinetProject,
    ) {
        // Projects without a stored refresh token are skipped silently.
        val refreshToken = tokenStore.getRefreshToken(project) ?: return
        val apiBase = tokenStore.getApiBaseUrl(project)
        val siteUrl = tokenStore.getCabinetSiteUrl(project)
        val tokens = CabinetApi.refreshToken(
            baseUrl = apiBase,
            refreshToken = refreshToken,
            referer = siteUrl,
        )
        // The refresh token is stored right after refresh, before fetching, so a later failed
        // fetch does not lose the new token.
        tokenStore.setRefreshToken(project, tokens.refreshToken)
        val notifications = CabinetApi.fetchUnreadTicketNotifications(
            baseUrl = apiBase,
            accessToken = tokens.accessToken,
            referer = siteUrl,
        )
        val seen = tokenStore.getSeenTicketIds(project)
        var showedNewPush = false
        for (notification in notifications) {
            if (notification.id in seen) continue
            // The id is marked seen before the notification is shown, so each id is announced at
            // most once, even on a later failure.
            tokenStore.markTicketSeen(project, notification.id)
            val projectName = context.getString(project.titleRes)
            val title = context.getString(R.string.cabinet_notification_title, projectName)
            // A null or blank message falls back to the default body.
            val body = notification.message?.takeIf { it.isNotBlank() }
                ?: context.getString(R.string.cabinet_notification_default_body)
            showNotification(context, project, notification, title, body)
            showedNewPush = true
        }
        val badgeWas = tokenStore.hasUnreadBadge(project)
        if (notifications.isNotEmpty()) {
            tokenStore.setUnreadBadge(project, true)
        } else {
            tokenStore.clearUnreadBadge(project)
        }
        // Broadcast only when a new notification was shown or the badge flag flipped. setPackage
        // keeps it inside this app.
        if (showedNewPush || badgeWas != tokenStore.hasUnreadBadge(project)) {
            context.sendBroadcast(
                Intent("io.nekohasekai.sagernet.cabinet.BADGE_CHANGED")
                    .setPackage(context.packageName),
            )
        }
    }

    private fun showNotification(
        context: Context,
        project: CabinetProject,
        notification: CabinetTicketNotification,
        title: String,
        body: String,
    ) {
        // Worked example: ordinal 1 and notification id 1500 give 1500 and 0x3FF = 476, so 4200 +
        // 1024 + 476 = 5700. Ids that differ by a multiple of 1024 share a slot, and the newer
        // notification replaces the older one.
        val notifId = NOTIFICATION_BASE_ID +
            project.ordinal * 1024 +
            (notification.id.toInt() and 0x3FF)
        val openIntent = CabinetWebActivity.intent(
            context,
            project,
            path = if (notification.ticketId > 0) {
                "/support?ticket=${notification.ticketId}"
            } else {
                null
            },
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The request code is the notification id. PendingIntent matching ignores extras, so a
        // shared code with FLAG_UPDATE_CURRENT would rewrite the ticket path of another
        // notification's intent.
        val contentPending = PendingIntent.getActivity(
            context,
            notifId,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0),
        )
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_service_active)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(contentPending)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        // The offsets 10000 and 20000 give each notification's action broadcasts their own request
        // codes. This keeps their per-notification extras from overwriting each other.
        builder.addAction(
            NotificationCompat.Action.Builder(
                null,
                context.getString(R.string.cabinet_notif_mark_read),
                actionPending(
                    context, project, notification, notifId,
                    "io.nekohasekai.sagernet.cabinet.NOTIFY_MARK_READ",
                    notifId + 10000,
                ),
            ).setAllowGeneratedReplies(true).build(),
        )
        // Reply is offered only when the notification refers to a ticket.
        if (notification.ticketId > 0) {
            val remoteInput = RemoteInput.Builder(CabinetNotifyActionReceiver.KEY_REPLY_TEXT)
                .setLabel(context.getString(R.string.cabinet_notif_reply_hint))
                .build()
            builder.addAction(
                NotificationCompat.Action.Builder(
                    null,
                    context.getString(R.string.cabinet_notif_reply),
                    actionPending(
                        context, project, notification, notifId,
                        "io.nekohasekai.sagernet.cabinet.NOTIFY_REPLY",
                        notifId + 20000,
                        mutable = true,
                    ),
                )
                    .addRemoteInput(remoteInput)
                    .setAllowGeneratedReplies(true)
                    .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                    .build(),
            )
        }
        try {
            NotificationManagerCompat.from(context).notify(notifId, builder.build())
        } catch (e: SecurityException) {
            // Missing notification permission only drops this notification, and polling continues.
            Logs.w("CabinetNotifyWorker: notify permission denied", e)
        }
    }

    private fun actionPending(
        context: Context,
        project: CabinetProject,
        notification: CabinetTicketNotification,
        notifId: Int,
        action: String,
        requestCode: Int,
        mutable: Boolean = false,
    ): PendingIntent {
        val intent = Intent(context, CabinetNotifyActionReceiver::class.java)
            .setAction(action)
            .putExtra("project_id", project.id)
            .putExtra("notification_id", notification.id)
            .putExtra("android_notif_id", notifId)
            .putExtra("ticket_id", notification.ticketId)
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        // Mutability flags are only required from Android 12 on; reply actions need a mutable intent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The reply action must stay mutable so RemoteInput can add the typed text to the
            // intent. Mark-read stays immutable.
            flags = flags or if (mutable) {
                PendingIntent.FLAG_MUTABLE
            } else {
                PendingIntent.FLAG_IMMUTABLE
            }
        }
        return PendingIntent.getBroadcast(context, requestCode, intent, flags)
    }

    private const val CHANNEL_ID = "cabinet-v1"
    private const val FIRST_POLL_AFTER_VPN_MS = 15_000L

    class PollTask(
        context: Context,
        workerParams: WorkerParameters,
    ) : CoroutineWorker(context, workerParams) {
        override suspend fun doWork(): Result {
            // Success is returned when disabled or disconnected, so WorkManager does not retry.
            if (!DataStore.cabinetNotifyBackgroundEnabled) return Result.success()
            if (!DataStore.serviceState.connected) return Result.success()
            lastPollAt.set(System.currentTimeMillis())
            pollAll(applicationContext)
            return Result.success()
        }
    }
}
