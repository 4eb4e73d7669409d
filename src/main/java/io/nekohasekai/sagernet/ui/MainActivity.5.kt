package io.nekohasekai.sagernet.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.os.SystemClock
import androidx.activity.result.contract.ActivityResultContracts
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.SagerConnection
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.preference.OnPreferenceDataStoreChangeListener
import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.group.GroupUpdater
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.update.AppUpdateChecker
import io.nekohasekai.sagernet.update.AppUpdateNotifier
import io.nekohasekai.sagernet.utils.Theme
import io.nekohasekai.sagernet.widget.ModernPathThreadView
import java.net.Inet4Address
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Locale

class MainActivity : ThemedActivity(), SagerConnection.Callback, OnPreferenceDataStoreChangeListener {

    companion object {
        /**
         * Volatile so other threads see the latest instance.
         */
        @Volatile
        var instance: MainActivity? = null
            private set
    }

    enum class PathNodeState { OFF, ON, FAIL }

    private var lastBadProxyRxAt: Long = 0L
    private var lastLiveProxyRxAt: Long = 0L
    private var pendingUpdateInfo: UpdateInfo? = null

    private val connect = registerForActivityResult(VpnRequestActivity.StartService()) {
        // The result is true when permission was refused.
        if (it) snackbar(getString(R.string.vpn_permission_denied)).show()
    }

    private val modernAddImportFile = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) processModernAddMenuImportUri(uri)
    }

    suspend fun finishImportProfile(bean: AbstractBean) {
        val targetId = DataStore.selectedGroupForImport()
        ProfileManager.createProfile(targetId, bean)
        onMainDispatcher { displayFragmentWithId(R.id.nav_configuration) }
    }

    suspend fun finishImportSubscription(subscription: ProxyGroup) {
        GroupManager.createGroup(subscription)
        GroupUpdater.startUpdate(subscription, true)
    }

    private fun formatConnectionDuration(elapsedMs: Long): String {
        val totalSeconds = (elapsedMs / 1000).toInt()
        val h = totalSeconds / 3600
        val m = (totalSeconds % 3600) / 60
        val s = totalSeconds % 60
        // Example: 3,725,000 ms gives 3725 s, shown as "01:02:05". Hours are not wrapped, so 100 h
        // or more prints three or more digits.
        return String.format("%02d:%02d:%02d", h, m, s)
    }

    private fun handleOpenSettingsIntent(intent: Intent?) {
        if (intent?.getBooleanExtra("open_settings", false) == true) {
            // The extra is removed so a later check of the same intent does not open settings
            // again.
            intent.removeExtra("open_settings")
            displayFragmentWithId(R.id.nav_settings)
        }
    }

    private fun handleShowWelcomeIntent(intent: Intent?) {
        if (intent?.getBooleanExtra("show_welcome", false) == true) {
            // Removed so the welcome screen is shown only once per intent.
            intent.removeExtra("show_welcome")
            showWelcomeFromSettings()
        }
    }

    // True once at least 3 s have passed since the recorded timestamp.
    private fun hasLiveProxyTrafficGood(): Boolean {
        val last = lastLiveProxyRxAt
        // Zero means no timestamp was recorded yet, so this reports false rather than treating
        // boot time as the mark.
        if (last == 0L) return false
        return SystemClock.elapsedRealtime() - last >= 3000L
    }

    // True once at least 3 s have passed since the recorded timestamp.
    private fun hasLiveProxyTrafficBad(): Boolean {
        val last = lastBadProxyRxAt
        if (last == 0L) return false
        return SystemClock.elapsedRealtime() - last >= 3000L
    }

    /**
     * Only the good-traffic timestamp counts here; lastBadProxyRxAt has no effect.
     */
    private fun hasLiveProxyRx(): Boolean = hasLiveProxyTrafficGood()

    private fun markModernPathFullyOn() {
        if (!Theme.isModernHomeStyle() || DataStore.useLegacyConnectionCheck) return
        if (!DataStore.serviceState.connected) return

        binding.modernHeaderTitle.text = getString(R.string.modern_safe_title)
        binding.modernHeaderTitle.setTextColor(
            ColorStateList.valueOf(getColor(R.color.modern_header_title_connected))
        )

        // Without the path views the header is still updated, but the path is left as it was.
        val userNode = binding.modernPathUserNode ?: return
        setPathNode(userNode, binding.modernPathUserIcon, PathNodeState.ON)
        setPathThread(binding.modernPathThreadServer, ModernPathThreadView.Mode.ON)
        setPathNode(binding.modernPathServerNode, binding.modernPathServerIcon, PathNodeState.ON)
        setPathThread(binding.modernPathThreadInternet, ModernPathThreadView.Mode.OFF)
        setPathNode(binding.modernPathInternetNode, binding.modernPathInternetIcon, PathNodeState.OFF)
    }

    private fun markModernServerPingOk() {
        val userNode = binding.modernPathUserNode ?: return
        setPathNode(userNode, binding.modernPathUserIcon, PathNodeState.ON)
        setPathThread(binding.modernPathThreadServer, ModernPathThreadView.Mode.ON)
        setPathNode(binding.modernPathServerNode, binding.modernPathServerIcon, PathNodeState.ON)
        // The internet link animates as flowing while its node stays off.
        setPathThread(binding.modernPathThreadInternet, ModernPathThreadView.Mode.FLOWING)
        setPathNode(binding.modernPathInternetNode, binding.modernPathInternetIcon, PathNodeState.OFF)
        binding.modernHeaderTitle.text = getString(R.string.vpn_connected)
        binding.modernHeaderTitle.setTextColor(
            ColorStateList.valueOf(getColor(R.color.modern_header_title))
        )
    }

    private fun maybeShowUpdateDialogFromIntent(intent: Intent?) {
        if (intent?.getBooleanExtra("show_app_update", false) != true) return

        // A stored pending update takes priority over the in-memory one; with neither, nothing is
        // shown.
        val updated = AppUpdateChecker.loadPendingUpdate()
            ?: pendingUpdateInfo?.let(::toCheckerResult)
            ?: return

        applyPendingAppUpdate(updated)
        AppUpdateNotifier.syncOngoing(updated)
        promptAppUpdateDialog(updated)
    }

    suspend fun maybeRefreshModernServerCardFor(profileId: Long) {
        if (!Theme.isModernHomeStyle()) return
        // Only the currently selected profile refreshes the card.
        if (profileId != DataStore.selectedProxy) return
        onMainDispatcher { refreshModernServerCard() }
    }

    private fun guessLocalIpForHotspot(): String? {
        return try {
            var best: String? = null
            for (iface in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                val addrs = Collections.list(iface.inetAddresses)
                    .filterIsInstance<Inet4Address>()
                    .filter { !it.isLoopbackAddress }
                for (a in addrs) {
                    val ip = a.hostAddress
                    // The first address with one of these prefixes wins at once; otherwise the
                    // first non-loopback IPv4 address seen is kept as a fallback.
                    if (ip.startsWith("192.") || ip.startsWith("10.") || ip.startsWith("172.")) return ip
                    if (best == null) best = ip
                }
            }
            best
        } catch (_: Exception) { null }
    }

    fun formatModernSubscriptionLastUpdated(updatedAt: Int): String {
        // Zero or negative means never updated and shows as an empty string.
        if (updatedAt <= 0) return ""
        val cal = Calendar.getInstance()
        // The value is in seconds; multiplying by a Long keeps large values from overflowing Int.
        cal.timeInMillis = updatedAt * 1000L
        return SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(cal.time)
    }

}
