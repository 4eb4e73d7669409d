package io.nekohasekai.sagernet.ui.settings

import android.content.Context
import io.nekohasekai.sagernet.bg.ModemVpnHotspotForwarder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What the connection sheet shows of the root hotspot bridge; the lookups run as root, off the main thread. */
object ModemRootHotspot {

    /** The hotspot interface the bridge forwards through, or null while no bridge is applied. */
    suspend fun detectBridgeInterface(context: Context): String? = withContext(Dispatchers.IO) {
        if (!ModemVpnHotspotForwarder.isBridgeApplied()) return@withContext null
        ModemVpnHotspotForwarder.hotspotLinks(context).joinToString(", ") { it.iface }.ifEmpty { null }
    }

    /** The hotspot subnets, or Android's default hotspot subnet when none is found. */
    suspend fun bridgeSubnetPrefix(context: Context): String = withContext(Dispatchers.IO) {
        ModemVpnHotspotForwarder.hotspotLinks(context).joinToString(", ") { it.hostSubnet }
            .ifEmpty { "192.168.43.0/24" }
    }
}
