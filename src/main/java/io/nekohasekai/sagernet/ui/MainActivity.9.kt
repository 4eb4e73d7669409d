package io.nekohasekai.sagernet.ui

import android.annotation.SuppressLint
import android.os.SystemClock
import android.text.format.Formatter
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.annotation.IdRes
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.aidl.SpeedDisplayData
import io.nekohasekai.sagernet.aidl.TrafficData
import io.nekohasekai.sagernet.bg.SagerConnection
import io.nekohasekai.sagernet.bg.SubscriptionQuickTileService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.preference.OnPreferenceDataStoreChangeListener
import io.nekohasekai.sagernet.databinding.LayoutMainBinding
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.tv.TvReceiveServer
import io.nekohasekai.sagernet.utils.Theme
import io.nekohasekai.sagernet.widget.LockableNestedScrollView
import io.nekohasekai.sagernet.widget.TrafficBarStyle
import kotlinx.coroutines.launch
import moe.matsuri.nb4a.utils.toBytesString

class MainActivity : ThemedActivity(),
    SagerConnection.Callback,
    OnPreferenceDataStoreChangeListener {

    lateinit var binding: LayoutMainBinding

    val connection = SagerConnection(2, true)

    var tvReceiveServer: TvReceiveServer? = null
        private set

    private fun updateModernHomeLayout() {
        // TV layouts use their own rules and skip everything below.
        if (SagerNet.isTv || Theme.isTelevisionUi()) {
            updateTvModernHomeLayout()
            return
        }
        val pageScroll = binding.modernHomePageScroll
        val holder = binding.fragmentHolder
        val holderParams = holder.layoutParams as LinearLayout.LayoutParams
        val isHome = Theme.isModernHomeStyle() &&
            supportFragmentManager.findFragmentById(R.id.fragment_holder) is ModernHomeFragment
        val scrollParams = pageScroll.layoutParams as LinearLayout.LayoutParams
        if (isHome) {
            val compact = Theme.isCompactHomeStyle()
            val modernHomeStack = binding.modernHomeStack
            val stackParams =
                modernHomeStack.layoutParams as? ConstraintLayout.LayoutParams
            val modernCompactList = binding.modernCompactList
            // Compact home: the scroll view takes all remaining height (height 0, weight 1) with
            // its own scrolling off, so only the compact list scrolls inside it.
            if (compact) {
                scrollParams.height = 0
                scrollParams.weight = 1f
                pageScroll.setScrollingEnabled(false)
                pageScroll.setFillViewport(true)
                @Suppress("DEPRECATION")
                pageScroll.overScrollMode = View.OVER_SCROLL_NEVER
                pageScroll.scrollTo(0, 0)
                binding.fabContainer.minimumHeight = 0
                binding.fabContainer.updateLayoutParams<ViewGroup.LayoutParams> {
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    height = ViewGroup.LayoutParams.MATCH_PARENT
                }
                // Anchoring the stack's bottom to its parent lets its zero height stretch to fill
                // the container.
                if (stackParams != null) {
                    stackParams.height = 0
                    stackParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                    modernHomeStack.layoutParams = stackParams
                }
                (modernCompactList.layoutParams as LinearLayout.LayoutParams).apply {
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    height = 0
                    weight = 1f
                    bottomMargin = 0
                    modernCompactList.layoutParams = this
                }
                modernCompactList.isNestedScrollingEnabled = false
                @Suppress("DEPRECATION")
                modernCompactList.overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
                modernCompactList.clipToPadding = false
                binding.fabContainer.setPadding(
                    binding.fabContainer.paddingLeft,
                    binding.fabContainer.paddingTop,
                    binding.fabContainer.paddingRight,
                    0,
                )
            } else {
                // Non-compact home: everything wraps its content, and the stack's bottom anchor is
                // unset so it sizes to its children.
                scrollParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                scrollParams.weight = 0f
                (pageScroll as? LockableNestedScrollView)?.setScrollingEnabled(false)
                pageScroll.setFillViewport(false)
                binding.fabContainer.minimumHeight = 0
                binding.fabContainer.updateLayoutParams<ViewGroup.LayoutParams> {
                    height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
                if (stackParams != null) {
                    stackParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    stackParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                    modernHomeStack.layoutParams = stackParams
                }
                (modernCompactList.layoutParams as LinearLayout.LayoutParams).apply {
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    height = ViewGroup.LayoutParams.WRAP_CONTENT
                    weight = 0f
                    modernCompactList.layoutParams = this
                }
                modernCompactList.isNestedScrollingEnabled = false
            }
            // On the home screen the fragment holder is collapsed and hidden, since the home
            // content lives in the scroll view.
            holderParams.height = 0
            holderParams.weight = 0f
            holder.visibility = View.GONE
            applyStatsBarVisibilityForHome()
        } else {
            scrollParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            scrollParams.weight = 0f
            // Any other fragment: the holder takes the remaining height and the scroll view
            // shrinks to its content.
            holderParams.height = 0
            holderParams.weight = 1f
            holder.visibility = View.VISIBLE
            applyStatsBarVisibilityForHome()
            binding.fabContainer.minimumHeight =
                resources.getDimensionPixelSize(R.dimen.modern_home_classic_header_min_height)
            binding.fabContainer.updateLayoutParams<ViewGroup.LayoutParams> {
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
        // Layout params are assigned back so the edits above trigger a new layout pass.
        pageScroll.layoutParams = scrollParams
        holder.layoutParams = holderParams
        binding.root.requestApplyInsets()
    }

    private fun updateTvModernHomeLayout() {
        val holder = binding.fragmentHolder
        val isHome = Theme.isModernHomeStyle() &&
            supportFragmentManager.findFragmentById(R.id.fragment_holder) is ModernHomeFragment
        if (isHome) {
            holder.visibility = View.GONE
            holder.updateLayoutParams<ViewGroup.LayoutParams> {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = 0
            }
            // On TV the home page scrolls as a whole and fills the viewport.
            binding.modernHomePageScroll?.run {
                setScrollingEnabled(true)
                setFillViewport(true)
            }
        } else {
            holder.visibility = View.VISIBLE
            holder.updateLayoutParams<ViewGroup.LayoutParams> {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.MATCH_PARENT
            }
        }
        binding.root.requestApplyInsets()
    }

    fun applyModernOverlayToolbar(toolbar: Toolbar) {
        // No-op when the layout has no overlay. The back arrow is set only while the overlay is
        // visible.
        val overlay = binding.modernSettingsOverlay ?: return
        if (overlay.isVisible) {
            val back = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material)
                ?: return
            toolbar.navigationIcon = back
        }
    }

    fun applyModernTrafficBarTint(bar: ProgressBar) {
        // 交给统一样式处理。
        TrafficBarStyle.apply(bar)
    }

    private fun updateModernSessionTrafficText() {
        // Upload total comes first, then download, matching the arrow order of the speed lines.
        if (!Theme.isModernHomeStyle()) return
        binding.modernProfileTraffic?.apply {
            isVisible = true
            text = getString(
                R.string.modern_profile_traffic_hint,
                sessionTxTotalBytes.toBytesString(),
                sessionRxTotalBytes.toBytesString(),
            )
        }
    }

    override fun cbSpeedUpdate(stats: SpeedDisplayData) {
        // When disconnected, show zero rates and clear the last rate, so stale numbers never
        // linger after the service stops.
        if (!DataStore.serviceState.connected) {
            lastRxRateProxy = 0L
            binding.stats.updateSpeed(0, 0)
            if (Theme.isModernHomeStyle()) {
                val unitIdle = getString(
                    R.string.speed,
                    Formatter.formatFileSize(this, 0),
                )
                binding.modernSpeedUp?.text = "\u25B2  $unitIdle"
                binding.modernSpeedDown?.text = "\u25BC  $unitIdle"
                applyModernSpeedColors()
            }
            return
        }
        binding.stats.updateSpeed(stats.txRateProxy, stats.rxRateProxy)
        if (Theme.isModernHomeStyle()) {
            // Session totals are refreshed only in the modern style, which is the only place they
            // are shown.
            sessionTxTotalBytes = stats.txTotal
            sessionRxTotalBytes = stats.rxTotal
            binding.modernSpeedUp?.text =
                "\u25B2  " + getString(
                    R.string.speed,
                    Formatter.formatFileSize(this, stats.txRateProxy),
                )
            binding.modernSpeedDown?.text =
                "\u25BC  " + getString(
                    R.string.speed,
                    Formatter.formatFileSize(this, stats.rxRateProxy),
                )
            applyModernSpeedColors()
            updateModernSessionTrafficText()
            lastRxRateProxy = stats.rxRateProxy
            // Streak start times: each is set only on the first sample of its run, so it holds
            // when the run began. At rates of 300, 300 and 10 the live stamp is the first sample's
            // time, then it clears and the bad stamp is set. Rates from 26 to 199 clear both.
            val now = SystemClock.elapsedRealtime()
            when {
                stats.rxRateProxy >= 200L -> {
                    if (lastLiveProxyRxAt == 0L) {
                        lastLiveProxyRxAt = now
                    }
                    lastBadProxyRxAt = 0L
                }

                stats.rxRateProxy <= 25L -> {
                    if (lastBadProxyRxAt == 0L) {
                        lastBadProxyRxAt = now
                    }
                    lastLiveProxyRxAt = 0L
                }

                else -> {
                    lastLiveProxyRxAt = 0L
                    lastBadProxyRxAt = 0L
                }
            }
        }
    }

    override fun cbSelectorUpdate(id: Long) {
        val data = DataStore
        val selectedProxy = data.selectedProxy
        // Both keys are written at once so the selection and current profile never disagree. The
        // selected proxy is written again from the default dispatcher.
        data.selectedProxy = id
        data.currentProfile = id
        data.rememberSubscriptionQuickTileProfile(id)
        runOnDefaultDispatcher {
            data.selectedProxy = id
        }
        refreshModernServerCard()
        refreshModernHomeSubscriptionUi()
        SubscriptionQuickTileService.requestRefreshAll(this)
        // Restart the path monitor only while connected in the modern style, and only when the
        // legacy check is off.
        if (Theme.isModernHomeStyle() && !data.useLegacyConnectionCheck && data.serviceState.connected) {
            startModernPathMonitor(true)
        }
    }

    override fun cbAutoBalancerResolved(currentProfileId: Long) {
        DataStore.autoBalancerResolvedDisplayId = currentProfileId
        refreshModernServerCard()
    }

    override fun cbTrafficUpdate(stats: TrafficData) {
        runOnDefaultDispatcher {
            // The stats model may be absent, and then the update is dropped. The update runs off
            // the main thread.
            DataStore.trafficStatsModel?.apply {
                update(stats)
            }
        }
    }

    private var lastLiveProxyRxAt: Long = 0L
    private var lastBadProxyRxAt: Long = 0L
    private var lastRxRateProxy: Long = 0L
    private var sessionRxTotalBytes: Long = 0L
    private var sessionTxTotalBytes: Long = 0L

    fun displayConfigurationEditor() {
        displayFragmentWithId(R.id.nav_configuration)
    }

    @SuppressLint("CommitTransaction")
    fun displayFragment(fragment: Fragment, now: Boolean = false) {
        // Only the configuration and home screens keep the FAB area. Other screens hide it, and
        // also hide the stats bar and FAB unless the bottom bar setting keeps them.
        if (fragment is ConfigurationFragment || fragment is ModernHomeFragment) {
            binding.fabContainer.isVisible = true
            binding.fab.isVisible = true
            applyStatsBarVisibilityForHome()
        } else {
            binding.fabContainer.isVisible = false
            if (!DataStore.showBottomBar) {
                binding.stats.setAllowShow(false)
                binding.stats.performHide()
                binding.fab.isInvisible = true
            }
        }

        supportFragmentManager.beginTransaction().apply {
            replace(R.id.fragment_holder, fragment)
            // A now commit replaces the fragment before returning. Otherwise the replace runs
            // later on the main thread. Both ignore saved state, so a call after state saving does
            // not throw.
            if (now) {
                commitNowAllowingStateLoss()
            } else {
                commitAllowingStateLoss()
            }
        }
        // Runs after the replace so the layout reads the fragment placed in the holder.
        updateModernHomeLayout()
        binding.root.requestApplyInsets()
    }

    /**
     * Returns false for ids it does not handle so the caller can treat them itself.
     */
    fun displayFragmentWithId(@IdRes id: Int): Boolean {
        when (id) {
            R.id.nav_configuration -> {
                // Both styles open under the same id, so the style decides which fragment is
                // created.
                if (Theme.isModernHomeStyle()) {
                    displayFragment(ModernHomeFragment())
                } else {
                    displayFragment(ConfigurationFragment())
                }
            }

            R.id.nav_traffic -> displayFragment(WebviewFragment())
            R.id.nav_route -> displayFragment(RouteFragment())
            R.id.nav_tools -> displayFragment(ToolsFragment())
            R.id.nav_logcat -> displayFragment(LogcatFragment())
            R.id.nav_settings -> {
                if (Theme.isModernHomeStyle()) {
                    openModernSettingsOverlay()
                } else {
                    displayFragment(SettingsAdvancedFragment())
                }
            }
            R.id.nav_about -> openAboutModernActivity()
            else -> return false
        }
        return true
    }

    fun closeMenu() {
        // The menu is hidden and the FAB made invisible only after the 200 ms fade ends.
        binding.menuContainer.animate()
            .alpha(0f)
            .setDuration(200)
            .withEndAction {
                binding.menuContainer.visibility = View.GONE
                binding.fab.visibility = View.INVISIBLE
            }
            .start()
    }

    fun handleAddProfileMenuItem(item: MenuItem): Boolean {
        val cur = supportFragmentManager.findFragmentById(R.id.fragment_holder)
        val configuration = cur as? ConfigurationFragment
        when (item.itemId) {
            R.id.action_update_app -> {
                // Reuse update info already on hand. Otherwise run the check first, and show the
                // dialog only if it found something.
                val info = displayedUpdateInfo()
                if (info != null) {
                    showUpdateDialog(info)
                } else {
                    lifecycleScope.launch {
                        checkAppUpdateOnStart()
                        val loaded = displayedUpdateInfo()
                        if (loaded != null) showUpdateDialog(loaded)
                    }
                }
            }
            R.id.action_search -> {
                // Search is forwarded to the configuration fragment's toolbar. Without that
                // fragment a hint is shown instead.
                if (configuration != null) {
                    configuration.toolbar.menu.performIdentifierAction(R.id.action_search, 0)
                } else {
                    snackbar(R.string.modern_search_open_configuration_hint).show()
                }
            }
            else -> {
                // Add items go to the configuration fragment when it is mounted. Otherwise they
                // are handled here, with a callback that opens the configuration screen.
                if (configuration != null) {
                    configuration.onMenuItemClick(item)
                } else {
                    // 首页、设置等未挂载 ConfigurationFragment 时，也要能「添加配置」
                    dispatchModernHomeAddMenuItem(item) {
                        displayFragmentWithId(R.id.nav_configuration)
                    }
                }
            }
        }
        // The item always counts as handled, including ids with no effect here.
        return true
    }

}
