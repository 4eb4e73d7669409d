package io.nekohasekai.sagernet.ui

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.os.RemoteException
import android.text.format.Formatter
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.SagerConnection
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.preference.OnPreferenceDataStoreChangeListener
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.update.AppUpdateChecker
import io.nekohasekai.sagernet.utils.CustomPalette
import io.nekohasekai.sagernet.utils.Theme
import io.nekohasekai.sagernet.widget.CreeperExplosion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Receives service state callbacks and preference changes; the home screen's connection UI is
 * driven from changeState.
 */
class MainActivity : ThemedActivity(), SagerConnection.Callback, OnPreferenceDataStoreChangeListener {
    companion object {
        private const val REQUEST_CODE_APP_UPDATE_PLAY_STORE = 17321

        /**
         * Volatile so threads other than the main thread see the latest activity or null.
         */
        @Volatile
        var instance: MainActivity? = null
            private set
    }

    private var appUpdateManager: AppUpdateManager? = null

    private var lastBadProxyRxAt: Long = 0L

    private var lastLiveProxyRxAt: Long = 0L

    private var lastRxRateProxy: Long = 0L

    private var modernConnectionDiagJob: Job? = null

    private var modernSettingsOverlayIsClosing: Boolean = false

    private var pendingUpdateInfo: UpdateInfo? = null

    private var sessionRxTotalBytes: Long = 0L

    private var sessionTxTotalBytes: Long = 0L

    private var vpnTimerJob: Job? = null

    private fun changeState(
        state: BaseService.State,
        msg: String? = null,
        animate: Boolean = false,
    ) {
        // Read the previous state before overwriting it, because every transition check below
        // compares prev with state.
        val prev = DataStore.serviceState
        DataStore.serviceState = state
        binding.fab.changeState(state, prev, animate)
        applyStatsBarVisibilityForHome()
        binding.stats.changeState(state)
        // Posted so the palette is applied after the state changes above have been laid out.
        binding.root.post { CustomPalette.apply(binding.root) }
        if (!state.connected) {
            binding.stats.updateSpeed(0L, 0L)
            if (Theme.isModernHomeStyle()) {
                val none = getString(R.string.speed, Formatter.formatFileSize(this, 0L))
                binding.modernSpeedUp?.text = "▲  $none"
                binding.modernSpeedDown?.text = "▼  $none"
                applyModernSpeedColors()
            }
        }

        if (Theme.isModernHomeStyle()) {
            if (state.connected != prev.connected) {
                resetModernCheckMarksIdle()
                if (prev.connected && !state.connected) {
                    modernConnectionDiagJob?.cancel()
                    modernConnectionDiagJob = null
                }
            }
            applyModernPathForServiceState(state, prev)
            // Session counters reset only on the edge into connected, not on repeated connected
            // updates, so totals survive state refreshes.
            if (state.connected && !prev.connected) {
                sessionTxTotalBytes = 0L
                sessionRxTotalBytes = 0L
                lastLiveProxyRxAt = 0L
                lastBadProxyRxAt = 0L
                lastRxRateProxy = 0L
                updateModernSessionTrafficText()
            }
            if (state.connected && !SagerNet.isTv) {
                binding.modernHeaderTitle.text = getString(R.string.vpn_connected)
                binding.modernHeaderTitle.setTextColor(
                    ColorStateList.valueOf(ContextCompat.getColor(this, R.color.modern_header_title))
                )
            }
            // The kill-switch banner shows only when an active connection drops, not when starting
            // from idle.
            if (!state.connected && DataStore.killSwitchEnabled && prev.connected && !SagerNet.isTv) {
                binding.modernHeaderTitle.text = getString(R.string.kill_switch_triggered_banner)
                binding.modernHeaderTitle.setTextColor(
                    ColorStateList.valueOf(ContextCompat.getColor(this, R.color.material_red_500))
                )
            }
            if (state == BaseService.State.Connecting) {
                refreshModernServerCard()
            }
        }

        // A dropped connection clears the auto-balancer's resolved id, where -1 means none. Server
        // details reload off the main thread.
        if (prev.connected && !state.connected) {
            DataStore.autoBalancerResolvedDisplayId = -1L
            if (Theme.isModernHomeStyle()) {
                val sel = DataStore.selectedProxy
                lifecycleScope.launch(Dispatchers.Default) {
                    loadSelectedProxyDetails(sel, this@MainActivity)
                }
            }
        }

        if (CreeperExplosion.isFusing) {
            // Connecting leaves a fusing explosion pending; only connected or idle/stopped resolve
            // it.
            when {
                state.connected -> CreeperExplosion.detonate(this)
                state == BaseService.State.Idle || state == BaseService.State.Stopped -> CreeperExplosion.cancel()
            }
        }

        if (state.connected) {
            startFabWaveAnimation()
            binding.vpnDurationTimer.visibility = View.VISIBLE
            // Cancel any earlier timer so two loops never write the same label.
            vpnTimerJob?.cancel()
            // Refresh the connection duration once per second while connected.
            vpnTimerJob = lifecycleScope.launch {
                while (isActive) {
                    try {
                        val since = connection.service?.connectedSince ?: 0L
                        // A zero start time, or a null service, leaves the last text in place. A
                        // RemoteException skips only that tick.
                        if (since > 0L) {
                            val elapsed = System.currentTimeMillis() - since
                            binding.vpnDurationTimer.text = formatConnectionDuration(elapsed)
                        }
                    } catch (_: RemoteException) {}
                    delay(1000L)
                }
            }
        } else {
            stopFabWaveAnimation()
            vpnTimerJob?.cancel()
            vpnTimerJob = null
            syncVpnTimerDisconnectedAppearance()
        }

        msg?.let { snackbar(getString(R.string.vpn_error, it)).show() }
    }

