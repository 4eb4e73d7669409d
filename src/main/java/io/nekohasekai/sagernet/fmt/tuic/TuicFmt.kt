package io.nekohasekai.sagernet.fmt.tuic

import io.nekohasekai.sagernet.fmt.ShareLink

// tuic://uuid:password@host:port?congestion_control=&udp_relay_mode=&alpn=&sni=&allow_insecure=1&disable_sni=1#name
fun parseTuic(link: String): TuicBean {
    val url = ShareLink.parse(link)
    return TuicBean().apply {
        uuid = url.username
        token = url.password.orEmpty()
        serverAddress = url.host
        serverPort = url.port ?: 443
        congestionController = url.param("congestion_control").ifBlank { "cubic" }
        udpRelayMode = url.param("udp_relay_mode").ifBlank { "native" }
        alpn = url.param("alpn")
        sni = url.param("sni")
        allowInsecure = url.flag("allow_insecure")
        disableSNI = url.flag("disable_sni")
        name = url.name
    }
}

fun TuicBean.toUri(): String = ShareLink.build(
    "tuic", serverAddress, serverPort, uuid, token,
    params = linkedMapOf(
        "congestion_control" to congestionController,
        "udp_relay_mode" to udpRelayMode,
        "alpn" to alpn,
        "sni" to sni,
        "allow_insecure" to if (allowInsecure == true) "1" else null,
        "disable_sni" to if (disableSNI == true) "1" else null,
    ),
    name = name,
)
