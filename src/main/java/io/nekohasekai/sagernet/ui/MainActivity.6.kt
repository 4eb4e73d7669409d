package io.nekohasekai.sagernet.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import androidx.lifecycle.lifecycleScope
import io.nekohasekai.sagernet.GroupType
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.SagerConnection
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SubscriptionBean
import io.nekohasekai.sagernet.database.preference.OnPreferenceDataStoreChangeListener
import io.nekohasekai.sagernet.fmt.KryoConverters
import io.nekohasekai.sagernet.update.AppUpdateChecker
import io.nekohasekai.sagernet.update.AppUpdateDialogs
import io.nekohasekai.sagernet.widget.ModernPathThreadView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moe.matsuri.nb4a.utils.Util
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.system.measureNanoTime
import kotlin.time.Duration.Companion.nanoseconds

// This file holds one part of the MainActivity class: the app update prompt, the
// modern connection-path probing, and the overlay animation helpers. The other parts
// of the class are in other files. The members below are declared in those files
// and are used here:
//   private fun attachGlassBlurTo(view: View)
//   private fun dismissModernSettingsOverlaySync()
//   private fun dismissTvReceiveQrDialog()
//   private fun displayedUpdateInfo(): UpdateInfo?
//   private fun hasLiveProxyTrafficBad(): Boolean
//   private fun hasLiveProxyTrafficGood(): Boolean
//   private fun markModernPathFullyOn()
//   private fun refreshUpdatePromoUi()
//   private fun resetModernPathIdle()
//   private fun setModernPathServerFail()
//   private fun setPathNode(node: View?, icon: ImageView, state: PathNodeState)
//   private fun setPathThread(thread: ModernPathThreadView, mode: ModernPathThreadView.Mode)
//   private fun showAddProfilePopup(view: View, fragment: ConfigurationFragment?)
//   private fun showModernPathAwaitingInternet()
//   private fun showUpdateDialog(info: UpdateInfo)
//   fun displayConfigurationEditor()
//   val binding: LayoutMainBinding
//   class UpdateInfo
class MainActivity : ThemedActivity(), SagerConnection.Callback, OnPreferenceDataStoreChangeListener {

    enum class PathNodeState {
        OFF,
        ON,
        FAIL,
    }


    private var pendingUpdateInfo: UpdateInfo? = null
    /** Guards against showing the update dialog twice. */
    private var appUpdateDialogShowing = false
    private var modernSettingsOverlayIsClosing = false

    internal fun onReceivedImportLink(importLink: String) {
        lifecycleScope.launch {
            // The import runs off the main thread; the dialog, editor and snackbar are only
            // touched on success.
            val success = withContext(Dispatchers.Default) {
                importLinkTask(importLink, this@MainActivity)
            }
            if (success) {
                dismissTvReceiveQrDialog()
                displayConfigurationEditor()
                snackbar(R.string.tv_receive_sent).show()
            }
        }
    }

