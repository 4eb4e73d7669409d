package io.nekohasekai.sagernet.fmt.shadowsocks

import io.nekohasekai.sagernet.fmt.ShareLink
import moe.matsuri.nb4a.utils.Util

// SIP002: ss://base64url(method:password)@host:port/?plugin=...#name (2022 methods keep
// method:password percent-encoded); the older form is ss://base64(method:password@host:port)#name.
fun parseShadowsocks(link: String): ShadowsocksBean {
    var url = ShareLink.parse(link)
    if (url.userInfo == null) {
        val body = link.substringAfter("://").substringBefore('#').substringBefore('?').trimEnd('/')
        url = ShareLink("ss", String(Util.b64Decode(body)) + link.substringAfter('#', "").let { if (it.isEmpty()) "" else "#$it" })
    }
    val userInfo = if (url.password != null) "${url.username}:${url.password}"
    else String(Util.b64Decode(url.username))
    require(':' in userInfo) { "invalid ss link" }
    return ShadowsocksBean().apply {
        serverAddress = url.host
        serverPort = url.port ?: error("no port in ss link")
        method = userInfo.substringBefore(':').lowercase()
        password = userInfo.substringAfter(':')
        plugin = url.param("plugin")
        name = url.name
    }
}

fun ShadowsocksBean.toUri(): String {
    val plain = method.startsWith("2022-")
    return ShareLink.build(
        "ss", serverAddress, serverPort,
        if (plain) method else Util.b64EncodeUrlSafe("$method:$password".toByteArray()),
        password.takeIf { plain },
        mapOf("plugin" to plugin), name,
    )
}
