/*
 * Measures a proxy profile's latency for connection tests. doTest runs probes one at a time
 * through a shared mutex and caps each at a ten-second budget. It either checks a type-23 profile
 * directly after refreshing its key, or tries a list of URL test targets until one succeeds.
 * tcpProbe instead times a raw TCP connect to the server endpoint, after resolving an
 * auto-balancer profile to a real member and, for a ConfigBean, reading host and port from its
 * JSON config.
 */
package io.nekohasekai.sagernet.bg.proto

import android.os.SystemClock
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.fmt.olcrtc.OlcRtcChecker
import io.nekohasekai.sagernet.fmt.olcrtc.OlcRtcSubscriptionSync
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.isIpAddress
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.plugin.PluginManager
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import moe.matsuri.nb4a.proxy.config.ConfigBean

object ProfilePing {

    /**
     * Shared by doTest's outer timeout and by urlPing's own deadline, so both measure against the
     * same ten seconds.
     */
    const val PING_BUDGET_MS = 10_000L
    /**
     * urlPing starts no further URL attempt once less than this remains.
     */
    private const val MIN_ATTEMPT_MS = 1_500L
    /**
     * Used as both the connect timeout and the read timeout of the TCP probe socket.
     */
    private const val TIMEOUT_MS = 5_000

    private const val CLOUDFLARE_204_URL = "https://cp.cloudflare.com/generate_204"
    private const val CLOUDFLARE_TRACE_URL = "https://www.cloudflare.com/cdn-cgi/trace"
    private const val CLOUDFLARE_IP_TRACE_URL = "https://1.1.1.1/cdn-cgi/trace"
    private const val CLOUDFLARE_IP2_TRACE_URL = "https://1.0.0.1/cdn-cgi/trace"

    fun modes(): List<String> = listOf("tcp_url", "url", "tcp", "icmp", "auto")

    /**
     * Mode ids from modes() map to their labels, and any unknown id falls back to the URL label.
     */
    fun displayName(mode: String): Int = when (mode) {
        "tcp" -> R.string.connection_ping_mode_tcp
        "auto" -> R.string.connection_ping_mode_auto
        "tcp_url" -> R.string.connection_ping_mode_tcp_url
        "icmp" -> R.string.connection_ping_mode_icmp
        else -> R.string.connection_ping_mode_url
    }

    /**
     * Only connect() is timed; bind happens before the start mark, so local binding is not
     * counted. Any failure is rethrown as IllegalStateException with a friendlier message, and the
     * socket is closed in every case.
     */
    private fun tcpPing(ent: ProxyEntity): Int {
        val target = resolveTargetProfile(ent, tcpPreferred = true, icmpPreferred = false)
        val bean = target.requireBean()
        // A ConfigBean passes even when it cannot TCP-ping, because its endpoint comes from its
        // JSON config instead.
        if (!bean.canTCPing() && bean !is ConfigBean) {
            error(app.getString(R.string.connection_test_tcp_ping_unavailable))
        }

        val endpoint = resolveTcpEndpoint(target)
        val serverAddr = resolveServerAddress(endpoint.first)
        val network = SagerNet.underlyingNetwork
        // When an underlying network is set, the socket comes from its factory; otherwise a plain
        // Socket is used.
        val socket = network?.socketFactory?.createSocket() ?: Socket()
        var start = 0L
        var end = 0L
        try {
            socket.soTimeout = TIMEOUT_MS
            socket.bind(InetSocketAddress(0))
            start = SystemClock.elapsedRealtime()
            socket.connect(InetSocketAddress(serverAddr, endpoint.second), TIMEOUT_MS)
            end = SystemClock.elapsedRealtime()
        } catch (e: Exception) {
            throw IllegalStateException(friendlyTcpError(e), e)
        } finally {
            socket.close()
        }
        return (end - start).toInt()
    }

