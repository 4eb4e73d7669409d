/*
 * Routes subscription-update feedback either to in-app banners or to one status-bar notification.
 * Manual updates show a banner on the given activity at once. Background results go through
 * queueOrShow, which shows the banner when MainActivity is present and foreground, and otherwise
 * queues it for showPendingBanners to drain later. A nesting counter lets paired beginBatchUpdate
 * and endBatchUpdate calls share one ongoing notification, which updateBatchProgress rewrites and
 * the outermost end removes.
 */
package io.nekohasekai.sagernet.group

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher
import io.nekohasekai.sagernet.ui.MainActivity
import io.nekohasekai.sagernet.ui.SubscriptionUpdateBanner
import io.nekohasekai.sagernet.ui.ThemedActivity
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

/**
 * 订阅更新提示：
 * - 主界面在前台（STARTED）时：直接显示横幅（成功/失败）
 * - 其他情况：横幅消息进入队列，待 [showPendingBanners] 时展示
 * - 批量更新期间：通知栏显示一条进行中通知
 */
object SubscriptionUpdateNotifier {

    private const val NOTIF_ONGOING_ID = 2
    private const val NOTIF_DONE_ID = 3

    /**
     * Nesting depth of batches: only the 0→1 step posts the notification, and only a drop to zero
     * or below removes it, so inner batches leave it alone.
     */
    private val batchDepth = AtomicInteger(0)

    /** 前台横幅需要在 Activity 就绪后按队列顺序展示。 */
    private val pendingBannerMessages = ConcurrentLinkedQueue<Pair<CharSequence, SubscriptionUpdateBanner.Kind>>()

    /**
     * STARTED includes visible but paused activities, so those count as foreground.
     */
    fun isAppInForeground(): Boolean =
        ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    /** 在 UI 线程上依次展示队列中待显示的横幅。 */
    fun showPendingBanners(activity: MainActivity) {
        activity.runOnUiThread {
            // poll removes each entry, so every message is shown once and in queue order; entries
            // added during the loop are shown in the same pass.
            var item = pendingBannerMessages.poll()
            while (item != null) {
                SubscriptionUpdateBanner.show(activity, item.first, item.second)
                item = pendingBannerMessages.poll()
            }
        }
    }

    /** 进入一次多订阅更新任务（首次调用时展示进行中通知）。 */
    fun beginBatchUpdate() {
        if (batchDepth.incrementAndGet() == 1) {
            showOngoing(app.getString(R.string.subscription_background_update_ongoing))
        }
    }

    /** 结束一次多订阅更新任务，最外层结束时移除通知。 */
    fun endBatchUpdate() {
        // An extra end without a begin takes the counter below zero, and set(0) restores it.
        // Example: begin, end, end gives 1, 0, -1, then the counter is reset to 0, so the next
        // begin counts as the first again.
        if (batchDepth.decrementAndGet() <= 0) {
            batchDepth.set(0)
            val manager = NotificationManagerCompat.from(app)
            manager.cancel(NOTIF_ONGOING_ID)
            manager.cancel(NOTIF_DONE_ID)
        }
    }

    /** 手动更新失败时的前台提示，不写入通知栏。 */
    fun onManualSubscriptionFailed(
        activity: ThemedActivity,
        group: ProxyGroup,
        reason: String?,
    ) {
        val message = app.getString(R.string.subscription_update_failed, group.displayName(), reason)
        runOnMainDispatcher {
            SubscriptionUpdateBanner.showFailure(activity, message)
        }
    }

    /** 手动更新成功时的前台提示，不写入通知栏。 */
    fun onManualSubscriptionUpdated(activity: ThemedActivity, group: ProxyGroup, changedCount: Int) {
        // A count of zero or less still gives a success banner, just with the no-changes text.
        val message = if (changedCount > 0) {
            app.getString(R.string.subscription_updated_success, group.displayName())
        } else {
            app.getString(R.string.subscription_updated_no_changes, group.displayName())
        }
        runOnMainDispatcher {
            SubscriptionUpdateBanner.showSuccess(activity, message)
        }
    }

    /** 后台更新有变更且非静默时：展示或排队一条成功横幅。 */
    fun onSubscriptionUpdated(group: ProxyGroup, changedCount: Int, silent: Boolean) {
        // Silent updates and updates with no changes produce neither a banner nor a queued entry.
        if (silent) return
        if (changedCount <= 0) return
        queueOrShow(
            app.getString(R.string.subscription_updated_background, group.displayName()),
            SubscriptionUpdateBanner.Kind.SUCCESS
        )
    }

    /** 批量更新中在进行中通知里刷新当前处理进度。 */
    fun updateBatchProgress(groupName: String) {
        // Outside a batch this is ignored, so a late progress call can't re-post the notification
        // after it was cancelled.
        if (batchDepth.get() <= 0) return
        showOngoing(app.getString(R.string.subscription_update_message, groupName))
    }

    /**
     * 主界面存在且在前台时立即展示，否则写入队列。
     */
    private fun queueOrShow(
        message: CharSequence,
        kind: SubscriptionUpdateBanner.Kind
    ) {
        // Reading the instance and showing the banner both happen on the main dispatcher.
        runOnMainDispatcher {
            val activity = MainActivity.instance
            if (activity != null && isAppInForeground()) {
                SubscriptionUpdateBanner.show(activity, message, kind)
            } else {
                pendingBannerMessages += message to kind
            }
        }
    }

    private fun showOngoing(message: String) {
        val context = app
        val builder = NotificationCompat.Builder(context, "service-subscription-v2").apply {
            setOngoing(true)
            setOnlyAlertOnce(true)
            setSilent(true)
            setSmallIcon(R.drawable.ic_service_active)
            setContentTitle(context.getString(R.string.subscription_background_update_ongoing))
            setContentText(message)
            setVibrate(null)
            setDefaults(0)
            priority = NotificationCompat.PRIORITY_LOW
            setCategory(NotificationCompat.CATEGORY_PROGRESS)
        }
        // Reusing the same ID replaces the previous progress text instead of adding another
        // notification.
        NotificationManagerCompat.from(context).notify(NOTIF_ONGOING_ID, builder.build())
    }
}
