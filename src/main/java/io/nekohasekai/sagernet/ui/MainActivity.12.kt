package io.nekohasekai.sagernet.ui

import android.animation.ObjectAnimator
import android.content.Intent
import android.os.RemoteException
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.fragment.app.commit
import androidx.lifecycle.lifecycleScope
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.CabinetNotifyWorker
import io.nekohasekai.sagernet.bg.SagerConnection
import io.nekohasekai.sagernet.bg.SubscriptionQuickTileService
import io.nekohasekai.sagernet.cabinet.CabinetProject
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.preference.OnPreferenceDataStoreChangeListener
import io.nekohasekai.sagernet.tv.TvReceiveServer
import io.nekohasekai.sagernet.update.AppUpdateNotifier
import io.nekohasekai.sagernet.utils.Theme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ThemedActivity(),
    SagerConnection.Callback,
    OnPreferenceDataStoreChangeListener {

    companion object {
        /**
         * Written from other threads and read without locking, so it is volatile; only this class
         * can assign it.
         */
        @Volatile
        var instance: MainActivity? = null
            private set
    }

    private val connection = SagerConnection(2, true)

    private val connect = registerForActivityResult(VpnRequestActivity.StartService()) { activityResult ->
        if (activityResult.resultCode == RESULT_OK) {
            connect()
        }
    }

    private var truenetWallpaperAnimator: ObjectAnimator? = null

    private var cabinetNotifyBadgePulse: ObjectAnimator? = null

    private var pendingDismissModernSettingsOverlayAfterUiMode = false

    override fun onResume() {
        super.onResume()
        connection.connect(this, this)
        if (!DataStore.disableUpdates) {
            lifecycleScope.launch {
                refreshAppUpdateFromNetwork(true)
            }
        } else {
            AppUpdateNotifier.cancel()
        }
        SubscriptionQuickTileService.syncSubscriptionTilesAfterGroupChange(this)
        repairSelectedLoopbackIfNeeded()
        refreshModernServerCard()
        if (Theme.isModernHomeStyle()) {
            applyMainThemeBackground()
            val overlay = binding.modernSettingsOverlay
            if (overlay != null && overlay.visibility == View.VISIBLE) {
                attachGlassBlurTo(binding.modernSettingsOverlay)
            } else {
                restoreHomeGlassBlur()
            }
            applyVpnButtonLayout()
            refreshCabinetNotifyBadge()
            if (DataStore.serviceState.connected) {
                startFabWaveAnimation()
            }
            truenetWallpaperAnimator?.let { anim ->
                if (anim.isPaused) anim.resume()
            }
            cabinetNotifyBadgePulse?.let { anim ->
                if (anim.isPaused) anim.resume()
            }
        }
        if (Theme.isModernHomeStyle() && binding.modernPathRow.visibility == View.VISIBLE && DataStore.serviceState.connected) {
            startModernPathMonitor()
        }
    }

    override fun onServiceConnected(service: ISagerNetService) {
        changeState(try {
            // The state arrives as an ordinal of BaseService.State; if the remote call fails, the
            // screen falls back to Idle.
            BaseService.State.values()[service.state]
        } catch (_: RemoteException) {
            BaseService.State.Idle
        })
    }

    override fun onServiceDisconnected() = changeState(BaseService.State.Idle)

    private val modernHomeProfileListener = ModernHomeProfileListener(this)

    private var cabinetForegroundPollJob: Job? = null

    override fun onStart() {
        // The connection id is set to 2 before super.onStart and switched to 3 in onStop, so it
        // differs between foreground and background.
        connection.updateConnectionId(2)
        super.onStart()
        // The flag is consumed once, so a later onStart does not close an overlay the user
        // reopened.
        if (pendingDismissModernSettingsOverlayAfterUiMode) {
            pendingDismissModernSettingsOverlayAfterUiMode = false
            if (binding.modernSettingsOverlay.visibility == View.VISIBLE) {
                dismissModernSettingsOverlaySync()
            }
        }
        if (Theme.isModernHomeStyle()) {
            ProfileManager.addListener(modernHomeProfileListener)
            GroupManager.addListener(modernHomeGroupListener)
            if (DataStore.serviceState.connected) {
                refreshModernServerCard()
            }
        }
        // Any earlier loop is cancelled first so that repeated starts never run two polling loops.
        cabinetForegroundPollJob?.cancel()
        // Poll cabinet notifications periodically while the activity is in the foreground.
        cabinetForegroundPollJob = lifecycleScope.launch {
            while (isActive) {
                // The interval is clamped to 5–120 minutes; a stored 1 gives 5 min = 300000 ms.
                // The delay comes first, so nothing is polled the moment the activity starts.
                val mins = DataStore.cabinetNotifyIntervalMinutes.coerceIn(5, 120)
                delay(mins * 60_000L)
                if (DataStore.cabinetNotifyBackgroundEnabled && DataStore.serviceState.connected) {
                    // Polling runs on IO; the badge refresh that follows runs back on the main
                    // dispatcher.
                    withContext(Dispatchers.IO) {
                        CabinetNotifyWorker.pollIfDue(this@MainActivity, true)
                    }
                    refreshCabinetNotifyBadge()
                }
            }
        }
    }

    override fun onStop() {
        cabinetForegroundPollJob?.cancel()
        cabinetForegroundPollJob = null
        ProfileManager.removeListener(modernHomeProfileListener)
        GroupManager.removeListener(modernHomeGroupListener)
        // Animators are paused, not cancelled, so onResume can resume them from the same point.
        truenetWallpaperAnimator?.pause()
        cabinetNotifyBadgePulse?.pause()
        stopFabWaveAnimation()
        connection.updateConnectionId(3)
        super.onStop()
    }

    private var tvReceiveServer: TvReceiveServer? = null

    fun onTvReceiveDialogDismissed() {
        tvReceiveServer?.stop()
        tvReceiveServer = null
    }

    fun openCabinetProjectsActivity() {
        // Polling is fire-and-forget and does not hold up opening the screen.
        lifecycleScope.launch(Dispatchers.IO) {
            CabinetNotifyWorker.pollIfDue(this@MainActivity, true)
        }
        when (DataStore.cabinetOpenMode) {
            "freenet" -> startActivity(
                CabinetWebActivity.intent(this, CabinetProject.FREENET),
            )
            "slash" -> startActivity(
                CabinetWebActivity.intent(this, CabinetProject.SLASH),
            )
            else -> startActivity(Intent(this, CabinetProjectsActivity::class.java))
        }
        overridePendingTransition(R.anim.modern_activity_route_enter, 0)
    }

    fun openAboutModernActivity() {
        startActivity(Intent(this, AboutModernActivity::class.java))
        overridePendingTransition(R.anim.modern_activity_route_enter, 0)
    }

    fun openAppIconActivity() {
        startActivity(Intent(this, AppIconActivity::class.java))
        overridePendingTransition(R.anim.modern_activity_route_enter, 0)
    }

    fun openRouteScreenAsActivity() {
        startActivity(Intent(this, RouteActivity::class.java))
        overridePendingTransition(R.anim.modern_activity_route_enter, 0)
    }

    fun openMenu() {
        binding.menuContainer.setBackgroundResource(Theme.currentBackgroundRes())
        // The container starts fully transparent and fades to 1 over 200 ms. Clearing the listener
        // stops an earlier animation's end action from firing on this one.
        binding.menuContainer.alpha = 0f
        binding.menuContainer.visibility = View.VISIBLE
        supportFragmentManager.commit(false) {
            setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
            replace(R.id.menu_container, MenuFragment())
        }
        binding.menuContainer.animate()
            .alpha(1f)
            .setDuration(200)
            .setListener(null)
            .start()
    }

    fun openThemeAppearanceActivity() {
        startActivity(Intent(this, ThemeAppearanceActivity::class.java))
        overridePendingTransition(R.anim.modern_activity_route_enter, 0)
    }

    fun openSettingsExtrasActivity() {
        startActivity(Intent(this, SettingsExtrasActivity::class.java))
        overridePendingTransition(R.anim.modern_activity_route_enter, 0)
    }

    fun openModernSettingsOverlay() {
        if (binding.menuContainer.visibility == View.VISIBLE) {
            closeMenu()
        }
        if (!Theme.isModernHomeStyle()) {
            displayFragment(SettingsFragment())
            return
        }
        // The overlay is ignored if it is already visible, so a second tap adds no second
        // SettingsFragment to the back stack.
        val overlay = binding.modernSettingsOverlay ?: return
        if (overlay.visibility == View.VISIBLE) return

        modernSettingsOverlayIsClosing = false
        refreshModernSettingsOverlayBackground()
        overlay.animate().cancel()
        overlay.visibility = View.VISIBLE
        val heightPx = resources.displayMetrics.heightPixels.toFloat()
        // The start offset is 8% of screen height, at least 24 px; a 2400 px screen starts 192 px
        // lower.
        val push = (heightPx * 0.08f).coerceAtLeast(24f)
        overlay.alpha = 0f
        overlay.translationY = push
        supportFragmentManager.commit(allowStateLoss = true) {
            replace(R.id.modern_settings_overlay, SettingsFragment())
            addToBackStack("modern_settings_overlay_root")
        }
        registerModernSettingsOverlayTopBackPressed()
        attachGlassBlurTo(overlay)
        // The slide-in is posted so it starts after the overlay has been laid out.
        overlay.post {
            overlay.animate()
                .translationY(0f)
                .alpha(1f)
                .setDuration(420)
                .setInterpolator(DecelerateInterpolator(2.15f))
                .start()
        }
    }

    private var modernSettingsOverlayIsClosing = false

    /**
     * Returns true when the back press was handled by the overlay, and false when the overlay is
     * not showing.
     */
    fun popModernSettingsOverlayStep(): Boolean {
        val overlay = binding.modernSettingsOverlay ?: return false
        if (overlay.visibility != View.VISIBLE) return false
        val top = supportFragmentManager.findFragmentById(R.id.modern_settings_overlay)
            ?: run {
                modernSettingsOverlayIsClosing = false
                dismissModernSettingsOverlaySync()
                return true
            }
        if (top !is SettingsFragment) {
            val size = supportFragmentManager.backStackEntryCount
            if (size > 0) {
                // A running close animation is cancelled and position and alpha are reset, so a
                // nested page is never left shifted or faded.
                overlay.animate().cancel()
                overlay.translationY = 0f
                overlay.alpha = 1f
                supportFragmentManager.popBackStackImmediate()
                registerModernSettingsOverlayTopBackPressed()
            } else {
                modernSettingsOverlayIsClosing = false
                dismissModernSettingsOverlaySync()
            }
            return true
        }
        // While the close animation runs (280 ms), further back presses are consumed without
        // starting another one.
        if (modernSettingsOverlayIsClosing) return true
        modernSettingsOverlayIsClosing = true
        overlay.animate().cancel()
        // The overlay slides by the larger of its height and 12% of the screen, at least 56 px; on
        // a 2400 px screen that is 288 px, unless the overlay is taller.
        val closePush = (resources.displayMetrics.heightPixels * 0.12f).toInt().coerceAtLeast(56)
        overlay.animate()
            .translationY(maxOf(overlay.height, closePush).toFloat())
            .alpha(0f)
            .setDuration(280)
            .setInterpolator(AccelerateInterpolator(1.2f))
            .withEndAction {
                dismissModernSettingsOverlaySync()
                modernSettingsOverlayIsClosing = false
            }
            .start()
        return true
    }
}