    /**
     * Only messages containing "failed:" are examined further: refused and unreachable get their
     * own text, and other failures keep the raw message. Anything else is reported as a timeout.
     */
    private fun friendlyTcpError(e: Exception): String {
        val msg = e.readableMessage
        return when {
            msg.contains("failed:") -> when {
                msg.contains("ECONNREFUSED") -> app.getString(R.string.connection_test_refused)
                msg.contains("ENETUNREACH") -> app.getString(R.string.connection_test_unreachable)
                else -> msg
            }
            else -> app.getString(R.string.connection_test_timeout)
        }
    }

    /**
     * The user's URL is tried first, then the fallbacks; entries are trimmed, blanks dropped and
     * duplicates removed. Example: with 9,000 ms left, timeout = min(4000, 8500) = 4000; with
     * 2,000 ms left, it is 1,500. Because attempts stop below 1,500 ms, a timeout is never under
     * 1,000 ms.
     */
    private suspend fun urlPing(ent: ProxyEntity): Int {
        val deadline = SystemClock.elapsedRealtime() + PING_BUDGET_MS
        val urls = listOf(
            DataStore.connectionTestURL,
            "https://www.gstatic.com/generate_204",
            CLOUDFLARE_TRACE_URL,
            CLOUDFLARE_204_URL,
            CLOUDFLARE_IP_TRACE_URL,
            CLOUDFLARE_IP2_TRACE_URL,
        ).map { it.trim() }.filter { it.isNotBlank() }.distinct()

        var lastErr: Exception? = null
        for (url in urls) {
            // Checks for cancellation between attempts, since a failed attempt is otherwise caught
            // and the loop would go on.
            coroutineContext.ensureActive()
            val remaining = deadline - SystemClock.elapsedRealtime()
            if (remaining < MIN_ATTEMPT_MS) break
            try {
                val timeoutMs = minOf(4_000L, remaining - 500L).toInt()
                return UrlTest(url, timeoutMs).doTest(ent)
            } catch (e: CancellationException) {
                throw e
            } catch (e: PluginManager.PluginNotFoundException) {
                throw e
            } catch (e: Exception) {
                lastErr = e
                // For profile type 24, an error starting with "TRSL" stops further attempts
                val trsl = ent.type == 24 &&
                    (e.message.orEmpty()).startsWith("TRSL")
                if (trsl) break
            }
        }
        // The timeout message is used only when no attempt ran.
        throw lastErr ?: IllegalStateException(app.getString(R.string.connection_test_timeout))
    }

    /**
     * Waiting for probeLock is not counted, because the timeout starts inside the lock. A null
     * from the timeout and a negative result both become timeout errors, and 0 is raised to 1, so
     * a returned value is always at least 1.
     */
    suspend fun doTest(ent: ProxyEntity): Int = withContext(Dispatchers.IO) {
        probeLock.withLock {
            val result = withTimeoutOrNull(PING_BUDGET_MS) {
                when (ent.type) {
                    // Profile type 23 is checked directly after refreshing its key
                    23 -> {
                        val bean = OlcRtcSubscriptionSync.refreshKey(ent)
                        OlcRtcChecker.checkOrThrow(bean).toInt()
                    }
                    else -> urlPing(ent)
                }
            } ?: error(app.getString(R.string.connection_test_timeout))
            if (result < 0) error(app.getString(R.string.connection_test_timeout))
            result.coerceAtLeast(1)
        }
    }

    /**
     * Unlike doTest, this takes no lock and has no overall budget; DNS lookup and the 5-second
     * connect timeout bound its time.
     */
    suspend fun tcpProbe(ent: ProxyEntity): Int = withContext(Dispatchers.IO) {
        tcpPing(ent)
    }

    /**
     * Both of these delegate to doTest, so they run the same type-23 or URL check.
     */
    suspend fun doIcmpTest(ent: ProxyEntity): Int = doTest(ent)
    suspend fun doTcpTest(ent: ProxyEntity): Int = doTest(ent)