    private suspend fun checkAppUpdateOnStart() {
        refreshAppUpdateFromNetwork(true)
    }

    private fun checkPlayStoreUpdateOnStart() {
        val activity = this
        // The update manager is created on first use and reused after that.
        val manager = appUpdateManager ?: AppUpdateManagerFactory.create(activity).also {
            appUpdateManager = it
        }
        manager.appUpdateInfo.addOnSuccessListener { info ->
            val updateAvailable = info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
            val updateInProgress =
                info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
            // && binds tighter than ||, so an update already in progress is resumed even when
            // FLEXIBLE is not allowed.
            if (updateAvailable && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) || updateInProgress) {
                // Failures to launch the update flow are ignored.
                runCatching {
                    manager.startUpdateFlowForResult(
                        info,
                        AppUpdateType.FLEXIBLE,
                        activity,
                        REQUEST_CODE_APP_UPDATE_PLAY_STORE,
                    )
                }
            }
        }
    }

    private fun clearPersistedPingResultsOnColdStart() {
        runOnDefaultDispatcher {
            // Only entities that still carry a stored test result need resetting.
            val idlePing = SagerDatabase.proxyDao.getAll().filter { e ->
                e.status != 0 || e.ping != 0 || !e.error.isNullOrEmpty()
            }
            if (idlePing.isNotEmpty()) {
                idlePing.forEach { e ->
                    e.status = 0
                    e.ping = 0
                    e.error = null
                }
                SagerDatabase.proxyDao.updateProxy(idlePing)
            }
            // The header refreshes even when nothing was reset.
            onMainDispatcher { refreshHomeHeader() }
        }
    }

    private fun closeMenuContent(activity: MainActivity) {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.menu_container)
        if (fragment != null) {
            activity.supportFragmentManager.beginTransaction()
                .remove(fragment)
                .commit()
        }
        activity.binding.menuContainer.isGone = true
        // Alpha is reset so the next open does not start faded.
        activity.binding.menuContainer.alpha = 1f
    }

    private fun closeModernSettingsOverlayNow() {
        val overlay = binding.modernSettingsOverlay ?: return
        // Stop any running close animation before forcing the final state, and clear the closing
        // flag so a later close is not skipped.
        overlay.animate().cancel()
        modernSettingsOverlayIsClosing = false

        val settingsFragmentManager = supportFragmentManager
        if (settingsFragmentManager.findFragmentById(R.id.modern_settings_overlay) != null || overlay.isVisible) {
            runCatching {
                // Pops everything up to and including the overlay's root entry. Any fragment still
                // in the container afterwards is removed synchronously, even after state has been
                // saved.
                settingsFragmentManager.popBackStackImmediate(
                    "modern_settings_overlay_root",
                    FragmentManager.POP_BACK_STACK_INCLUSIVE,
                )
            }
            val settingsFragment = settingsFragmentManager.findFragmentById(R.id.modern_settings_overlay)
            if (settingsFragment != null) {
                settingsFragmentManager.beginTransaction()
                    .remove(settingsFragment)
                    .commitNowAllowingStateLoss()
            }
        }

        unregisterModernSettingsOverlayTopBackPressed()
        overlay.isGone = true
        overlay.translationY = 0f
        overlay.alpha = 1f
        restoreHomeGlassBlur()
    }

    private fun onVpnPermissionResult(activity: MainActivity, denied: Boolean) {
        if (denied) {
            CreeperExplosion.cancel()
            activity.snackbar(R.string.vpn_permission_denied).show()
        }
    }

    private fun dismissModernSettingsOverlaySync() {
        val overlay = binding.modernSettingsOverlay ?: return
        val fm = supportFragmentManager

        // Pops a single entry. If a settings fragment is still in the container after a successful
        // pop, the overlay stays open showing it. If nothing was popped, the leftover fragment is
        // removed and the overlay is hidden.
        val poppedImmediate = fm.popBackStackImmediate()
        fm.executePendingTransactions()

        val leftoverSettingsFragment = fm.findFragmentById(R.id.modern_settings_overlay)
        if (!poppedImmediate && leftoverSettingsFragment != null) {
            fm.beginTransaction()
                .remove(leftoverSettingsFragment)
                .commitNowAllowingStateLoss()
        }
        val hasLeftoverSettingsFragment = poppedImmediate && leftoverSettingsFragment != null

        overlay.animate().cancel()
        overlay.translationY = 0f
        overlay.alpha = 1f

        if (!hasLeftoverSettingsFragment) {
            unregisterModernSettingsOverlayTopBackPressed()
            overlay.isGone = true
            restoreHomeGlassBlur()
        }
    }

    private val truenetWallpaperMaxShiftDp = 12f
    private val truenetWallpaperCycleDurationMs = 18_000L
    private var truenetWallpaperAnimator: ObjectAnimator? = null

    private fun ensureTruenetWallpaperMotion(bgView: View) {
        // A running animator is left alone, so repeated calls do not restart the motion.
        if (truenetWallpaperAnimator?.isRunning == true) return

        truenetWallpaperAnimator?.cancel()
        // For example, 12dp at density 3 gives 36px, so the view sweeps from -36px to 36px over 18
        // s and back.
        val maxShiftPx = truenetWallpaperMaxShiftDp * resources.displayMetrics.density
        // Placed at the start value first so the first frame does not jump.
        bgView.translationX = -maxShiftPx
        truenetWallpaperAnimator = ObjectAnimator.ofFloat(
            bgView,
            View.TRANSLATION_X,
            -maxShiftPx,
            maxShiftPx,
        ).apply {
            duration = truenetWallpaperCycleDurationMs
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }
    }

    private fun dismissTvReceiveQrDialog() {
        val frag = supportFragmentManager.findFragmentByTag("tv_receive_qr")
        (frag as? DialogFragment)?.dismissAllowingStateLoss()
    }

    private fun displayedUpdateInfo(): UpdateInfo? {
        if (DataStore.disableUpdates) return null
        // Real pending info takes precedence over the debug sample, and disableUpdates hides both.
        return pendingUpdateInfo ?: fakeUpdateInfoForDebug()
    }

    private fun fakeUpdateInfoForDebug(): UpdateInfo? {
        if (!DataStore.debugFakeUpdateDialog) return null
        return UpdateInfo(
            "TEST",
            getString(R.string.debug_fake_update_changelog),
            "https://vpn.example",
            AppUpdateChecker.resolveDownloadUrl(null),
        )
    }
}
