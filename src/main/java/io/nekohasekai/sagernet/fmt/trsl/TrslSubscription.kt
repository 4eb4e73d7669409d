/*
 * Fetches TRSL host credentials from a panel and splices them into a subscription's bean list.
 * merge is the entry point. It takes the short id from the subscription URL through shortUuid,
 * downloads the panel JSON through request and fetch, turns it into TrslBean entries with parse,
 * and orders them among the other beans with place. When the panel response lists balancers, merge
 * also passes it to the subscription's ConfigBeans. If the panel cannot be reached, merge falls
 * back to the TRSL beans already stored for the group.
 */
package io.nekohasekai.sagernet.fmt.trsl

import android.net.Uri
import android.os.Build
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.group.awaitSubscription
import io.nekohasekai.sagernet.ktx.DEFAULT_SUBSCRIPTION_USER_AGENT
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.readableMessage
import java.io.IOException
import java.io.InterruptedIOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import libcore.Libcore
import moe.matsuri.nb4a.proxy.config.ConfigBean
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object TrslSubscription {

    const val HEADER = "trsl-panel"
    /**
     * shortUuid skips a final path segment matching one of these client format names,
     * case-insensitively, and uses the segment before it instead.
     */
    private val clientTypeSegments = setOf(
        "json", "v2ray-json", "xray-json", "v2ray", "clash", "mihomo", "stash",
        "singbox", "sing-box", "singbox-legacy", "outline", "happ", "plain", "base64"
    )

    private suspend fun fetch(
        base: String,
        shortId: String,
        hwid: String,
        viaLocalSocks: Boolean,
    ): String {
        val url = base + "/api/client/sub/" + Uri.encode(shortId)
        val uri = URI(url)
        val host = uri.host?.lowercase(Locale.ROOT)
        // Only HTTPS is accepted, or HTTP to a loopback host, and the URL must have no user-info
        // or fragment. Otherwise an IllegalArgumentException is thrown before any connection is
        // made.
        require(host != null && host.isNotEmpty() && uri.rawUserInfo == null &&
            uri.rawFragment == null &&
            (uri.scheme.equals("https", ignoreCase = true) || (uri.scheme.equals("http", ignoreCase = true) &&
                host in setOf("localhost", "127.0.0.1", "[::1]")))
        ) { "TRSL credential issuance requires HTTPS (HTTP is allowed only on loopback)" }
        // With redirects off, a 3xx response is returned as it is and never followed. The
        // 10-second call timeout covers the whole exchange and shows up as an
        // InterruptedIOException, which request catches.
        val client = OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .callTimeout(10, TimeUnit.SECONDS)
            .apply {
                if (viaLocalSocks) {
                    proxy(
                        Proxy(
                            Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", DataStore.mixedPort)
                        )
                    )
                } else if (DataStore.serviceState.connected) {
                    val network = SagerNet.underlyingNetwork ?: throw IllegalStateException(
                        "Нет доступной сети для обхода VPN"
                    )
                    proxy(Proxy.NO_PROXY)
                    socketFactory(network.socketFactory)
                    dns(object : Dns {
                        override fun lookup(hostname: String) = network.getAllByName(hostname).toList()
                    })
                }
            }.build()
        val request = Request.Builder().url(url)
            .header("User-Agent", DEFAULT_SUBSCRIPTION_USER_AGENT)
            .header("x-hwid", hwid)
            .header("accept", "application/json")
            .header("x-trsl-transports", Libcore.trslTransports())
            .header("x-device-os", "android")
            .header("x-device-model", Build.MODEL)
            .build()
        return try {
            val response = client.newCall(request).awaitSubscription()
            // Rechecks cancellation after the await so that a cancelled coroutine throws instead
            // of returning the body.
            coroutineContext.ensureActive()
            response.contentString
        } finally {
            // The client is built fresh for each call, so its pooled connections and dispatcher
            // threads are released here on success and on failure alike.
            client.connectionPool.evictAll()
            (client.dispatcher.executorService as ThreadPoolExecutor).shutdown()
        }
    }

    private suspend fun request(
        panel: String,
        shortId: String,
        hwid: String,
        viaLocalSocks: Boolean,
    ): String {
        return try {
            fetch(panel, shortId, hwid, viaLocalSocks)
        } catch (error: InterruptedIOException) {
            // If the interruption came from cancellation, this rethrows it instead of retrying.
            // The single direct retry happens only for a SOCKS attempt with
            // subscriptionTimeoutBypass enabled.
            coroutineContext.ensureActive()
            if (!viaLocalSocks || !DataStore.subscriptionTimeoutBypass) throw error
            Logs.w("TRSL panel via local SOCKS failed, retry direct: ${error.readableMessage}")
            fetch(panel, shortId, hwid, false)
        }
    }

    /**
     * Returns result unchanged when the panel URL is not http(s) or the subscription URL yields no
     * short id.
     */
    suspend fun merge(
        result: List<AbstractBean>,
        url: String,
        subscriptionUrl: String,
        hwid: String,
        subscriptionId: Long,
        viaLocalSocks: Boolean,
        fetchHosts: Boolean = false,
    ): List<AbstractBean> {
        val panel = url.trim().trimEnd('/')
        if (!panel.startsWith("https://", true) && !panel.startsWith("http://", true)) return result
        val short = shortUuid(subscriptionUrl) ?: return result
        var balancerPanel: String? = null
        // Keeps the raw JSON of the latest response that produced hosts and carries a balancers
        // array, for the balancer binding below.
        fun parseWithBalancers(json: String): List<TrslBean> {
            val parsed = parse(json)
            if (parsed.isNotEmpty() && JSONObject(json).optJSONArray("balancers") != null) {
                balancerPanel = json
            }
            return parsed
        }
        // Makes up to four attempts, after waits of 0, 0.75, 2 and 4 seconds, all inside a
        // 14-second limit; running out of time becomes an IOException. A hidden "not registered"
        // or "device limit" response clears lastError and tries again. So an IOException on
        // attempt 1 followed by hidden responses ends with an empty list, not an error.
        val fetched = if (fetchHosts) {
            kotlin.runCatching {
                withTimeoutOrNull(14_000) {
                    var lastError: IOException? = null
                    // Retry while the panel still hides the device as not yet registered.
                    for (delay in listOf(0L, 750L, 2_000L, 4_000L)) {
                        if (delay != 0L) delay(delay)
                        try {
                            val json = request(panel, short, hwid, viaLocalSocks)
                            val response = JSONObject(json)
                            if (response.optString("status") == "hidden" &&
                                response.optString("reason") in setOf(
                                    "device_not_registered", "device_limit"
                                )) {
                                lastError = null
                                continue
                            }
                            return@withTimeoutOrNull parseWithBalancers(json)
                        } catch (error: IOException) {
                            lastError = error
                        }
                    }
                    // Only an IOException from the final attempt that failed is rethrown. Parse
                    // errors such as JSONException are not caught by this loop and go straight to
                    // runCatching.
                    lastError?.let { throw it }
                    emptyList()
                } ?: throw IOException("TRSL panel timed out during first subscription import")
            }
        } else {
            kotlin.runCatching { parseWithBalancers(request(panel, short, hwid, viaLocalSocks)) }
        }
        // Cancellation is rethrown. Any other failure keeps the previously stored TRSL beans of
        // this subscription group, so a panel outage does not remove the hosts.
        val panelHosts = fetched.getOrElse { error ->
            if (error is CancellationException) throw error
            coroutineContext.ensureActive()
            Logs.w("TRSL panel unavailable, keeping previous TRSL hosts: ${error.readableMessage}")
            SagerDatabase.proxyDao.getByGroup(subscriptionId)
                .filter { it.type == 24 }.mapNotNull { it.trslBean }
        }
        // ConfigBeans imported from subscription JSON are sent as name/config pairs to
        // bindTrslBalancers. Its output array is matched back by position, and an empty string at
        // an index clears trslBalancerPanel to null.
        balancerPanel?.let { json ->
            val configs = result.filterIsInstance<ConfigBean>().filter { it.fromSubscriptionJson }
            val profiles = JSONArray(configs.map {
                JSONObject()
                    .put("name", it.displayName())
                    .put("config", it.customConfigJson)
            })
            val originalConfigs = JSONArray(Libcore.bindTrslBalancers(profiles.toString(), json))
            configs.forEachIndexed { index, config ->
                config.trslBalancerPanel = originalConfigs.optString(index).takeIf { it.isNotEmpty() }
            }
        }
        return place(result, panelHosts)
    }

    /**
     * Throws IllegalStateException unless version is 1, and returns an empty list when hosts or
     * device is missing. Hosts with no transport field count as TRSL-V1, and unknown transports
     * are dropped. A bean is kept only if its address, server key and vless UUID are non-blank.
     */
    fun parse(json: String): List<TrslBean> {
        val root = JSONObject(json)
        check(root.optInt("version") == 1) { "unsupported TRSL panel response" }
        val hosts = root.optJSONArray("hosts") ?: return emptyList()
        val device = root.optJSONObject("device") ?: return emptyList()
        val rootLabel = root.optString("label")
        val vless = root.optString("vless")
        return (0 until hosts.length()).mapNotNull { i ->
            val host = hosts.optJSONObject(i) ?: return@mapNotNull null
            val transport = if (host.has("transport")) host.optString("transport") else "TRSL-V1"
            if (transport !in setOf("TRSL-V1", "TRSL-V2", "TRSL-V2-QUIC", "TRSL-V3")) return@mapNotNull null
            TrslBean().apply {
                initializeDefaultValues()
                this.transport = transport
                name = host.optString("name")
                serverAddress = host.optString("address")
                serverPort = host.optInt("port", 25565)
                handshakeHost = host.optString("handshakeHost")
                serverKey = host.optString("serverKey")
                protocolVersion = host.optInt("protocol", 769)
                hostId = host.optString("id")
                after = host.optString("after")
                afterIndex = host.optInt("afterIndex")
                username = device.optString("username")
                deviceId = device.optString("id")
                deviceSecret = device.optString("secret")
                vlessUuid = vless
                // The label falls back from the host description, to the root label unless that is
                // blank or the generic TRSL-V1 text, to the transport. For example, transport
                // TRSL-V2 with root label "TRSL-V1 | secure" and no description gives "TRSL-V2 |
                // secure".
                label = host.optString("description").ifBlank {
                    rootLabel.takeIf { it.isNotBlank() && it != "TRSL-V1 | secure" }
                        ?: "$transport | secure"
                }
            }.takeIf {
                it.serverAddress.isNotBlank() && it.serverKey.isNotBlank() && it.vlessUuid.isNotBlank()
            }
        }
    }

    /**
     * Replaces every existing TrslBean in base with the new list. When trsl is empty, base is
     * returned as it is, old TRSL beans included.
     */
    fun place(base: List<AbstractBean>, trsl: List<TrslBean>): List<AbstractBean> {
        if (trsl.isEmpty()) return base
        val plain = base.filterNot { it is TrslBean }
        // Slot 0 means before all plain beans, and slot k means after the k-th one. after is
        // matched on the first equal display name; if there is no match, afterIndex clamped to
        // 0..size is used. With plain beans [A, B, C], after "B" gives slot 2, while an unknown
        // name with afterIndex 7 gives slot 3, after C. groupBy keeps the input order inside each
        // slot.
        val groups = trsl.groupBy { bean ->
            if (bean.after.isBlank()) {
                0
            } else {
                (plain.indexOfFirst { it.displayName() == bean.after } + 1).takeIf { it > 0 }
                    ?: bean.afterIndex.coerceIn(0, plain.size)
            }
        }
        return ArrayList<AbstractBean>(trsl.size + plain.size).apply {
            groups[0]?.let(::addAll)
            plain.forEachIndexed { index, bean ->
                add(bean)
                groups[index + 1]?.let(::addAll)
            }
        }
    }

    /**
     * Both "/sub/abc/clash" and "/sub/abc" give "abc". A lone format segment such as "/clash"
     * yields null, and so does an unparsable URL.
     */
    fun shortUuid(url: String): String? {
        val segments = kotlin.runCatching { Uri.parse(url).pathSegments }.getOrNull()
            ?.filter { it.isNotBlank() } ?: return null
        val last = segments.lastOrNull() ?: return null
        return if (last.lowercase(Locale.ROOT) in clientTypeSegments) segments.getOrNull(segments.lastIndex - 1) else last
    }
}
