package io.nekohasekai.sagernet.ui

import android.view.View
import androidx.lifecycle.lifecycleScope
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.SagerConnection
import io.nekohasekai.sagernet.cabinet.CabinetTokenStore
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.preference.OnPreferenceDataStoreChangeListener
import io.nekohasekai.sagernet.databinding.LayoutMainBinding
import io.nekohasekai.sagernet.group.SubscriptionAutoBalancer
import io.nekohasekai.sagernet.ktx.applyProfileDisplayName
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ktx.setFlatCountryFlag
import io.nekohasekai.sagernet.utils.Theme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ThemedActivity(),
    SagerConnection.Callback,
    OnPreferenceDataStoreChangeListener {
    lateinit var binding: LayoutMainBinding

    var compactHomeController: ModernCompactHomeController? = null

    private var modernConnectionDiagJob: Job? = null

    companion object {
        /**
         * Volatile so the current instance is visible across threads; only this class sets it.
         */
        @Volatile
        var instance: MainActivity? = null
            private set
    }

    fun refreshCabinetNotifyBadge() {
        if (!Theme.isModernHomeStyle()) return
        applyCabinetButtonPlacement()
        val dotHero = binding.modernCabinetNotifyBadge
        val dotSub = binding.modernCabinetNotifyBadgeSub
        val profileSlot = binding.modernBtnProfileWrap
        val profileSubSlot = binding.modernBtnProfileSubWrap
        val onProfile = profileSlot?.visibility == View.VISIBLE
        val onSub = profileSubSlot?.visibility == View.VISIBLE
        val ns = if (onProfile || onSub) {
            // The token store is read only when a profile slot is visible; any failure there
            // counts as no unread badge.
            runCatching { CabinetTokenStore(this).hasAnyUnreadBadge() }.getOrDefault(false)
        } else {
            false
        }
        // If both profile slots are visible, the hero dot wins over the sub dot.
        val targetDot = when {
            !ns -> null
            onProfile -> dotHero
            onSub -> dotSub
            else -> null
        }
        dotHero.visibility = if (ns && onProfile) View.VISIBLE else View.GONE
        dotSub.visibility = if (ns && onSub) View.VISIBLE else View.GONE
        // Copied to a local val so the nullable property can be smart-cast when its running state
        // and target are checked below.
        val pulse = cabinetNotifyBadgePulse
        // No dot should pulse: stop any animation and restore both dots to their resting scale and
        // alpha.
        if (targetDot == null) {
            pulse?.cancel()
            cabinetNotifyBadgePulse = null
            dotHero?.scaleX = 1f
            dotHero?.scaleY = 1f
            dotHero?.alpha = 1f
            dotSub?.scaleX = 1f
            dotSub?.scaleY = 1f
            dotSub?.alpha = 1f
            return
        }
        // Leave a pulse already running on the same dot alone, so repeated refreshes don't restart
        // the animation and make it jump.
        if (pulse?.isRunning == true && pulse.target === targetDot) return
        pulse?.cancel()
        // Cancelling can leave a dot mid-pulse (scaled or faded), so both dots go back to full
        // scale and alpha before the new pulse starts.
        dotHero?.scaleX = 1f
        dotHero?.scaleY = 1f
        dotHero?.alpha = 1f
        dotSub?.scaleX = 1f
        dotSub?.scaleY = 1f
        dotSub?.alpha = 1f
        val target = targetDot
        // The dot is redrawn every frame for scale and alpha, so it gets a hardware layer.
        target.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        cabinetNotifyBadgePulse = android.animation.ObjectAnimator.ofPropertyValuesHolder(
            target,
            android.animation.PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.45f, 1f),
            android.animation.PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.45f, 1f),
            android.animation.PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0.35f, 1f),
        ).apply {
            // One full grow-fade-restore cycle (1 → 1.45 → 1 scale, 1 → 0.35 → 1 alpha) takes 1.1
            // s and repeats until cancelled.
            duration = 1100L
            repeatCount = android.animation.ValueAnimator.INFINITE
            interpolator = android.view.animation.LinearInterpolator()
            start()
        }
    }

    private var cabinetNotifyBadgePulse: android.animation.ObjectAnimator? = null

    fun refreshModernHomeSubscriptionUi() {
        if (!Theme.isModernHomeStyle()) return
        // Compact style hides the full-home widgets and hands the layout to the compact
        // controller.
        if (Theme.isCompactHomeStyle()) {
            binding.modernSubscriptionWrap?.visibility = View.GONE
            binding.modernTroubleshoot?.visibility = View.GONE
            binding.modernServerCard?.visibility = View.GONE
            compactHomeController?.attachIfNeeded()
            applyCabinetButtonPlacement()
            refreshCabinetNotifyBadge()
            return
        }
        // Database reads run off the main thread; only the results are applied on the main thread.
        runOnDefaultDispatcher {
            SubscriptionAutoBalancer.syncAllSubscriptionGroups()
            val profileId = DataStore.selectedProxy
            // A selected id of zero or less means no profile is selected.
            val selected = if (profileId > 0) ProfileManager.getProfile(profileId) else null
            val group = selected?.let { SagerDatabase.groupDao.getById(it.groupId) }
            val hasProfiles = SagerDatabase.proxyDao.countAll() > 0
            onMainDispatcher {
                applySubscriptionUi(this@MainActivity, group, hasProfiles, selected)
            }
        }
    }

    private var refreshModernServerCardJob: kotlinx.coroutines.Job? = null

    fun refreshModernServerCard() {
        if (!Theme.isModernHomeStyle()) return
        // Cancel the previous load so an older, slower result can't overwrite a newer one.
        refreshModernServerCardJob?.cancel()
        refreshModernServerCardJob = lifecycleScope.launch(kotlinx.coroutines.Dispatchers.Main.immediate) {
            val (profile, extra) = withContext(kotlinx.coroutines.Dispatchers.Default) {
                loadServerCardProfile()
            }
            // Skip all view updates if this load was cancelled while the profile was loading.
            if (!isActive) return@launch
            val flag = binding.modernServerFlagEmoji
            val globe = binding.modernServerGlobe
            val trafficRow = binding.modernProfileTraffic
            if (profile == null) {
                binding.modernServerTitle.text = getString(R.string.profile_empty)
                binding.modernServerSubtitle.text = getString(R.string.menu_configuration)
                binding.modernServerEditBtn.visibility = View.GONE
                flag.visibility = View.GONE
                globe.visibility = View.VISIBLE
                globe.setImageResource(R.drawable.ic_baseline_layers_24)
                trafficRow.visibility = View.GONE
                return@launch
            }
            val st = DataStore.serviceState
            // The resolved node is shown only while connected, for an auto balancer profile, with
            // a resolved id above zero.
            val autoTunnel = st.connected && profile.isAutoBalancer &&
                DataStore.autoBalancerResolvedDisplayId > 0
            val autoConnecting = st == BaseService.State.Connecting ||
                st == BaseService.State.Connected
            // Falls back to the selected profile if the resolved id no longer loads.
            val resolved = (if (autoTunnel) {
                ProfileManager.getProfile(DataStore.autoBalancerResolvedDisplayId)
            } else {
                null
            }) ?: profile
            val resolvedDisplay = resolved.displayName()
            val (flagPart, rest) = io.nekohasekai.sagernet.ktx.splitLeadingRegionFlag(resolvedDisplay)
            when {
                // An auto balancer with no resolved node yet shows the fire glyph and its own
                // name, not a node's.
                profile.isAutoBalancer && !autoTunnel -> {
                    flag.text = "🔥"
                    flag.textSize = 34f
                    flag.visibility = View.VISIBLE
                    globe.visibility = View.GONE
                    applyProfileDisplayName(binding.modernServerTitle, profile.displayName())
                }
                // A flag is drawn only if text remains after it; a name that is just a flag is
                // shown whole with the globe.
                flagPart.isNotEmpty() && rest.isNotBlank() -> {
                    flag.setFlatCountryFlag(flagPart, textSizeSp = 34f)
                    flag.visibility = View.VISIBLE
                    globe.visibility = View.GONE
                    applyProfileDisplayName(binding.modernServerTitle, rest)
                }
                else -> {
                    flag.visibility = View.GONE
                    globe.visibility = View.VISIBLE
                    globe.setImageResource(R.drawable.baseline_public_24)
                    applyProfileDisplayName(binding.modernServerTitle, resolvedDisplay)
                }
            }
            binding.modernServerSubtitle.text = when {
                // While connecting or connected with no node resolved yet, the subtitle says a
                // node is being picked.
                profile.isAutoBalancer && !autoTunnel && autoConnecting ->
                    getString(R.string.auto_balancer_picking_node)
                else ->
                    ModernProfileSubtitle.format(this@MainActivity, resolved)
            }
            binding.modernServerEditBtn.visibility =
                if (profile.canShowModernEditButton(extra)) View.VISIBLE else View.GONE
            trafficRow.visibility = View.VISIBLE
            updateModernSessionTrafficText()
        }
    }

    fun runModernConnectionDiagnostics() {
        if (!Theme.isModernHomeStyle()) return
        val state = DataStore.serviceState
        if (!state.connected) {
            snackbar(R.string.modern_check_connect_first).show()
            return
        }
        // Only one diagnostic run at a time, and none while a ping test is running.
        if (modernConnectionDiagJob?.isActive == true) {
            snackbar(R.string.modern_diag_running).show()
            return
        }
        if (DataStore.runningTest) {
            snackbar(R.string.modern_ping_test_running).show()
            return
        }
        // Three stages, each shown as one check mark: network, DNS, server.
        modernConnectionDiagJob = lifecycleScope.launch {
            // Each of the three positions is one stage: "…" running, "✓" passed, "✗" failed, "·"
            // not reached.
            setModernCheckMarksUi("… · ·", R.color.modern_check_off)
            val network = withContext(Dispatchers.Default) { probeNetworkPath(this@MainActivity) }
            // If the service disconnects during a stage, the run stops quietly and the marks stay
            // as they were.
            if (!DataStore.serviceState.connected) return@launch
            if (!network.first) {
                setModernCheckMarksUi("✗ · ·", R.color.modern_check_fail)
                snackbar(
                    getString(
                        R.string.modern_diag_failed,
                        getString(R.string.modern_diag_stage_network),
                        network.second,
                    ),
                ).show()
                return@launch
            }

            setModernCheckMarksUi("✓ … ·", R.color.modern_check_on)
            val dns = ModernConnectionDiagnostics.checkDns(this@MainActivity)
            if (!DataStore.serviceState.connected) return@launch
            if (!dns.first) {
                setModernCheckMarksUi("✓ ✗ ·", R.color.modern_check_fail)
                snackbar(
                    getString(
                        R.string.modern_diag_failed,
                        getString(R.string.modern_diag_stage_dns),
                        dns.second,
                    ),
                ).show()
                return@launch
            }

            setModernCheckMarksUi("✓ ✓ …", R.color.modern_check_on)
            val reachable = ModernConnectionDiagnostics.checkServerReachability(
                this@MainActivity,
                DataStore.serviceState.connected,
                ::probeServerPath,
            )
            if (!DataStore.serviceState.connected) return@launch
            if (!reachable.first) {
                setModernCheckMarksUi("✓ ✓ ✗", R.color.modern_check_fail)
                setModernPathServerFail()
                snackbar(
                    getString(
                        R.string.modern_diag_failed,
                        getString(R.string.modern_diag_stage_server),
                        reachable.second,
                    ),
                ).show()
                return@launch
            }

            setModernCheckMarksUi("✓ ✓ ✓", R.color.modern_check_on)
            markModernPathFullyOn()
            snackbar(R.string.modern_diag_success).show()
        }
    }

}
