/*
 * Runs connection diagnostics: it resolves the host taken from the configured test URL, inspects
 * the active network's capabilities and transports, and tests server reachability, either through
 * a running tunnel or against the selected profile. Each check returns a Pair whose first value
 * tells whether it succeeded and whose second holds a display message, taken from string resources
 * or from an exception. The object keeps no mutable state, and the checks read DataStore and the
 * profile database on each call, so they can run in any order. The suspending checks move
 * themselves onto the IO dispatcher.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.proto.UrlTest
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.getReadableMessage
import java.net.InetAddress
import java.net.URI
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Connection diagnostics for the Modern dashboard.
 */
object ModernConnectionDiagnostics {

    const val MARK_IDLE = "· · ·"

    /**
     * 1. DNS resolution: resolve the hostname derived from the user's
     *    connectionTestURL.
     */
    suspend fun checkDns(context: Context, timeoutMs: Long = 2_500): Pair<Boolean, String> {
        return withContext(Dispatchers.IO) {
            val host = dnsProbeHost()
            try {
                // The blocking lookup runs in a separate async job, so withTimeout can cancel the
                // coroutine that waits on it.
                val lookup = CoroutineScope(Dispatchers.IO).async { InetAddress.getAllByName(host) }
                withTimeout(timeoutMs) { lookup.await() }
                // On success the message is only the host that resolved, for example Pair(true,
                // "example.com").
                Pair(true, host)
            } catch (e: UnknownHostException) {
                Pair(false, context.getString(R.string.modern_diag_dns_fail, host))
            } catch (e: TimeoutCancellationException) {
                Pair(false, context.getString(R.string.modern_diag_dns_timeout, host))
            } catch (e: Exception) {
                Pair(false, e.getReadableMessage())
            }
        }
    }

    /**
     * 2. Local network: inspect the active network's transport and capabilities.
     */
    fun checkLocalNetwork(context: Context): Pair<Boolean, String> {
        // Every failure path returns false with a resource message instead of throwing, and a
        // missing service and a missing active network share one message.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return Pair(false, context.getString(R.string.modern_diag_no_network))
        val network = cm.activeNetwork
            ?: return Pair(false, context.getString(R.string.modern_diag_no_network))
        val caps = cm.getNetworkCapabilities(network)
            ?: return Pair(false, context.getString(R.string.modern_diag_no_network_caps))
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return Pair(false, context.getString(R.string.modern_diag_no_internet_cap))
        }
        // Several transports can be present at once, so Wi-Fi plus cellular yields the two labels
        // joined by " + ". A network with none of the three listed transports gets the "other"
        // label.
        val transports = ArrayList<String>(3)
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            transports.add(context.getString(R.string.modern_transport_wifi))
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            transports.add(context.getString(R.string.modern_transport_cellular))
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            transports.add(context.getString(R.string.modern_transport_ethernet))
        }
        if (transports.isEmpty()) {
            transports.add(context.getString(R.string.modern_transport_other))
        }
        return Pair(true, transports.joinToString(" + "))
    }

    /**
     * 3. Server reachability:
     *    - When VPN is connected: routes the connectionTestURL through the
     *      running tunnel.
     *    - When VPN is idle: runs a URL test on the selected profile.
     *
     * @param urlTestThroughVpn a suspend fun that routes a test URL through the VPN
     *   tunnel and returns the latency in ms, or a negative value on error.
     */
    suspend fun checkServerReachability(
        context: Context,
        vpnConnected: Boolean,
        urlTestThroughVpn: suspend () -> Int,
        timeoutMs: Long = 15_000,
    ): Pair<Boolean, String> {
        return withContext(Dispatchers.IO) {
            if (!vpnConnected) {
                val profileId = DataStore.selectedProxy
                // When the tunnel is idle, the selected profile id must be positive and must exist
                // in the database, and either failure returns the same no-profile message.
                if (profileId <= 0L) {
                    return@withContext Pair(false, context.getString(R.string.modern_diag_no_profile))
                }
                val proxy = SagerDatabase.proxyDao
                    .getById(profileId)
                    ?: return@withContext Pair(false, context.getString(R.string.modern_diag_no_profile))
                try {
                    withTimeout(timeoutMs) {
                        // The result of doTest is discarded. Success means only that it returned
                        // within the timeout without throwing, and the message is then empty.
                        UrlTest().doTest(proxy)
                    }
                    Pair(true, "")
                } catch (e: TimeoutCancellationException) {
                    Pair(false, context.getString(R.string.connection_test_error, e.getReadableMessage()))
                } catch (e: Exception) {
                    Pair(false, e.getReadableMessage())
                }
            } else {
                try {
                    val latency = withTimeout(timeoutMs) { urlTestThroughVpn() }
                    // A negative latency counts as a failure, and the number itself is put into
                    // the error string, so -1 appears as "-1".
                    if (latency < 0) {
                        Pair(false, context.getString(R.string.connection_test_error, latency.toString()))
                    } else {
                        Pair(true, "")
                    }
                } catch (e: TimeoutCancellationException) {
                    Pair(false, context.getString(R.string.connection_test_error, e.getReadableMessage()))
                } catch (e: Exception) {
                    Pair(false, e.getReadableMessage())
                }
            }
        }
    }

    /** Extract the hostname from the user's connectionTestURL for DNS probing. */
    fun dnsProbeHost(): String {
        val url = DataStore.connectionTestURL
        return try {
            // URI.host is null for text without an authority, such as a hostname with no scheme.
            // That case, a blank host and a parse exception all fall back to the fixed probe host.
            val host = URI(url).host
            if (host.isNullOrBlank()) "one.one.one.one" else host
        } catch (e: Exception) {
            "one.one.one.one"
        }
    }

    /**
     * Check if the active network is VALIDATED (i.e. can reach the internet
     * at all).
     */
    fun isNetworkValidated(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        // Both capabilities are required, so a network that offers internet but has not passed
        // validation returns false. A missing service, network or capabilities also gives false.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

}
