/*
 * Builds the hotspot interface summary from the sheet's context; the fragment must be attached.
 */
package io.nekohasekai.sagernet.ui.settings

import io.nekohasekai.sagernet.bg.ModemVpnHotspotForwarder

internal fun SettingsConnectionBottomSheet.hotspotSummary(): String =
    ModemVpnHotspotForwarder.hotspotInterfaceSummary(requireContext())
