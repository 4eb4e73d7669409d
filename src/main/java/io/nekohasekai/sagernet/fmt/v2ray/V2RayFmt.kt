package io.nekohasekai.sagernet.fmt.v2ray

import android.util.Base64
import io.nekohasekai.sagernet.fmt.ShareLink
import moe.matsuri.nb4a.utils.Util
import org.json.JSONObject

/** Reads the transport and TLS/REALITY parameters that vless:// and trojan:// links share. */
fun StandardV2RayBean.parseStandardParams(url: ShareLink) {
    serverAddress = url.host
    serverPort = url.port ?: 443
    name = url.name
    type = url.param("type").lowercase().ifBlank { "tcp" }.let { if (it == "raw") "tcp" else it }
    host = url.param("host")
    path = if (type == "grpc") url.param("serviceName") else url.param("path")
    xhttpMode = url.param("mode")
    security = url.param("security").ifBlank { security ?: "none" }
    sni = url.param("sni")
    alpn = url.param("alpn")
    utlsFingerprint = url.param("fp")
    realityPubKey = url.param("pbk")
    realityShortId = url.param("sid")
    allowInsecure = url.flag("allowInsecure") || url.flag("insecure")
}

fun StandardV2RayBean.standardParams(): Map<String, String?> = linkedMapOf(
    "type" to type,
    "security" to security,
    "sni" to sni,
    "alpn" to alpn,
    "fp" to utlsFingerprint,
    "pbk" to realityPubKey,
    "sid" to realityShortId,
    "allowInsecure" to if (allowInsecure == true) "1" else null,
    "host" to host,
    if (type == "grpc") "serviceName" to path else "path" to path,
    "mode" to xhttpMode,
)

// vless://uuid@host:port?encryption=none&flow=...&<standard params>#name. A flow is kept in the
// encryption field, where the outbound builder looks for it.
fun parseVLESS(link: String): VMessBean {
    val url = ShareLink.parse(link)
    return VMessBean().apply {
        isVLESS = true
        uuid = url.username
        parseStandardParams(url)
        encryption = url.param("flow").ifBlank { url.param("encryption") }
    }
}

// vmess://base64 of the JSON object shared as {v, ps, add, port, id, aid, scy, net, type, host,
// path, tls, sni, alpn, fp}.
fun parseVMess(link: String): VMessBean {
    val json = JSONObject(String(Util.b64Decode(link.substringAfter("://"))))
    return VMessBean().apply {
        isVLESS = false
        name = json.optString("ps")
        serverAddress = json.getString("add")
        serverPort = json.optString("port").toIntOrNull() ?: 443
        uuid = json.optString("id")
        alterId = json.optString("aid").toIntOrNull() ?: 0
        encryption = json.optString("scy")
        type = json.optString("net").ifBlank { "tcp" }
        host = json.optString("host")
        path = json.optString("path")
        security = json.optString("tls").ifBlank { "none" }
        sni = json.optString("sni")
        alpn = json.optString("alpn")
        utlsFingerprint = json.optString("fp")
    }
}

fun VMessBean.toUri(): String {
    if (isVLESS == true) {
        val vision = encryption.contains("xtls", true) || encryption.contains("vision", true)
        val params = linkedMapOf<String, String?>(
            "encryption" to if (vision) "none" else encryption.ifBlank { "none" },
            "flow" to if (vision) encryption else null,
        )
        params.putAll(standardParams())
        return ShareLink.build("vless", serverAddress, serverPort, uuid, params = params, name = name)
    }
    val json = JSONObject()
        .put("v", "2")
        .put("ps", name)
        .put("add", serverAddress)
        .put("port", serverPort.toString())
        .put("id", uuid)
        .put("aid", alterId.toString())
        .put("scy", encryption)
        .put("net", type)
        .put("host", host)
        .put("path", path)
        .put("tls", security.takeIf { it != "none" }.orEmpty())
        .put("sni", sni)
        .put("alpn", alpn)
        .put("fp", utlsFingerprint)
    return "vmess://" + Base64.encodeToString(json.toString().toByteArray(), Base64.NO_WRAP)
}
