/*
 * Handles the two actions on cabinet ticket notifications: marking a notification read and sending
 * an inline reply. onReceive reads the project, the cabinet and Android notification ids and the
 * ticket id from the intent. It then calls goAsync so the network work can run on the default
 * dispatcher after onReceive returns. Each network step first exchanges the stored refresh token
 * through CabinetApi.refreshToken and saves the new one. After that the Android notification is
 * cancelled and a badge-change broadcast is sent. Failures are logged, and a failed reply is also
 * shown as a toast.
 */
package io.nekohasekai.sagernet.bg

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.cabinet.CabinetApi
import io.nekohasekai.sagernet.cabinet.CabinetProject
import io.nekohasekai.sagernet.cabinet.CabinetTokenStore
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher

/**
 * 处理「回复 / 标记已读」通知 action（inline reply 在进程内 refresh token 并回填）。
 */
class CabinetNotifyActionReceiver : BroadcastReceiver() {

    /**
     * onReceive reads the extras under these keys and picks its path by the two action strings; an
     * intent with an unknown action is ignored.
     */
    companion object {
        const val EXTRA_PROJECT_ID = "project_id"
        const val EXTRA_NOTIFICATION_ID = "notification_id"
        const val EXTRA_ANDROID_NOTIF_ID = "android_notif_id"
        const val EXTRA_TICKET_ID = "ticket_id"
        const val KEY_REPLY_TEXT = "cabinet_reply_text"
        const val ACTION_REPLY = "io.nekohasekai.sagernet.cabinet.NOTIFY_REPLY"
        const val ACTION_MARK_READ = "io.nekohasekai.sagernet.cabinet.NOTIFY_MARK_READ"

        /**
         * Channel that the reply confirmation notification is posted on.
         */
        private const val CHANNEL_ID = "cabinet-v1"

        // 已发送反馈通知 id = FEEDBACK_NOTIF_BASE + project.ordinal
        private const val FEEDBACK_NOTIF_BASE = 4300
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        val action = intent.action ?: return
        val projectId = intent.getStringExtra(EXTRA_PROJECT_ID) ?: return
        val project = CabinetProject.fromId(projectId) ?: return
        // Missing extras fall back to sentinels: a cabinet id of -1 makes markRead do nothing, an
        // Android id of -1 makes dismissNotif do nothing, and a ticket id of 0 makes a reply show
        // the empty-reply toast.
        val cabinetNotifId = intent.getLongExtra(EXTRA_NOTIFICATION_ID, -1L)
        val androidNotifId = intent.getIntExtra(EXTRA_ANDROID_NOTIF_ID, -1)
        val ticketId = intent.getLongExtra(EXTRA_TICKET_ID, 0L)

        when (action) {
            ACTION_MARK_READ -> {
                // goAsync keeps the broadcast alive while the coroutine runs; finishing it in
                // finally releases it even when markRead throws.
                val pending = goAsync()
                runOnDefaultDispatcher {
                    try {
                        markRead(context, project, cabinetNotifId)
                        dismissNotif(context, androidNotifId)
                        notifyBadge(context)
                    } catch (e: Exception) {
                        Logs.w("CabinetNotifyActionReceiver mark read", e)
                    } finally {
                        pending.finish()
                    }
                }
            }
            ACTION_REPLY -> {
                val input = RemoteInput.getResultsFromIntent(intent)
                // A reply of only spaces trims to an empty string and is treated as no reply.
                val text = input?.getCharSequence(KEY_REPLY_TEXT)?.toString()?.trim().orEmpty()
                if (text.isEmpty() || ticketId <= 0) {
                    runOnMainDispatcher {
                        Toast.makeText(
                            context,
                            context.getString(R.string.cabinet_notif_reply_empty),
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                    // Returns before goAsync, so no pending result is left unfinished.
                    return
                }
                val pending = goAsync()
                runOnDefaultDispatcher {
                    try {
                        sendReply(context, project, ticketId, text)
                        // Mark-read has its own try so that, once the reply is sent, a mark-read
                        // failure is only logged and the reply is not reported as failed.
                        try {
                            markRead(context, project, cabinetNotifId)
                        } catch (e: Exception) {
                            Logs.w("CabinetNotifyActionReceiver reply mark read", e)
                        }
                        dismissNotif(context, androidNotifId)
                        notifyBadge(context)
                        showSentFeedback(context, project, text)
                    } catch (e: Exception) {
                        Logs.w("CabinetNotifyActionReceiver reply", e)
                        // A blank or null exception message falls back to the generic failure
                        // string. For example, the error thrown by sendReply when no token is
                        // stored shows "not logged in".
                        val msg = e.message?.takeIf { it.isNotBlank() }
                            ?: context.getString(R.string.cabinet_notif_reply_failed)
                        runOnMainDispatcher {
                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                        }
                    } finally {
                        pending.finish()
                    }
                }
            }
        }
    }

    private fun dismissNotif(context: Context, androidNotifId: Int) {
        // A negative id means no Android notification id was passed, so there is nothing to
        // cancel.
        if (androidNotifId < 0) return
        NotificationManagerCompat.from(context).cancel(androidNotifId)
    }

    private suspend fun markRead(context: Context, project: CabinetProject, notificationId: Long) {
        // A negative id skips the request. Without a stored refresh token this returns quietly,
        // while sendReply throws in the same case.
        if (notificationId < 0) return
        val store = CabinetTokenStore(context)
        val refresh = store.getRefreshToken(project) ?: return
        val baseUrl = store.getApiBaseUrl(project)
        val webOrigin = store.getCabinetSiteUrl(project)
        val tokens = CabinetApi.refreshToken(baseUrl, refresh, webOrigin)
        // The rotated refresh token is saved before the mark-read call, so a later refresh uses
        // the new token even if that call fails.
        store.setRefreshToken(project, tokens.refreshToken)
        CabinetApi.markTicketNotificationRead(baseUrl, tokens.accessToken, notificationId, webOrigin)
        // Calls CabinetNotifyWorker.pollIfDue with true after the notification is marked read.
        CabinetNotifyWorker.pollIfDue(context, true)
    }

    private fun notifyBadge(context: Context) {
        // setPackage limits delivery of the badge broadcast to receivers in this app.
        context.sendBroadcast(
            Intent("io.nekohasekai.sagernet.cabinet.BADGE_CHANGED")
                .setPackage(context.packageName),
        )
    }

    private suspend fun sendReply(context: Context, project: CabinetProject, ticketId: Long, text: String) {
        val store = CabinetTokenStore(context)
        // error throws IllegalStateException, which the reply path in onReceive catches and turns
        // into a toast.
        val refresh = store.getRefreshToken(project) ?: error("not logged in")
        val baseUrl = store.getApiBaseUrl(project)
        val webOrigin = store.getCabinetSiteUrl(project)
        val tokens = CabinetApi.refreshToken(baseUrl, refresh, webOrigin)
        store.setRefreshToken(project, tokens.refreshToken)
        CabinetApi.replyToTicket(baseUrl, tokens.accessToken, ticketId, text, webOrigin)
    }

    /**
     * 发送成功后弹一条轻量确认通知：标题为 cabinet_notif_reply_sent，正文为刚发送的内容。
     * 4 秒后自动消失（setTimeoutAfter），无操作按钮。
     */
    private fun showSentFeedback(context: Context, project: CabinetProject, text: String) {
        val manager = NotificationManagerCompat.from(context)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_service_active)
            .setContentTitle(context.getString(R.string.cabinet_notif_reply_sent))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setTimeoutAfter(4_000L)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        try {
            // The id is fixed for each project, so a new confirmation replaces the last one for
            // that project; for example, ordinal 2 gives 4302. A SecurityException from notify is
            // ignored, so the reply still counts as sent.
            manager.notify(FEEDBACK_NOTIF_BASE + project.ordinal, notification)
        } catch (_: SecurityException) {
        }
    }
}
