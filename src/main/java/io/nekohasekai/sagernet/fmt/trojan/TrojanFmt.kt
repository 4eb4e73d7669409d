package io.nekohasekai.sagernet.fmt.trojan

import io.nekohasekai.sagernet.fmt.ShareLink
import io.nekohasekai.sagernet.fmt.v2ray.parseStandardParams
import io.nekohasekai.sagernet.fmt.v2ray.standardParams

// trojan://password@host:port?<the vless:// params>#name; security is tls unless the link says
// otherwise.
fun parseTrojan(link: String): TrojanBean {
    val url = ShareLink.parse(link)
    return TrojanBean().apply {
        password = url.username
        security = "tls"
        parseStandardParams(url)
    }
}

fun TrojanBean.toUri(): String =
    ShareLink.build("trojan", serverAddress, serverPort, password, params = standardParams(), name = name)
