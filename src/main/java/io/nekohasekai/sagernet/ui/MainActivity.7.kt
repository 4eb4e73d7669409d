package io.nekohasekai.sagernet.ui

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.annotation.ColorRes
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.lifecycleScope
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.SagerConnection
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.preference.OnPreferenceDataStoreChangeListener
import io.nekohasekai.sagernet.group.GroupUpdater
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.update.AppUpdateChecker
import io.nekohasekai.sagernet.utils.Theme
import io.nekohasekai.sagernet.widget.GlassBlurEngine
import io.nekohasekai.sagernet.widget.LiquidGlass
import io.nekohasekai.sagernet.widget.ModernPathThreadView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ThemedActivity(), SagerConnection.Callback, OnPreferenceDataStoreChangeListener {

    companion object {
        /**
         * Volatile so a thread other than the one that set it reads the current activity.
         */
        @Volatile
        private var instance: MainActivity? = null

        fun getInstance(): MainActivity? = instance
    }

    private var appUpdateDialogShowing = false

    private var settingsOverlayTopBackCallback: OnBackPressedCallback? = null

    enum class PathNodeState { OFF, ON, FAIL }

    private suspend fun refreshAppUpdateFromNetwork(
        showToastIfManual: Boolean = true,
    ) {
        // With updates disabled, any shown update state is cleared and no network call is made.
        if (DataStore.disableUpdates) {
            withContext(Dispatchers.Main) {
                applyAppUpdateResult(null, false)
            }
            return
        }
        try {
            val result = AppUpdateChecker.checkForUpdate()
            withContext(Dispatchers.Main) {
                applyAppUpdateResult(result, showToastIfManual)
            }
        } catch (e: Exception) {
            Logs.w("App update check failed: ${e.readableMessage}", e)
            withContext(Dispatchers.Main) {
                // A failed check is only logged unless the user asked for it.
                if (showToastIfManual) {
                    snackbar(getString(R.string.app_update_check_failed)).show()
                }
            }
        }
    }

    private fun refreshModernSettingsOverlayBackground() {
        binding.modernSettingsOverlay?.setBackgroundResource(Theme.currentBackgroundRes())
        binding.modernSettingsOverlay?.let { Theme.applyLightDimOverlay(it) }
    }

    private fun refreshSubscriptionForSelectedProfile() {
        lifecycleScope.launch {
            val selectedId = DataStore.selectedProxy
            val profile = withContext(Dispatchers.Default) {
                SagerDatabase.proxyDao.getById(selectedId)
            }
            val group = profile?.let { SagerDatabase.groupDao.getById(it.groupId) }
            // type 1 is a subscription group
            if (group != null && group.type == 1 && group.subscription != null) {
                GroupUpdater.startUpdate(group, true)
            } else {
                // Shown when there is no profile, no group, or the group is not a subscription
                // with subscription data.
                snackbar(R.string.modern_refresh_subscription_no_sub).show()
            }
        }
    }

    private fun refreshUpdatePromoUi() {
        val info = displayedUpdateInfo()
        val show = info != null
        binding.updateBadge.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            // Starts the pulse only when none is running, so repeated refreshes do not restart it.
            if (binding.updateBadge.animation == null) {
                binding.updateBadge.startAnimation(
                    AnimationUtils.loadAnimation(this, R.anim.update_badge_pulse),
                )
            }
        } else {
            binding.updateBadge.clearAnimation()
        }
        if (Theme.isModernHomeStyle()) {
            binding.modernUpdateBadge.visibility = if (show) View.VISIBLE else View.GONE
            if (show) {
                if (binding.modernUpdateBadge.animation == null) {
                    binding.modernUpdateBadge.startAnimation(
                        AnimationUtils.loadAnimation(this, R.anim.update_badge_pulse),
                    )
                }
            } else {
                binding.modernUpdateBadge.clearAnimation()
            }
        }
        // The top banner is always hidden and its click handler cleared, whether or not an update
        // exists.
        binding.updateTopBanner.clearAnimation()
        binding.updateTopBanner.visibility = View.GONE
        binding.updateTopBanner.setOnClickListener(null)
    }

    private fun refreshVpnButtonAppearance() {
        applyVpnButtonLayout()
        val state = DataStore.serviceState
        binding.fab.changeState(state, state, false)
    }

    private fun registerModernSettingsOverlayTopBackPressed() {
        if (!Theme.isModernHomeStyle()) return
        if (binding.modernSettingsOverlay?.visibility != View.VISIBLE) return
        // Runs pending fragment transactions before this callback is added. The dispatcher calls
        // the most recently added enabled callback first, so this one wins over any added by those
        // transactions.
        supportFragmentManager.executePendingTransactions()
        // Drops the earlier callback so repeated calls never stack several handlers that would
        // each pop a step.
        settingsOverlayTopBackCallback?.remove()
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                popModernSettingsOverlayStep()
            }
        }
        settingsOverlayTopBackCallback = callback
        // Tied to this activity's lifecycle, so the dispatcher removes it when the activity is
        // destroyed.
        onBackPressedDispatcher.addCallback(this, callback)
    }

    private fun repairSelectedLoopbackIfNeeded() {
        lifecycleScope.launch(Dispatchers.Default) {
            // The selection check runs off the main thread. The UI repair follows only when that
            // check reports it changed something.
            if (!GroupManager.sanitizeSelectedProxyIfUnselectable()) return@launch
            withContext(Dispatchers.Main) {
                repairSelectedLoopbackOnMain()
            }
        }
    }

    private fun resetModernCheckMarksIdle() {
        if (!Theme.isModernHomeStyle()) return
        binding.modernCheckMarks.text = ""
        binding.modernCheckMarks.visibility = View.GONE
        setModernCheckLabel(
            getString(R.string.modern_tap_connection_test),
            R.color.modern_picker_title,
        )
    }

    private fun resetModernPathIdle() {
        // When modernPathUserNode is absent, no node or thread is touched.
        val node = binding.modernPathUserNode ?: return
        setPathNode(node, binding.modernPathUserIcon, PathNodeState.OFF)
        setPathThread(binding.modernPathThreadServer, ModernPathThreadView.Mode.OFF)
        setPathNode(binding.modernPathServerNode, binding.modernPathServerIcon, PathNodeState.OFF)
        setPathThread(binding.modernPathThreadInternet, ModernPathThreadView.Mode.OFF)
        setPathNode(binding.modernPathInternetNode, binding.modernPathInternetIcon, PathNodeState.OFF)
    }

    private fun restoreHomeGlassBlur() {
        if (!Theme.isModernHomeStyle()) return
        // A blur of zero or less turns the glass blur off.
        if (!Theme.usesLiquidGlass() || DataStore.liquidGlassBlur <= 0) return
        // Not restored while the settings overlay is showing.
        if (binding.modernSettingsOverlay?.visibility == View.VISIBLE) return
        GlassBlurEngine.attach(binding.root, binding.truenetWallpaper, Theme.currentBackgroundRes())
        LiquidGlass.applySurfaces(binding.root)
        // Called after attaching and applying surfaces so the first frame already uses the new
        // blur source.
        GlassBlurEngine.forceRefresh()
    }

    private fun setModernCheckLabel(text: String, @ColorRes colorRes: Int) {
        val color = Theme.resolveColor(this, colorRes)
        binding.modernChecksLabel?.text = text
        binding.modernChecksLabel?.setTextColor(color)
        binding.modernChecksIcon?.imageTintList = ColorStateList.valueOf(color)
    }

    private fun setModernCheckMarksUi(marks: String, @ColorRes markColorRes: Int) {
        binding.modernCheckMarks.visibility = View.VISIBLE
        binding.modernCheckMarks.text = marks
        binding.modernCheckMarks.setTextColor(Theme.resolveColor(this, markColorRes))
        // Any ✗ outranks a running "…", so a partly finished run that already has a failure
        // reports the failure, not progress.
        if (marks.contains("✗")) {
            // The position of the first ✗ names the stage: "✓✗…" has it at index 1, so the server
            // stage is reported. Index 0 is network, 2 is DNS, and any later index falls back to
            // server.
            val failStage =
                when (marks.indexOf('✗')) {
                    0 -> R.string.modern_diag_stage_network
                    1 -> R.string.modern_diag_stage_server
                    2 -> R.string.modern_diag_stage_dns
                    else -> R.string.modern_diag_stage_server
                }
            setModernCheckLabel(
                getString(
                    R.string.modern_check_failed_stage,
                    getString(failStage),
                ),
                R.color.modern_ping_bad,
            )
        } else if (marks.contains("…")) {
            setModernCheckLabel(getString(R.string.modern_check_running), R.color.modern_picker_title)
        } else {
            setModernCheckLabel(getString(R.string.modern_check_ok), R.color.modern_checks_ok)
        }
    }

    private fun setModernPathServerFail() {
        val server = binding.modernPathServerNode ?: return
        val internet = binding.modernPathInternetNode ?: return
        // The header still reads connected, in red: the tunnel is up but the server step failed,
        // so the internet segment is switched off.
        binding.modernHeaderTitle.text = getString(R.string.vpn_connected)
        binding.modernHeaderTitle.setTextColor(
            ColorStateList.valueOf(getColor(R.color.material_red_500)),
        )
        setPathThread(binding.modernPathThreadServer, ModernPathThreadView.Mode.FAIL)
        setPathNode(server, binding.modernPathServerIcon, PathNodeState.FAIL)
        setPathThread(binding.modernPathThreadInternet, ModernPathThreadView.Mode.OFF)
        setPathNode(internet, binding.modernPathInternetIcon, PathNodeState.OFF)
    }

    private fun setPathNode(
        node: View,
        icon: ImageView,
        state: PathNodeState,
    ) {
        // The tag holds the last state applied, so repeating the same state returns at once and
        // does no drawing.
        if (node.tag == state) return
        node.tag = state
        // The node must be a ViewGroup. Its first child gets the state background, not the node
        // itself.
        val inner = (node as ViewGroup).getChildAt(0)
        val bgRes =
            when (state) {
                PathNodeState.OFF -> R.drawable.bg_modern_path_node
                PathNodeState.ON ->
                    if (Theme.isPurpleAppearance()) {
                        R.drawable.bg_modern_path_node_on_purple
                    } else {
                        R.drawable.bg_modern_path_node_on
                    }
                PathNodeState.FAIL -> R.drawable.bg_modern_path_node_fail
            }
        val iconColor =
            when (state) {
                PathNodeState.OFF -> R.color.modern_path_icon_off
                PathNodeState.ON -> R.color.modern_path_icon_on
                PathNodeState.FAIL -> R.color.modern_path_icon_fail
            }
        inner.setBackgroundResource(bgRes)
        ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(Theme.resolveColor(this, iconColor)))
    }

}
