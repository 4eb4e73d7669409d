package io.nekohasekai.sagernet.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.progressindicator.CircularProgressIndicator
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.SagerConnection
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.preference.OnPreferenceDataStoreChangeListener
import io.nekohasekai.sagernet.ktx.ViewPressAnimation
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.update.AppUpdateChecker
import io.nekohasekai.sagernet.utils.Theme
import io.nekohasekai.sagernet.widget.GlassBlurEngine
import io.nekohasekai.sagernet.widget.LiquidGlass
import io.nekohasekai.sagernet.widget.VpnButtonTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ThemedActivity(),
    SagerConnection.Callback, OnPreferenceDataStoreChangeListener {

    internal var compactHomeController: ModernCompactHomeController? = null

    private var pendingUpdateInfo: UpdateInfo? = null

    /**
     * Does nothing unless the modern home style is on. Every call reassigns the click listeners
     * below, so calling it again replaces them rather than stacking them.
     */
    private fun applyModernHomeShell() {
        if (!Theme.isModernHomeStyle()) return
        binding.fabContainer.minimumHeight = 0
        val tv = SagerNet.isTv()
        binding.connectionTestText.visibility = if (tv) View.VISIBLE else View.GONE
        if (tv) {
            binding.connectionTestText.text = getString(R.string.modern_tap_connection_test)
            binding.connectionTestText.isFocusable = true
            binding.connectionTestText.isClickable = true
            binding.tvVpnStatus?.visibility = View.VISIBLE
            binding.stats.clearTestResult()
            applyTvHomeBrandTitle()
            binding.modernAnnounceRefresh?.visibility = View.GONE
        }
        binding.modernHeaderBar.visibility = View.VISIBLE
        binding.modernSpeedRow.visibility = View.VISIBLE
        applyModernConnectionCheckMode()
        val compact = Theme.isCompactHomeStyle()
        // Compact mode hides these sections. Otherwise their current visibility is left as is
        // rather than forced visible.
        binding.modernTroubleshoot.visibility =
            if (compact) View.GONE else binding.modernTroubleshoot.visibility
        binding.modernServerCard.visibility = if (compact) View.GONE else View.VISIBLE
        binding.modernSubscriptionWrap.visibility =
            if (compact) View.GONE else binding.modernSubscriptionWrap.visibility
        binding.menuButton.visibility = View.GONE
        binding.addConfigButtonContainer.visibility = View.GONE
        // The compact controller is created once and reused. Leaving compact mode detaches it and
        // drops the reference, so the next compact entry builds a fresh one.
        if (compact) {
            if (compactHomeController == null) {
                compactHomeController = ModernCompactHomeController(this)
            }
            compactHomeController?.attachIfNeeded()
        } else {
            compactHomeController?.detach()
            compactHomeController = null
            binding.modernCompactList?.visibility = View.GONE
        }

        binding.modernBtnSettings.setOnClickListener {
            ViewPressAnimation.play(it)
            openModernSettingsOverlay()
        }
        binding.modernBtnRefreshSub?.setOnClickListener { clickView ->
            ViewPressAnimation.play(clickView)
            // Captured at tap time, so the check after the reload compares the tap-time selection
            // with the current profile.
            val selectedProxy = DataStore.selectedProxy
            lifecycleScope.launch {
                val service = SagerNet.started
                if (service) {
                    SagerNet.reloadServiceWrapper()
                    // When the service is running, it is reloaded first and given 300 ms before
                    // the subscription work starts.
                    delay(300L)
                }
                // A zero id means nothing is selected. The per-profile refresh runs only when the
                // selection is also the current profile; otherwise the updater is reconfigured.
                if (selectedProxy != 0L && selectedProxy == DataStore.currentProfile?.id) {
                    refreshSubscriptionForSelectedProfile()
                } else {
                    io.nekohasekai.sagernet.widget.SubscriptionUpdater.reconfigureUpdater(this@MainActivity)
                }
            }
        }
        val openProfile = View.OnClickListener {
            ViewPressAnimation.play(it)
            openCabinetProjectsActivity()
        }
        binding.modernBtnProfile.setOnClickListener(openProfile)
        binding.modernBtnProfileSub?.setOnClickListener(openProfile)
        applyCabinetButtonPlacement()
        refreshCabinetNotifyBadge()
        binding.modernBtnKey.setOnClickListener { clickView ->
            ViewPressAnimation.play(clickView)
            openAddConfigMenu(binding.modernBtnKey)
        }
        binding.modernUpdateBadge.setOnClickListener {
            displayedUpdateInfo()?.let { showUpdateDialog(it) }
        }
        binding.modernHeaderTitle.setOnClickListener {
            // On TV, tapping the title never starts a test, and it only starts one while
            // connected.
            if (SagerNet.isTv()) return@setOnClickListener
            if (!DataStore.serviceState.connected) return@setOnClickListener
            binding.stats.testConnection()
        }
        binding.modernAnnounceRefresh.setOnClickListener {
            refreshSubscriptionForSelectedProfile()
        }
        binding.modernServerCard.setOnClickListener {
            // Ignored in compact mode, where the card is hidden.
            if (Theme.isCompactHomeStyle()) return@setOnClickListener
            ModernServerPickerBottomSheet.show(this)
        }
        binding.modernServerEditBtn.setOnClickListener { editButton ->
            editButton.isClickable = false
            val profileId = DataStore.selectedProxy
            // Ids of zero or below mean no selection, so the button is re-enabled and nothing
            // opens.
            if (profileId <= 0) {
                editButton.post { editButton.isClickable = true }
                return@setOnClickListener
            }
            runOnDefaultDispatcher {
                val selected = SagerDatabase.proxyDao.getById(profileId)
                editButton.post { editButton.isClickable = true }
                if (selected != null) {
                    startActivity(
                        Intent(
                            this@MainActivity,
                            when (ProfileManager.getProfileType(selected.type)) {
                                // Chain profiles open the config editor; every other type opens
                                // the profile editor.
                                ProfileManager.PROFILE_TYPE_CHAIN -> ConfigSettingsActivity::class.java
                                else -> ProfileSettingsActivity::class.java
                            }
                        ).apply {
                            putExtra(ProfileSettingsActivity.EXTRA_PROFILE_ID, profileId)
                            putExtra(ProfileSettingsActivity.EXTRA_IS_SUBSCRIPTION, false)
                        },
                    )
                }
            }
        }

        binding.modernChecksRow.setOnClickListener {
            runModernConnectionDiagnostics()
        }
        binding.modernPathRow.setOnClickListener {
            if (!DataStore.serviceState.connected) return@setOnClickListener
            binding.stats.testConnection()
        }
        updateModernHomeLayout()
        applyModernHomePartialScrollLock()
        if (tv) applyTvDpadFocus()
    }

    private fun applyModernPathForServiceState(state: BaseService.State, oldState: BaseService.State) {
        // The path row follows service state only while it is shown and the checks row is hidden.
        if (binding.modernPathRow.visibility != View.VISIBLE) return
        if (binding.modernChecksRow.visibility == View.VISIBLE) return
        when {
            state == BaseService.State.Connecting -> {
                stopModernPathMonitor()
                showModernPathConnecting()
            }
            state.connected -> {
                stopModernPathMonitor()
                showModernPathAwaitingInternet()
            }
            else -> {
                stopModernPathMonitor()
                resetModernPathIdle()
            }
        }
    }

    private fun applyModernSpeedColors() {
        val theme = Theme
        if (!theme.isModernHomeStyle()) return
        binding.modernSpeedUp?.setTextColor(theme.resolveColor(this, R.color.modern_speed_up))
        binding.modernSpeedDown?.setTextColor(theme.resolveColor(this, R.color.modern_speed_down))
    }

    private fun applyPendingAppUpdate(result: AppUpdateChecker.Result?) {
        // A null result clears any pending update info before the promo UI is refreshed.
        pendingUpdateInfo = result?.toUpdateInfo()
        refreshUpdatePromoUi()
    }

    private fun applyStatsBarVisibilityForHome() {
        if (Theme.isModernHomeStyle() || Theme.isTelevisionUi() || SagerNet.isTv()) {
            binding.stats.setAllowShow(false)
            binding.stats.animate().cancel()
            binding.stats.performHide()
            binding.stats.visibility = View.GONE
            // Pushed down by at least 500 px so it stays off screen even before layout gives it a
            // height.
            binding.stats.translationY = binding.stats.height.coerceAtLeast(500).toFloat()
            binding.stats.layoutParams = binding.stats.layoutParams.apply {
                height = 0
                width = 0
            }
        } else {
            binding.stats.setAllowShow(true)
            binding.stats.translationY = 0F
            // A zero height means the bar was collapsed by the branch above, so WRAP_CONTENT is
            // restored only in that case.
            if (binding.stats.layoutParams.height == 0) {
                binding.stats.layoutParams = binding.stats.layoutParams.apply {
                    height = ViewGroup.LayoutParams.WRAP_CONTENT
                    width = 0
                }
            }
            if (binding.stats.visibility != View.VISIBLE) {
                binding.stats.visibility = View.VISIBLE
            }
        }
    }

    private fun applyTvDialogFocus(vararg views: View) {
        views.forEach { view ->
            view.isFocusable = true
            view.isClickable = true
            // 56 dp minimum touch height, e.g. 112 px at density 2.0.
            view.minimumHeight = (56 * resources.displayMetrics.density).toInt()
            // A view without a background gets the focus drawable as its background. Otherwise it
            // goes in the foreground so the existing background is kept.
            if (view.background == null) {
                view.setBackgroundResource(R.drawable.bg_tv_focusable)
            } else {
                view.foreground = ContextCompat.getDrawable(this, R.drawable.bg_tv_focusable)
            }
        }
        // Posted so focus is requested after the views are laid out.
        views.firstOrNull()?.post { views.first().requestFocus() }
    }

    private fun applyTvDpadFocus() {
        if (!SagerNet.isTv()) return
        listOf(
            binding.modernBtnSettings,
            binding.modernBtnRefreshSub,
            binding.modernBtnKey,
            binding.modernBtnProfile,
            binding.modernServerCard,
            binding.modernSubscriptionCard,
            binding.modernAnnounceText,
            binding.fab,
            binding.connectionTestText,
        ).filterNotNull().forEach { view ->
            view.isFocusable = true
            // Not focusable in touch mode, so touch taps still click on the first try instead of
            // only taking focus.
            view.isFocusableInTouchMode = false
            view.isClickable = true
        }
        // Explicit D-pad routes between the button, the server card, the test text and the header
        // buttons.
        binding.fab.nextFocusLeftId = R.id.modern_server_card
        binding.fab.nextFocusDownId = R.id.connection_test_text
        binding.connectionTestText.nextFocusUpId = R.id.fab
        binding.connectionTestText.nextFocusLeftId = R.id.modern_server_card
        binding.modernServerCard?.nextFocusRightId = R.id.fab
        binding.modernBtnSettings?.nextFocusRightId = R.id.modern_btn_refresh_sub
        binding.modernBtnRefreshSub?.nextFocusLeftId = R.id.modern_btn_settings
        binding.modernBtnRefreshSub?.nextFocusRightId = R.id.modern_btn_key
        binding.modernBtnKey?.nextFocusLeftId = R.id.modern_btn_refresh_sub
        binding.fab.post { binding.fab.requestFocus() }
    }

    internal fun applyTvHomeBrandTitle() {
        if (!SagerNet.isTv()) return
        binding.modernHeaderTitle?.apply {
            text = getString(R.string.app_name)
            setTextColor(
                ColorStateList.valueOf(
                    ContextCompat.getColor(this@MainActivity, R.color.modern_primary_on_home),
                ),
            )
        }
    }

    private fun applyUpdateBannerWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(binding.updateTopBanner) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            val density = resources.displayMetrics.density
            v.setPadding(
                (16 * density).toInt(),
                top + (8 * density).toInt(),
                (16 * density).toInt(),
                (10 * density).toInt(),
            )
            insets
        }
    }

    private fun applyVpnButtonLayout() {
        if (!Theme.isModernHomeStyle()) return
        val theme = VpnButtonTheme
        val fabSize = theme.sizePx(this)
        val ringSize = theme.progressRingSizePx(this)
        val trackPx = theme.progressTrackThicknessPx(this)

        binding.fab.layoutParams = binding.fab.layoutParams.apply {
            width = fabSize
            height = fabSize
        }
        binding.fabProgress.layoutParams = binding.fabProgress.layoutParams.apply {
            width = ringSize
            height = ringSize
        }
        (binding.fabProgress as? CircularProgressIndicator)?.apply {
            indicatorSize = ringSize
            trackThickness = trackPx
        }

        binding.fabWave?.layoutParams?.let { params ->
            val wave = theme.waveSizePx(this@MainActivity)
            params.width = wave
            params.height = wave
            binding.fabWave?.layoutParams = params
        }
        binding.fabWave?.post {
            val wave = binding.fabWave ?: return@post
            // Runs after layout; the pivot is centred only once the wave has a real size.
            if (wave.width > 0 && wave.height > 0) {
                wave.pivotX = wave.width / 2f
                wave.pivotY = wave.height / 2f
            }
        }
        binding.fabHalo?.layoutParams?.let { params ->
            val haloSize = (fabSize * 1.55f).toInt()
            params.width = haloSize
            params.height = haloSize
            if (params is ViewGroup.MarginLayoutParams) {
                val inset = -(haloSize - fabSize) / 2
                params.setMargins(inset, inset, inset, inset)
            }
            binding.fabHalo?.layoutParams = params
        }
        if (theme.isTrueSlashStyle()) {
            binding.fabHalo?.let { halo ->
                if (halo.visibility == View.GONE) halo.visibility = View.INVISIBLE
            }
            (binding.fabProgress as? CircularProgressIndicator)?.setIndicatorColor(theme.accentColor())
        }
        binding.fab.requestLayout()
        binding.fabProgress.requestLayout()
        binding.fabHalo?.requestLayout()
    }

    private fun applyVpnTimerSlotStyle() {
        binding.vpnDurationTimer.apply {
            if (Theme.isModernHomeStyle()) {
                minimumHeight = 0
            } else {
                // Outside the modern style, the timer slot keeps a reserved height.
                minimumHeight = resources.getDimensionPixelSize(R.dimen.vpn_timer_reserved_height)
            }
        }
    }

    /** Attaches the glass blur engine to the view when liquid-glass blur is enabled. */
    private fun attachGlassBlurTo(view: View) {
        // A blur setting of zero or less disables glass even when the theme uses liquid glass.
        if (!Theme.usesLiquidGlass() || DataStore.liquidGlassBlur <= 0) return
        GlassBlurEngine.attach(view)
        LiquidGlass.applySurfaces(view)
        GlassBlurEngine.forceRefresh()
    }

    companion object {
        fun getInstance(): MainActivity? = instance
    }
}