    /**
     * An IP literal is returned unchanged. A hostname is resolved through the underlying network
     * when set, else through the system resolver. An unknown host and an empty result both end in
     * the domain-not-found error, and the first address is used.
     */
    private fun resolveServerAddress(server: String): String {
        if (server.isIpAddress()) return server
        val addrs = try {
            SagerNet.underlyingNetwork?.getAllByName(server) ?: InetAddress.getAllByName(server)
        } catch (e: UnknownHostException) {
            emptyArray<InetAddress>()
        }
        return addrs.firstOrNull()?.hostAddress
            ?: error(app.getString(R.string.connection_test_domain_not_found))
    }

    private fun resolveTcpEndpoint(ent: ProxyEntity): Pair<String, Int> {
        val bean = ent.requireBean()
        if (bean is ConfigBean) {
            return parseConfigTcpEndpoint(bean.config)
                ?: error(app.getString(R.string.connection_test_tcp_ping_unavailable))
        }
        // A bean with no port defaults to 1080.
        return bean.serverAddress to (bean.serverPort ?: 1080)
    }

    /**
     * Non-balancers are returned as is. For a balancer, the pool is either every group of type 1
     * or with a subscription (excluding ungrouped), or just the balancer's own group. Nested
     * balancers, loopback SOCKS profiles and select pointers are dropped from it.
     */
    private fun resolveTargetProfile(
        ent: ProxyEntity,
        tcpPreferred: Boolean,
        icmpPreferred: Boolean,
    ): ProxyEntity {
        if (!ent.isAutoBalancer()) return ent

        val realProxies = if (DataStore.subscriptionUnifiedAutoSelect) {
            SagerDatabase.groupDao.allGroups()
                .filter { (it.type == 1 || it.subscription != null) && !it.ungrouped }
                .flatMap { SagerDatabase.proxyDao.getByGroup(it.id) }
        } else {
            SagerDatabase.proxyDao.getByGroup(ent.groupId)
        }.filter {
            !it.isAutoBalancer() && !it.isLoopbackSocksProfile() && !it.isSelectServerPointer()
        }

        if (realProxies.isEmpty()) return ent

        val preferred = realProxies.filter {
            val canPing = when {
                tcpPreferred -> it.requireBean().canTCPing()
                icmpPreferred -> it.requireBean().canICMPing()
                else -> true
            }
            canPing
        }.ifEmpty { realProxies }

        // Example: pings 0, 120 and 80 pick the 80 ms member; if every ping is 0, the lowest
        // userOrder wins.
        return preferred
            .filter { it.ping > 0 }
            .minByOrNull { it.ping }
            ?: preferred.minByOrNull { it.userOrder }
            ?: preferred.first()
    }

    /**
     * Search order: the top level, then settings fields, then the first element of
     * settings.servers, vnext or peers. After that it scans outbounds in order, skipping freedom,
     * dns, block and blackhole. Outbound settings check vnext before servers. The first match
     * wins, and invalid or non-object JSON gives null.
     */
    private fun parseConfigTcpEndpoint(config: String?): Pair<String, Int>? {
        if (config.isNullOrBlank()) return null
        val json = runCatching { JsonParser.parseString(config).asJsonObject }.getOrNull() ?: return null

        endpointFromObject(json)?.let { return it }

        (json.get("settings") as? JsonObject)?.let { settings ->
            endpointFromObject(settings)?.let { return it }
            endpointFromArrayObject(settings, "servers")?.let { return it }
            endpointFromArrayObject(settings, "vnext")?.let { return it }
            endpointFromArrayObject(settings, "peers")?.let { return it }
        }

        val outbounds = json.get("outbounds") as? JsonArray ?: return null
        for (element in outbounds) {
            val outbound = element as? JsonObject ?: continue
            val protocol = (outbound.get("protocol") as? JsonPrimitive)?.asString?.lowercase().orEmpty()
            if (protocol in setOf("freedom", "dns", "block", "blackhole")) continue

            endpointFromObject(outbound)?.let { return it }
            (outbound.get("settings") as? JsonObject)?.let { settings ->
                endpointFromObject(settings)?.let { return it }
                endpointFromArrayObject(settings, "vnext")?.let { return it }
                endpointFromArrayObject(settings, "servers")?.let { return it }
                endpointFromArrayObject(settings, "peers")?.let { return it }
            }
        }
        return null
    }

