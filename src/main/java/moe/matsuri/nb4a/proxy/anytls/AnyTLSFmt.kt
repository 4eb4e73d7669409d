/*
 * Converts AnyTLS share links to beans and back, carrying password, host, port, sni and the
 * insecure flag.
 */
package moe.matsuri.nb4a.proxy.anytls

import io.nekohasekai.sagernet.fmt.ShareLink

// anytls://password@host:port/?sni=&insecure=1#name
fun parseAnyTLS(link: String): AnyTLSBean {
    val url = ShareLink.parse(link)
    return AnyTLSBean().apply {
        password = url.username
        serverAddress = url.host
        // A link without a port gets 443.
        serverPort = url.port ?: 443
        sni = url.param("sni")
        allowInsecure = url.flag("insecure")
        name = url.name
    }
}

/**
 * insecure is passed as "1" only when allowInsecure is true.
 */
fun AnyTLSBean.toUri(): String = ShareLink.build(
    "anytls", serverAddress, serverPort, password,
    params = linkedMapOf("sni" to sni, "insecure" to if (allowInsecure == true) "1" else null),
    name = name,
)
