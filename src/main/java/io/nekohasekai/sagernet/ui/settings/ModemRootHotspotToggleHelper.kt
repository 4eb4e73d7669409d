/*
 * Manages the settings toggle for root hotspot forwarding. tryEnable checks modem mode, then
 * probes for root off the main thread inside the fragment's view lifecycle scope. It then stores
 * the forward flag and calls syncBridgeIfNeeded, which either tears the forwarder down or retries
 * applying the bridge. A failure is turned into a string resource from the forwarder's
 * lastFailure.
 */
package io.nekohasekai.sagernet.ui.settings

import android.content.Context
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.ModemHotspotBridgeFailure
import io.nekohasekai.sagernet.bg.ModemVpnHotspotForwarder
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.utils.RootShell

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object ModemRootHotspotToggleHelper {

    /**
     * Returns false without attempting anything when the forwarder says it should not be active,
     * after tearing it down first.
     */
    suspend fun syncBridgeIfNeeded(context: Context): Boolean {
        if (!ModemVpnHotspotForwarder.shouldBeActive()) {
            ModemVpnHotspotForwarder.teardown()
            return false
        }
        ModemVpnHotspotForwarder.registerApStateReceiver(context)
        return applyBridge(context)
    }

    fun syncTeardownIfInactive() {
        if (!ModemVpnHotspotForwarder.shouldBeActive()) {
            ModemVpnHotspotForwarder.teardown()
        }
    }

    fun disable() {
        DataStore.modemRootHotspotForward = false
        DataStore.modemRootHotspotAutoOnVpn = false
        ModemVpnHotspotForwarder.teardown()
    }

    /**
     * Any failure not listed here, including null, falls through to the pending message. The
     * context parameter is not read.
     */
    fun bridgeFailureMessage(context: Context): Int = when (ModemVpnHotspotForwarder.lastFailure) {
        ModemHotspotBridgeFailure.NO_ROOT -> R.string.modem_root_not_found
        ModemHotspotBridgeFailure.NO_VPN_TUN -> R.string.modem_root_bridge_no_vpn
        ModemHotspotBridgeFailure.NO_XRAY_PORT -> R.string.modem_root_bridge_no_xray_port
        ModemHotspotBridgeFailure.NO_HOTSPOT -> R.string.modem_root_bridge_no_hotspot
        else -> R.string.modem_root_bridge_pending
    }

    fun tryEnable(
        fragment: Fragment,
        onUiRevert: () -> Unit,
        onEnabled: (() -> Unit)? = null,
    ) {
        val context = fragment.requireContext()
        if (!DataStore.modemMode) {
            Toast.makeText(context, R.string.modem_root_requires_modem_mode, Toast.LENGTH_SHORT).show()
            onUiRevert()
            return
        }
        // Because the launch is tied to the view lifecycle, destroying the view cancels the root
        // probe and bridge retries at their next suspension point, so no toast follows.
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            val hasRoot = withContext(Dispatchers.IO) { RootShell.probeRootAccess() }
            if (!hasRoot) {
                Toast.makeText(context, R.string.modem_root_not_found, Toast.LENGTH_SHORT).show()
                onUiRevert()
                return@launch
            }
            // The flag is stored before syncing, so a failed bridge still leaves the toggle on.
            // onUiRevert runs only when the mode check or the root check fails.
            DataStore.modemRootHotspotForward = true
            onEnabled?.invoke()
            val applied = syncBridgeIfNeeded(context)
            if (!applied) {
                Toast.makeText(context, bridgeFailureMessage(context), Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(context, R.string.modem_root_bridge_applied, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Retries applying the bridge up to 8 times, 2.5 s apart, until it succeeds.
    private suspend fun applyBridge(context: Context): Boolean {
        // In the worst case, 8 failed tryApply calls each wait 2500 ms, including after the last
        // one. That adds up to about 20 s before false is returned.
        if (!ModemVpnHotspotForwarder.shouldBeActive()) return false
        ModemVpnHotspotForwarder.registerApStateReceiver(context)
        return withContext(Dispatchers.IO) {
            repeat(8) {
                if (ModemVpnHotspotForwarder.tryApply(context, true)) {
                    return@withContext true
                }
                delay(2500)
            }
            false
        }
    }
}
