package io.nekohasekai.sagernet.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.play.core.appupdate.AppUpdateManager
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.SagerConnection
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.preference.OnPreferenceDataStoreChangeListener
import io.nekohasekai.sagernet.databinding.LayoutMainBinding
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.tv.TvReceiveServer
import io.nekohasekai.sagernet.update.AppUpdateChecker
import io.nekohasekai.sagernet.update.AppUpdateNotifier
import io.nekohasekai.sagernet.utils.Theme
import kotlinx.coroutines.Job

class MainActivity : ThemedActivity(),
    SagerConnection.Callback,
    OnPreferenceDataStoreChangeListener {

    lateinit var binding: LayoutMainBinding

    private var lastAppliedThemeBgKey: String? = null
    private val cabinetBadgeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshCabinetNotifyBadge()
        }
    }

    private var truenetWallpaperAnimator: ObjectAnimator? = null
    var fabWaveAnimator: AnimatorSet? = null
    private var fabContainerBaseTopPadding: Int? = null
    private var fabContainerBaseBottomPadding: Int? = null
    private var modernHeaderBarBaseTopPadding: Int? = null
    private var homeScrollBaseBottomPadding: Int? = null
    private val connection = SagerConnection(2, true)
    private val connect = registerForActivityResult(VpnRequestActivity.StartService()) { denied: Boolean ->
        if (denied) snackbar(R.string.vpn_permission_denied).show()
    }
    var compactHomeController: ModernCompactHomeController? = null
    private var pathMonitorJob: Job? = null
    private var vpnTimerJob: Job? = null
    private var lastRxRateProxy = 0L
    private var lastBadProxyRxAt = 0L
    private var lastLiveProxyRxAt = 0L
    private var sessionRxTotalBytes = 0L
    private var sessionTxTotalBytes = 0L
    private var modernConnectionDiagJob: Job? = null
    private var lastLegacyDiagAt = 0L
    private var modernUrlOkStreak = 0
    private var modernUrlFailStreak = 0
    private var modernPingStartAt = 0L
    private var refreshModernServerCardJob: Job? = null
    private var cabinetForegroundPollJob: Job? = null
    private var cabinetNotifyBadgePulse: ObjectAnimator? = null
    private var appUpdateManager: AppUpdateManager? = null
    private var pendingUpdateInfo: UpdateInfo? = null
    private var appUpdateDialogShowing = false
    private var tvReceiveServer: TvReceiveServer? = null
    private var pendingDismissModernSettingsOverlayAfterUiMode = false
    private var modernSettingsOverlayIsClosing = false
    private var settingsOverlayTopBackCallback: OnBackPressedCallback? = null
    private val modernHomeGroupListener = object : GroupManager.Listener {
        // Listener callbacks hop to the main thread because the controller changes views.
        override suspend fun groupAdd(group: ProxyGroup) = onMainDispatcher {
            compactHomeController?.onSubscriptionGroupsChanged()
        }

        override suspend fun groupUpdated(group: ProxyGroup) = onMainDispatcher {
            compactHomeController?.onSubscriptionGroupsChanged()
        }

        override suspend fun groupUpdated(groupId: Long) = onMainDispatcher {
            compactHomeController?.onSubscriptionGroupsChanged()
        }

        override suspend fun groupRemoved(groupId: Long) = onMainDispatcher {
            compactHomeController?.onSubscriptionGroupsChanged()
        }
    }
    /**
     * Only adding or removing a group changes the server card, so updates are ignored here.
     */
    private val modernHomeProfileListener = object : GroupManager.Listener {
        override suspend fun groupAdd(group: ProxyGroup) = onMainDispatcher { refreshModernServerCard() }

        override suspend fun groupUpdated(group: ProxyGroup) {  }

        override suspend fun groupUpdated(groupId: Long) {  }

        override suspend fun groupRemoved(groupId: Long) = onMainDispatcher {
            refreshModernServerCard()
            refreshModernHomeSubscriptionUi()
        }
    }
    private val modernAddImportFile = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri == null) return@registerForActivityResult
        // The import runs off the main thread.
        runOnDefaultDispatcher {
            importProfile(uri)
        }
    }

    var lastAnnounceFullText: CharSequence = ""

    /**
     * Slides the title up and out, refreshes the card while it is invisible, then slides the new
     * text in from below. Layouts without the title view just refresh with no animation.
     */
    internal fun animateAutoBalancerDisconnectTitle() {
        val title = binding.modernServerTitle
        if (title == null) {
            refreshModernServerCard()
            refreshModernHomeSubscriptionUi()
            return
        }
        // A cancelled ViewPropertyAnimator skips its end action, so a repeated call does not
        // refresh twice or leave a stale slide-in running.
        title.animate().cancel()
        title.animate()
            .translationY(-18f)
            .alpha(0f)
            .setDuration(160L)
            .withEndAction {
                // Starts below its resting place so the new text rises into position, mirroring
                // the upward exit.
                title.translationY = 22f
                refreshModernServerCard()
                refreshModernHomeSubscriptionUi()
                title.animate()
                    .translationY(0f)
                    .alpha(1f)
                    .setDuration(220L)
                    .start()
            }
            .start()
    }

    /**
     * Disabled updates win over everything, including the debug fake, and also cancel any
     * notification already shown.
     */
    fun applyAppUpdateResult(result: AppUpdateChecker.Result?, showDialog: Boolean) {
        if (DataStore.disableUpdates) {
            AppUpdateNotifier.cancel()
            pendingUpdateInfo = null
            refreshUpdatePromoUi()
            return
        }
        // A debug-only fake update takes priority over the real check result
        val fakeInfo = fakeUpdateInfoForDebug()
        if (fakeInfo != null) {
            pendingUpdateInfo = fakeInfo
            refreshUpdatePromoUi()
            // The fake is never persisted and never pushed to the notifier, so it only touches
            // this screen's promo and dialog.
            if (showDialog) {
                promptAppUpdateDialog(toCheckerResult(fakeInfo))
            }
            return
        }
        // A null result clears the persisted pending update, the counterpart of
        // persistPendingUpdate below.
        if (result == null) {
            AppUpdateChecker.clearPendingUpdate()
            AppUpdateNotifier.cancel()
            pendingUpdateInfo = null
            refreshUpdatePromoUi()
            return
        }
        // Persisted before it is applied, so the pending update is stored even if the dialog is
        // never shown.
        AppUpdateChecker.persistPendingUpdate(result)
        applyPendingAppUpdate(result)
        AppUpdateNotifier.syncOngoing(result)
        if (showDialog) {
            promptAppUpdateDialog(result)
        }
    }

    /**
     * Outside the modern home style the visibilities are left as they are.
     */
    fun applyCabinetButtonPlacement() {
        if (!Theme.isModernHomeStyle()) {
            return
        }
        val showCabinetButton = DataStore.showCabinetButton
        val nearSubscription = DataStore.cabinetButtonPosition == "near_subscription"
        // Reads the subscription row's visibility at call time, so the placement reflects whatever
        // that row shows right now.
        val subscriptionVisible = binding.modernSubscriptionWrap?.visibility == View.VISIBLE
        // The button sits next to the subscription only when that row is actually shown
        val showNearSubscription = showCabinetButton && nearSubscription && subscriptionVisible
        // A hidden subscription row sends the button back to the header. With the button turned
        // off, both spots are gone.
        val showInHeader = showCabinetButton && !showNearSubscription
        binding.modernBtnProfileWrap?.visibility = if (showInHeader) View.VISIBLE else View.GONE
        binding.modernBtnProfile?.visibility = if (showInHeader) View.VISIBLE else View.GONE
        binding.modernBtnProfileSubWrap?.visibility = if (showNearSubscription) View.VISIBLE else View.GONE
        binding.modernBtnProfileSub?.visibility = if (showNearSubscription) View.VISIBLE else View.GONE
    }


    companion object {
        const val EXTRA_OPEN_SETTINGS = "open_settings"
        const val EXTRA_SHOW_WELCOME = "show_welcome"
        const val TV_RECEIVE_QR_TAG = "tv_receive_qr"
        private const val MODERN_PING_GOOGLE_TIMEOUT_MS = 600
        private const val MODERN_PING_SERVER_TIMEOUT_MS = 800
        /**
         * The per-target timeouts, 600 ms plus 800 ms = 1400 ms, stay well inside this 4000 ms
         * overall limit.
         */
        private const val MODERN_PING_TOTAL_TIMEOUT_MS = 4000L
        private const val MODERN_SETTINGS_BACK_STACK_ROOT = "modern_settings_overlay_root"
        private const val MODERN_SETTINGS_OVERLAY_ENTER_MS = 320L
        private const val MODERN_SETTINGS_OVERLAY_EXIT_MS = 280L
        private const val MODERN_URL_TEST_STREAK_NEED = 2
        private const val PATH_MONITOR_INTERVAL_MS = 1000L
        private const val PATH_MONITOR_START_DELAY_MS = 0L
        private const val PATH_SERVER_RX_BAD_BPS = 25L
        private const val PATH_SERVER_RX_GOOD_BPS = 200L
        private const val PATH_SERVER_RX_SUSTAIN_MS = 3000L
        private const val PATH_SERVER_TIMEOUT_MS = 15000L
        private const val PLAY_STORE_UPDATE_REQUEST_CODE = 17321

        /**
         * Volatile so a thread other than the one that assigned it sees the latest activity. Only
         * this class can assign it.
         */
        @Volatile
        var instance: MainActivity? = null
            private set
    }

}
