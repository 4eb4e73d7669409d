/*
 * Chooses which non-VPN network should carry upstream traffic. findActive keeps each network that
 * has internet capability and is not a VPN, and describes it as an UpstreamCandidate. It scores
 * each candidate with priority and returns the network with the highest score. isVpn checks a
 * single network's transport.
 */
package io.nekohasekai.sagernet.fmt.olcrtc

import android.net.Network
import android.net.NetworkCapabilities
import io.nekohasekai.sagernet.SagerNet

object OlcRtcUpstream {

    /**
     * The plain values that priority scores for one network.
     */
    data class UpstreamCandidate(
        val isActive: Boolean,
        val isValidated: Boolean,
        val transport: UpstreamTransport,
    )

    enum class UpstreamTransport {
        Wifi,
        Cellular,
        Other,
    }

    /**
     * A VPN network is never a candidate, even when it reports internet capability.
     */
    private fun isUsableUpstream(capabilities: NetworkCapabilities): Boolean {
        return !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun isValidatedUpstream(capabilities: NetworkCapabilities): Boolean {
        return isUsableUpstream(capabilities) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Active is worth 100 and a non-active network scores at most 70, so the active network always
     * wins. For example, validated Wi-Fi scores 70, active unvalidated cellular scores 110, and
     * active validated Wi-Fi scores 170.
     */
    private fun UpstreamCandidate.priority(): Int {
        var score = 0
        if (isActive) score += 100
        if (isValidated) score += 50
        score += when (transport) {
            UpstreamTransport.Wifi -> 20
            UpstreamTransport.Cellular -> 10
            UpstreamTransport.Other -> 0
        }
        return score
    }

    /**
     * Wi-Fi is checked first, so a network with both transports counts as Wi-Fi.
     */
    private fun NetworkCapabilities.upstreamTransport(): UpstreamTransport = when {
        hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> UpstreamTransport.Wifi
        hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> UpstreamTransport.Cellular
        else -> UpstreamTransport.Other
    }

    /**
     * On a tie, maxByOrNull keeps the first index in allNetworks order; an empty list gives null.
     */
    private fun selectIndex(candidates: List<UpstreamCandidate>): Int? =
        candidates
            .indices
            .maxByOrNull { candidates[it].priority() }

    fun findActive(): Network? {
        val connectivity = SagerNet.connectivity
        val active = connectivity.activeNetwork
        // Networks whose capabilities lookup returns null are dropped.
        val candidates = connectivity.allNetworks.mapNotNull { network ->
            val capabilities = connectivity.getNetworkCapabilities(network) ?: return@mapNotNull null
            if (!isUsableUpstream(capabilities)) return@mapNotNull null
            Pair(
                network,
                UpstreamCandidate(
                    isActive = network == active,
                    isValidated = isValidatedUpstream(capabilities),
                    transport = capabilities.upstreamTransport(),
                ),
            )
        }

        // Null means no usable network exists.
        val selected = selectIndex(candidates.map { it.second }) ?: return null
        return candidates[selected].first
    }

    fun isVpn(network: Network): Boolean {
        // A network with no capabilities is reported as not a VPN.
        val capabilities = SagerNet.connectivity.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }
}
