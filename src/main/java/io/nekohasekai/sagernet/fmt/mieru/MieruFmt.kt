package io.nekohasekai.sagernet.fmt.mieru

import io.nekohasekai.sagernet.fmt.ShareLink

// mierus://user:pass@host?port=&protocol=TCP|UDP&mtu=&profile=name
fun parseMieru(link: String): MieruBean {
    val url = ShareLink.parse(link)
    return MieruBean().apply {
        serverAddress = url.host
        serverPort = url.param("port").toIntOrNull() ?: url.port ?: error("no port in mieru link")
        username = url.username
        password = url.password.orEmpty()
        protocol = url.param("protocol").ifBlank { "TCP" }
        mtu = url.param("mtu").toIntOrNull() ?: 1400
        name = url.param("profile").ifBlank { url.name }
    }
}

fun MieruBean.toUri(): String = ShareLink.build(
    "mierus", serverAddress, null, username, password,
    params = linkedMapOf(
        "port" to serverPort.toString(),
        "protocol" to protocol,
        "mtu" to mtu.toString(),
        "profile" to name,
    ),
)
