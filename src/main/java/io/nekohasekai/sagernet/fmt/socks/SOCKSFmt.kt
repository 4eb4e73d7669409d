package io.nekohasekai.sagernet.fmt.socks

import io.nekohasekai.sagernet.fmt.ShareLink
import moe.matsuri.nb4a.utils.Util

// socks4://, socks4a://, socks5:// or socks://, with the user info plain or as base64 of user:pass.
fun parseSOCKS(link: String): SOCKSBean {
    val url = ShareLink.parse(link)
    return SOCKSBean().apply {
        protocol = when (url.scheme) {
            "socks4" -> SOCKSBean.PROTOCOL_SOCKS4
            "socks4a" -> SOCKSBean.PROTOCOL_SOCKS4A
            else -> SOCKSBean.PROTOCOL_SOCKS5
        }
        serverAddress = url.host
        serverPort = url.port ?: 1080
        username = url.username
        password = url.password.orEmpty()
        if (url.password == null && url.username.isNotEmpty()) {
            runCatching { String(Util.b64Decode(url.username)) }.getOrNull()
                ?.takeIf { ':' in it && it.all { c -> !c.isISOControl() } }?.let {
                    username = it.substringBefore(':')
                    password = it.substringAfter(':')
                }
        }
        name = url.name
    }
}

fun SOCKSBean.toUri(): String = ShareLink.build(
    when (protocol) {
        SOCKSBean.PROTOCOL_SOCKS4 -> "socks4"
        SOCKSBean.PROTOCOL_SOCKS4A -> "socks4a"
        else -> "socks5"
    },
    serverAddress, serverPort, username, password, name = name,
)
