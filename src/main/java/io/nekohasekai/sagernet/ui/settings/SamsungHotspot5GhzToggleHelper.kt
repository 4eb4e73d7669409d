/*
 * Runs the root check and the Samsung 5 GHz hotspot enable or disable calls for a fragment, doing
 * the blocking calls on Dispatchers.IO and showing the toasts back in the fragment's view
 * lifecycle scope. applyNow only re-runs enable and reports the outcome. tryEnable also saves the
 * flag and registers the AP state receiver, but only after both the root probe and enable succeed.
 * disable clears both before it launches the IO call. Each launch is tied to viewLifecycleOwner,
 * so these methods need a fragment whose view exists.
 */
package io.nekohasekai.sagernet.ui.settings

import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.utils.RootShell
import io.nekohasekai.sagernet.utils.SamsungHotspot5Ghz
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shared root-probe + enable/disable flow for Samsung hotspot 5 GHz.
 */
object SamsungHotspot5GhzToggleHelper {

    fun applyNow(fragment: Fragment) {
        val ctx = fragment.requireContext()
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            val hasRoot = withContext(Dispatchers.IO) { RootShell.probeRootAccess() }
            if (!hasRoot) {
                Toast.makeText(ctx, R.string.modem_root_not_found, Toast.LENGTH_SHORT).show()
                return@launch
            }
            // Unlike tryEnable, this leaves DataStore and the receiver alone; result.success only
            // chooses which toast to show.
            val result = withContext(Dispatchers.IO) { SamsungHotspot5Ghz.enable() }
            val msg = if (result.success) {
                R.string.modem_samsung_hotspot_5ghz_applied
            } else {
                R.string.modem_samsung_hotspot_5ghz_failed
            }
            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
        }
    }

    fun disable(fragment: Fragment) {
        // The flag and receiver are cleared on the calling thread before the IO job starts, so
        // they stay off even if the job is cancelled with the view.
        DataStore.modemSamsungHotspot5Ghz = false
        SamsungHotspot5Ghz.unregisterApStateReceiver(fragment.requireContext())
        fragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            SamsungHotspot5Ghz.disable()
        }
    }

    /**
     * Enables the feature after probing root; on failure leaves DataStore/receiver unchanged
     * and calls [onUiRevert] so callers can restore a toggle or button state.
     */
    fun tryEnable(
        fragment: Fragment,
        onUiRevert: () -> Unit,
        onEnabled: (() -> Unit)? = null,
    ) {
        val ctx = fragment.requireContext()
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            val hasRoot = withContext(Dispatchers.IO) { RootShell.probeRootAccess() }
            if (!hasRoot) {
                Toast.makeText(ctx, R.string.modem_root_not_found, Toast.LENGTH_SHORT).show()
                onUiRevert()
                return@launch
            }
            val result = withContext(Dispatchers.IO) { SamsungHotspot5Ghz.enable() }
            if (!result.success) {
                Toast.makeText(ctx, R.string.modem_samsung_hotspot_5ghz_failed, Toast.LENGTH_LONG).show()
                onUiRevert()
                return@launch
            }
            // This runs only after enable succeeded, so either failure path leaves the stored flag
            // and the receiver as they were.
            DataStore.modemSamsungHotspot5Ghz = true
            SamsungHotspot5Ghz.registerApStateReceiver(ctx)
            Toast.makeText(ctx, R.string.modem_samsung_hotspot_5ghz_applied, Toast.LENGTH_LONG).show()
            // The optional callback runs last, after the state is saved and the receiver is
            // registered.
            onEnabled?.invoke()
        }
    }
}
