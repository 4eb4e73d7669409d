package io.nekohasekai.sagernet.fmt.wireguard

import io.nekohasekai.sagernet.fmt.ShareLink

// wireguard://privatekey@host:port?publickey=&presharedkey=&address=&mtu=&reserved=#name (or wg://)
fun parseWireGuard(link: String): WireGuardBean {
    val url = ShareLink.parse(link)
    return WireGuardBean().apply {
        privateKey = url.username
        serverAddress = url.host
        serverPort = url.port ?: 51820
        peerPublicKey = url.param("publickey")
        peerPreSharedKey = url.param("presharedkey")
        localAddress = url.param("address").split(',').joinToString("\n") { it.trim() }
        mtu = url.param("mtu").toIntOrNull() ?: 1420
        reserved = url.param("reserved")
        name = url.name
    }
}

fun WireGuardBean.toUri(): String = ShareLink.build(
    "wireguard", serverAddress, serverPort, privateKey,
    params = linkedMapOf(
        "publickey" to peerPublicKey,
        "presharedkey" to peerPreSharedKey,
        "address" to localAddress.lines().filter { it.isNotBlank() }.joinToString(","),
        "mtu" to mtu.toString(),
        "reserved" to reserved,
    ),
    name = name,
)
