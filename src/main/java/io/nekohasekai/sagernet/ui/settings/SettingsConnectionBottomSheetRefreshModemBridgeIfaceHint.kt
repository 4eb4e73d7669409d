package io.nekohasekai.sagernet.ui.settings

import android.widget.TextView
import io.nekohasekai.sagernet.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows the detected hotspot interfaces in [view], or a placeholder text when none are found.
 * The lookup runs on the IO dispatcher.
 */
internal suspend fun SettingsConnectionBottomSheet.refreshModemBridgeIfaceHint(view: TextView) {
    // The lookup leaves the caller's thread. The text is then set back on the caller's context,
    // which must be the main thread.
    val resolved = withContext(Dispatchers.IO) { hotspotSummary() }
    view.text = if (resolved.isBlank()) {
        getString(R.string.modem_root_bridge_iface_none)
    } else {
        getString(R.string.modem_root_bridge_iface_detected, resolved)
    }
}
