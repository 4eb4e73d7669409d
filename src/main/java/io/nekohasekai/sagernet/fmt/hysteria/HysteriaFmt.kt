package io.nekohasekai.sagernet.fmt.hysteria

import io.nekohasekai.sagernet.fmt.ShareLink

// Version 1: hysteria://host:port?auth=&peer=sni&insecure=1&upmbps=&downmbps=&alpn=&obfs=xplus&obfsParam=#name
// Version 2: hysteria2://auth@host:port/?obfs=salamander&obfs-password=&sni=&insecure=1#name (or hy2://)
fun parseHysteria(link: String): HysteriaBean {
    val url = ShareLink.parse(link)
    return HysteriaBean().apply {
        serverAddress = url.host
        serverPort = url.port ?: 443
        name = url.name
        allowInsecure = url.flag("insecure")
        if (url.scheme == "hysteria") {
            protocolVersion = 1
            authPayload = url.param("auth")
            sni = url.param("peer")
            alpn = url.param("alpn")
            obfuscation = url.param("obfsParam")
            uploadMbps = url.param("upmbps").toIntOrNull() ?: 0
            downloadMbps = url.param("downmbps").toIntOrNull() ?: 0
        } else {
            protocolVersion = 2
            authPayload = url.username + (url.password?.let { ":$it" } ?: "")
            sni = url.param("sni")
            obfuscation = url.param("obfs-password")
        }
    }
}

fun HysteriaBean.toUri(): String = if (protocolVersion == 1) ShareLink.build(
    "hysteria", serverAddress, serverPort,
    params = linkedMapOf(
        "auth" to authPayload,
        "peer" to sni,
        "insecure" to if (allowInsecure == true) "1" else null,
        "upmbps" to uploadMbps.takeIf { it > 0 }?.toString(),
        "downmbps" to downloadMbps.takeIf { it > 0 }?.toString(),
        "alpn" to alpn,
        "obfs" to if (obfuscation.isNotBlank()) "xplus" else null,
        "obfsParam" to obfuscation,
    ),
    name = name,
) else ShareLink.build(
    "hysteria2", serverAddress, serverPort, authPayload,
    params = linkedMapOf(
        "obfs" to if (obfuscation.isNotBlank()) "salamander" else null,
        "obfs-password" to obfuscation,
        "sni" to sni,
        "insecure" to if (allowInsecure == true) "1" else null,
    ),
    name = name,
)
