package io.nekohasekai.sagernet.fmt.trojan_go

import io.nekohasekai.sagernet.fmt.ShareLink

// trojan-go://password@host:port/?sni=&type=original|ws&host=&path=&encryption=ss;method:pass&plugin=#name
fun parseTrojanGo(link: String): TrojanGoBean {
    val url = ShareLink.parse(link)
    return TrojanGoBean().apply {
        password = url.username
        serverAddress = url.host
        serverPort = url.port ?: 443
        sni = url.param("sni")
        type = url.param("type").ifBlank { "original" }
        host = url.param("host")
        path = url.param("path")
        encryption = url.param("encryption")
        plugin = url.param("plugin")
        name = url.name
    }
}

fun TrojanGoBean.toUri(): String = ShareLink.build(
    "trojan-go", serverAddress, serverPort, password,
    params = linkedMapOf(
        "sni" to sni,
        "type" to type,
        "host" to host,
        "path" to path,
        "encryption" to encryption,
        "plugin" to plugin,
    ),
    name = name,
)
