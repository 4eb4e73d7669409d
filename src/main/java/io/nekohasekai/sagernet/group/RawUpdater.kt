package io.nekohasekai.sagernet.group

import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.fmt.olcrtc.parseOlcRtcJsonObject
import io.nekohasekai.sagernet.fmt.olcrtc.parseOlcRtcLocationsJson
import io.nekohasekai.sagernet.fmt.olcrtc.parseOlcRtcSubscription
import io.nekohasekai.sagernet.ktx.parseProxies
import moe.matsuri.nb4a.proxy.config.ConfigBean
import moe.matsuri.nb4a.utils.Util
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** Reads the profiles of imported text: pasted, from a file or from a subscription. */
object RawUpdater {

    private val nonProxyOutbounds = setOf("freedom", "blackhole", "dns", "loopback", "direct", "block", "selector", "urltest")

    /**
     * Takes share links one a line (olcRTC subscription text included), the same list in base64,
     * or JSON: olcRTC objects and locations, whole Xray configs (each becomes a ConfigBean of its
     * first proxy outbound, keeping the config) or single outbounds. Null when nothing is found;
     * a subscription link throws SubscriptionFoundException.
     */
    fun parseRaw(text: String, fileName: String = ""): List<AbstractBean>? {
        val content = text.trim().removePrefix("\uFEFF")
        if (content.startsWith("{") || content.startsWith("[")) {
            val json = runCatching { JSONTokener(content).nextValue() }.getOrNull()
            parseJson(json, fileName.substringBeforeLast('.')).takeIf { it.isNotEmpty() }?.let { return it }
        }
        val olcRtc = parseOlcRtcSubscription(content).orEmpty()
        val proxies = olcRtc + parseProxies(content.lines().filterNot { it.trim().startsWith("olcrtc://", true) }.joinToString("\n"))
        if (proxies.isNotEmpty()) return proxies
        val decoded = runCatching { String(Util.b64Decode(content)) }.getOrNull()
        return if (decoded != null && "://" in decoded) parseRaw(decoded, fileName) else null
    }

    private fun parseJson(json: Any?, name: String): List<AbstractBean> = when (json) {
        is JSONArray -> (0 until json.length()).flatMap { parseJson(json.opt(it), name) }
        is JSONObject -> parseOlcRtcLocationsJson(json)
            ?: parseOlcRtcJsonObject(json)?.let(::listOf)
            ?: listOfNotNull(parseConfig(json, name))
        else -> emptyList()
    }

    private fun parseConfig(json: JSONObject, name: String): ConfigBean? {
        val outbounds = json.optJSONArray("outbounds")
        val outbound = if (outbounds == null) json.takeIf { it.has("protocol") } ?: return null
        else (0 until outbounds.length()).mapNotNull { outbounds.optJSONObject(it) }.firstOrNull {
            it.optString("protocol").ifBlank { it.optString("type") }.lowercase() !in nonProxyOutbounds
        } ?: return null
        return ConfigBean().apply {
            type = 1
            config = outbound.toString()
            if (outbounds != null) {
                customConfigJson = json.toString()
                fromSubscriptionJson = true
            }
            this.name = json.optString("remarks").ifBlank { outbound.optString("tag") }.ifBlank { name }
        }
    }
}