    private fun endpointFromArrayObject(json: JsonObject, key: String): Pair<String, Int>? {
        val array = json.get(key) as? JsonArray ?: return null
        // Only the first array element is used. If it has no host keys, its "endpoint" string,
        // such as "host:443", is parsed instead.
        val first = array.firstOrNull() as? JsonObject ?: return null
        return endpointFromObject(first)
            ?: parseHostPort(jsonPrimitiveAsString(first.get("endpoint")).orEmpty())
    }

    /**
     * The host is the first non-blank of server, address, host and target. The port is server_port
     * or port, else a port embedded in the host. Example: address "example.com:8443" with no port
     * key gives ("example.com", 8443); host "h:1" with port 2 gives ("h", 2). A port outside
     * 1..65535 rejects the object.
     */
    private fun endpointFromObject(json: JsonObject): Pair<String, Int>? {
        val host = listOf("server", "address", "host", "target")
            .asSequence()
            .mapNotNull { key -> jsonPrimitiveAsString(json.get(key))?.takeIf { it.isNotBlank() } }
            .firstOrNull() ?: return null
        // A bare IP literal, including an unbracketed IPv6 one, carries no ":port" suffix.
        val hostPort = if (host.isIpAddress()) null else parseHostPort(host)
        val port = listOf("server_port", "port")
            .asSequence()
            .mapNotNull { key -> jsonPrimitiveAsInt(json.get(key)) }
            .firstOrNull() ?: hostPort?.second
        if (port == null || port !in 1..65535) return null
        val cleanHost = hostPort?.first ?: host
        return cleanHost to port
    }

    /**
     * "[::1]:443" gives ("::1", 443), and a bracketed host without a port gives null. Otherwise
     * the split is at the last colon, so "a:b:443" gives ("a:b", 443). A colon at either end gives
     * null, and the port range is not checked here.
     */
    private fun parseHostPort(value: String): Pair<String, Int>? {
        val v = value.trim()
        if (v.isBlank()) return null
        if (v.startsWith("[")) {
            val host = v.substringAfter("[").substringBefore("]")
            val port = v.substringAfter("]:", "").toIntOrNull()
            return if (port == null) null else host to port
        }
        val lastColon = v.lastIndexOf(':')
        if (lastColon <= 0 || lastColon >= v.length - 1) return null
        val host = v.substring(0, lastColon).trim()
        val port = v.substring(lastColon + 1).trim().toIntOrNull() ?: return null
        if (host.isBlank()) return null
        return host to port
    }

    /**
     * Numbers are turned into text, so a numeric value still counts as a host string; booleans and
     * JSON null give null.
     */
    private fun jsonPrimitiveAsString(element: JsonElement?): String? {
        val prim = element as? JsonPrimitive ?: return null
        return when {
            prim.isString -> prim.asString.trim()
            prim.isNumber -> prim.asNumber.toString()
            else -> null
        }
    }

    private fun jsonPrimitiveAsInt(element: JsonElement?): Int? {
        val prim = element as? JsonPrimitive ?: return null
        return when {
            // runCatching turns a number that fails conversion into null instead of throwing.
            prim.isNumber -> runCatching { prim.asNumber.toInt() }.getOrNull()
            prim.isString -> prim.asString.trim().toIntOrNull()
            else -> null
        }
    }

    /**
     * Held for the whole of each doTest call, so those probes never overlap.
     */
    private val probeLock = Mutex()
}