    private fun openAddConfigMenu(view: View) {
        // A displayed update takes priority: the update dialog opens instead of the add menu.
        displayedUpdateInfo()?.let {
            showUpdateDialog(it)
            return
        }
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_holder)
        when {
            fragment is ConfigurationFragment -> {
                showAddProfilePopup(view, fragment)
            }
            // The modern home screen gets the popup with no fragment to add into.
            fragment is ModernHomeFragment -> {
                showAddProfilePopup(view, null)
            }
            else -> {
                // Any other fragment opens group settings instead.
                startActivity(Intent(this, GroupSettingsActivity::class.java))
            }
        }
    }

    internal fun parseSubscriptionUri(uri: Uri): ProxyGroup? {
        val remoteUrl = uri.getQueryParameter("url")
        val group = if (!remoteUrl.isNullOrBlank()) {
            ProxyGroup(type = GroupType.SUBSCRIPTION).apply {
                subscription = SubscriptionBean().apply {
                    link = remoteUrl
                }
                name = uri.getQueryParameter("name")
            }
        } else {
            val compressedQuery = uri.encodedQuery
            if (compressedQuery.isNullOrBlank()) return null

            try {
                // The query is base64 of zlib-compressed serialized data. export is set on the
                // target before reading and cleared afterwards, so the returned group never keeps
                // it. Any decode failure returns null.
                KryoConverters.deserialize(ProxyGroup().apply { export = true }, Util.zlibDecompress(Util.b64Decode(compressedQuery)))?.apply { export = false }
            } catch (e: Exception) {
                return null
            }
        } ?: return null

        // Fall back to the subscription link, then its token, for a missing name
        if (group.name.isNullOrBlank()) {
            // With neither link nor token, a millisecond timestamp keeps the name non-blank.
            group.name = group.subscription?.link ?: group.subscription?.token
                    ?: "Subscription #" + System.currentTimeMillis()
        }
        return group
    }

    private var pathMonitorJob: Job? = null
    private var lastLegacyDiagAt = 0L

    private suspend fun probeModernPath() {
        // Disconnected: reset to idle and run no checks.
        if (!DataStore.serviceState.connected) { resetModernPathIdle(); return }
        if (!DataStore.useLegacyConnectionCheck) {
            // User node
            val userNode = binding.modernPathUserNode ?: return
            setPathNode(userNode, binding.modernPathUserIcon, PathNodeState.ON)
            // Local network block

            val (localOk, _) = withContext(Dispatchers.Default) {
                ModernConnectionDiagnostics.checkLocalNetwork(this@MainActivity)
            }
            // The diagnostic suspended, so the monitor job may have been cancelled or the service
            // disconnected meanwhile; stop here rather than paint a stale result over the idle
            // state.
            if (pathMonitorJob?.isActive != true || !DataStore.serviceState.connected) return
            // A local network failure marks the user node failed and turns everything past the
            // first thread off.
            if (!localOk) { setPathNode(userNode, binding.modernPathUserIcon, PathNodeState.FAIL); setPathThread(binding.modernPathThreadServer, ModernPathThreadView.Mode.FAIL); setPathNode(binding.modernPathServerNode, binding.modernPathServerIcon, PathNodeState.OFF); setPathThread(binding.modernPathThreadInternet, ModernPathThreadView.Mode.OFF); setPathNode(binding.modernPathInternetNode, binding.modernPathInternetIcon, PathNodeState.OFF); return }
            // Live proxy traffic decides the rest of the path
            if (hasLiveProxyTrafficBad()) { setModernPathServerFail(); return }
            if (hasLiveProxyTrafficGood()) { markModernPathFullyOn(); return }
            showModernPathAwaitingInternet()
            return
        }
        val nowMs = SystemClock.elapsedRealtime()
        // Throttles the legacy checks to one run per 2500 ms on the monotonic clock. Calls at 1000
        // ms and 3000 ms: the second is skipped (2000 < 2500); a call at 3600 ms runs.
        if (nowMs - lastLegacyDiagAt < 2500L) return
        lastLegacyDiagAt = nowMs
        val userNode = binding.modernPathUserNode ?: return
        val serverNode = binding.modernPathServerNode ?: return
        val internetNode = binding.modernPathInternetNode ?: return

        // Interim "connecting" state shown while the checks run: user on, first thread flowing,
        // rest off.
        binding.modernHeaderTitle.text = getString(R.string.vpn_connected)
        binding.modernHeaderTitle.setTextColor(ColorStateList.valueOf(getColor(R.color.modern_header_title)))
        setPathNode(userNode, binding.modernPathUserIcon, PathNodeState.ON)
        setPathThread(binding.modernPathThreadServer, ModernPathThreadView.Mode.FLOWING)
        setPathNode(serverNode, binding.modernPathServerIcon, PathNodeState.OFF)
        setPathThread(binding.modernPathThreadInternet, ModernPathThreadView.Mode.OFF)
        setPathNode(internetNode, binding.modernPathInternetIcon, PathNodeState.OFF)
        val (localOk, _) = withContext(Dispatchers.Default) {
            ModernConnectionDiagnostics.checkLocalNetwork(this@MainActivity)
        }
        // Same re-check as in the modern branch: results from a cancelled job or a disconnected
        // service must not reach the view.
        if (pathMonitorJob?.isActive != true || !DataStore.serviceState.connected) return
        if (!localOk) { binding.modernHeaderTitle.setTextColor(ColorStateList.valueOf(getColor(R.color.material_red_500))); setPathNode(userNode, binding.modernPathUserIcon, PathNodeState.FAIL); setPathThread(binding.modernPathThreadServer, ModernPathThreadView.Mode.FAIL); setPathNode(serverNode, binding.modernPathServerIcon, PathNodeState.OFF); setPathThread(binding.modernPathThreadInternet, ModernPathThreadView.Mode.OFF); setPathNode(internetNode, binding.modernPathInternetIcon, PathNodeState.OFF); return }
        // DNS block
        val (dnsOk, _) = ModernConnectionDiagnostics.checkDns(this)
        // Re-checked after every suspending check, not just once, because any of them can outlast
        // the job.
        if (pathMonitorJob?.isActive != true || !DataStore.serviceState.connected) return
        if (!dnsOk) { binding.modernHeaderTitle.setTextColor(ColorStateList.valueOf(getColor(R.color.material_red_500))); setPathNode(userNode, binding.modernPathUserIcon, PathNodeState.ON); setPathThread(binding.modernPathThreadServer, ModernPathThreadView.Mode.OFF); setPathNode(serverNode, binding.modernPathServerIcon, PathNodeState.OFF); setPathThread(binding.modernPathThreadInternet, ModernPathThreadView.Mode.FAIL); setPathNode(internetNode, binding.modernPathInternetIcon, PathNodeState.FAIL); return }
        // Server reachability block
        val (serverOk, _) = ModernConnectionDiagnostics.checkServerReachability(this, DataStore.serviceState.connected, { host, port -> pingHost(host, port) })
        // Re-checked once more before the final state is painted.
        if (pathMonitorJob?.isActive != true || !DataStore.serviceState.connected) return
        if (!serverOk) { binding.modernHeaderTitle.setTextColor(ColorStateList.valueOf(getColor(R.color.material_red_500))); setPathNode(userNode, binding.modernPathUserIcon, PathNodeState.ON); setPathThread(binding.modernPathThreadServer, ModernPathThreadView.Mode.FAIL); setPathNode(serverNode, binding.modernPathServerIcon, PathNodeState.FAIL); setPathThread(binding.modernPathThreadInternet, ModernPathThreadView.Mode.OFF); setPathNode(internetNode, binding.modernPathInternetIcon, PathNodeState.OFF); return }
        binding.modernHeaderTitle.text = getString(R.string.modern_safe_title)
        binding.modernHeaderTitle.setTextColor(ColorStateList.valueOf(getColor(R.color.modern_header_title_connected)))
        setPathNode(userNode, binding.modernPathUserIcon, PathNodeState.ON)
        setPathThread(binding.modernPathThreadServer, ModernPathThreadView.Mode.ON)
        setPathNode(serverNode, binding.modernPathServerIcon, PathNodeState.ON)
        setPathThread(binding.modernPathThreadInternet, ModernPathThreadView.Mode.ON)
        setPathNode(internetNode, binding.modernPathInternetIcon, PathNodeState.ON)
    }

    private suspend fun pingHost(host: String, port: Int): Int? {
        return withContext(Dispatchers.IO) {
            try {
                // Three sequential connects, each with a 3 s timeout, so a dead host can take up
                // to about 9 s. Any exception aborts all three and yields null.
                val samples = (1..3).mapNotNull {
                    val nanos = measureNanoTime {
                        Socket().use { socket ->
                            socket.connect(InetSocketAddress(host, port), 3_000)
                        }
                    }
                    // A zero reading is dropped; sub-millisecond connects still round down to 0
                    // ms.
                    nanos.takeIf { it > 0L }?.nanoseconds?.inWholeMilliseconds?.toInt()
                }

                // Lowest sample wins, e.g. 42, 38 and 51 ms give 38.
                samples.minOrNull()
            } catch (e: Exception) {
                null
            }
        }
    }

    private fun promptAppUpdateDialog(result: AppUpdateChecker.Result) {
        // With updates disabled, no dialog is shown and the flag is left untouched.
        if (DataStore.disableUpdates) return
        if (appUpdateDialogShowing) return
        // Set before the dialog opens; each of the two callbacks clears it, so a later result can
        // prompt again.
        appUpdateDialogShowing = true
        AppUpdateDialogs.show(
            this@MainActivity,
            result,
            { resetAppUpdatePrompt(this@MainActivity) },
            { appUpdateDialogShowing = false },
        )
    }

    companion object {
        private fun revealModernSettingsOverlay(panel: FrameLayout, main: MainActivity) {
            // An overlay that is not visible is neither animated nor blurred.
            if (panel.visibility != View.VISIBLE) return
            panel.animate().translationY(0f).alpha(1f).setDuration(320L).setInterpolator(DecelerateInterpolator()).start()
            main.attachGlassBlurTo(panel)
        }

        private fun popModernSettingsOverlayStep(main: MainActivity) {
            main.dismissModernSettingsOverlaySync()
            // Cleared only after the synchronous dismiss, so the closing flag stays set while it
            // runs.
            main.modernSettingsOverlayIsClosing = false
        }

        private fun resetAppUpdatePrompt(main: MainActivity) {
            main.appUpdateDialogShowing = false
            // Pending info is cleared before the refresh, so the promo UI no longer finds that
            // update pending.
            main.pendingUpdateInfo = null
            main.refreshUpdatePromoUi()
        }
    }
}
