package io.nekohasekai.sagernet.fmt.naive

import io.nekohasekai.sagernet.fmt.ShareLink

// naive+https://user:pass@host:port?extra-headers=...&insecure-concurrency=n#name (or naive+quic).
fun parseNaive(link: String): NaiveBean {
    val url = ShareLink.parse(link)
    return NaiveBean().apply {
        proto = url.scheme.substringAfter('+')
        serverAddress = url.host
        serverPort = url.port ?: 443
        username = url.username
        password = url.password.orEmpty()
        extraHeaders = url.param("extra-headers").replace("\r\n", "\n")
        insecureConcurrency = url.param("insecure-concurrency").toIntOrNull() ?: 0
        name = url.name
    }
}

fun NaiveBean.toUri(): String = ShareLink.build(
    "naive+$proto", serverAddress, serverPort, username, password,
    params = linkedMapOf(
        "extra-headers" to extraHeaders.replace("\n", "\r\n"),
        "insecure-concurrency" to insecureConcurrency.takeIf { it > 0 }?.toString(),
    ),
    name = name,
)
