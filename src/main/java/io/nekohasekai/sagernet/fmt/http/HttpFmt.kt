package io.nekohasekai.sagernet.fmt.http

import io.nekohasekai.sagernet.fmt.ShareLink

// http:// or https:// (TLS) proxy, with an optional sni parameter; a link with a path is a web
// page, not a proxy.
fun parseHttp(link: String): HttpBean {
    val url = ShareLink.parse(link)
    require(url.path.isEmpty()) { "not a proxy link: $link" }
    return HttpBean().apply {
        tls = url.scheme == "https"
        serverAddress = url.host
        serverPort = url.port ?: if (tls) 443 else 80
        username = url.username
        password = url.password.orEmpty()
        sni = url.param("sni")
        name = url.name
    }
}

fun HttpBean.toUri(): String = ShareLink.build(
    if (tls == true) "https" else "http",
    serverAddress, serverPort, username, password, mapOf("sni" to sni), name,
)
