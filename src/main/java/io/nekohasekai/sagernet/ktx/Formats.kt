/*
 * Turns pasted text into proxy beans: parseProxies cuts it into share links, chooses a parser by
 * the scheme before "://", and keeps each bean that parsed. applyDefaultValues fills a bean's
 * defaults and hands the same bean back.
 */
package io.nekohasekai.sagernet.ktx

import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.fmt.Serializable
import io.nekohasekai.sagernet.fmt.http.parseHttp
import io.nekohasekai.sagernet.fmt.hysteria.parseHysteria
import io.nekohasekai.sagernet.fmt.mieru.parseMieru
import io.nekohasekai.sagernet.fmt.naive.parseNaive
import io.nekohasekai.sagernet.fmt.olcrtc.parseOlcRtc
import io.nekohasekai.sagernet.fmt.parseUniversal
import io.nekohasekai.sagernet.fmt.shadowsocks.parseShadowsocks
import io.nekohasekai.sagernet.fmt.socks.parseSOCKS
import io.nekohasekai.sagernet.fmt.trojan.parseTrojan
import io.nekohasekai.sagernet.fmt.trojan_go.parseTrojanGo
import io.nekohasekai.sagernet.fmt.tuic.parseTuic
import io.nekohasekai.sagernet.fmt.v2ray.parseVLESS
import io.nekohasekai.sagernet.fmt.v2ray.parseVMess
import io.nekohasekai.sagernet.fmt.wireguard.parseWireGuard
import moe.matsuri.nb4a.proxy.anytls.parseAnyTLS

/**
 * Returns the receiver, so a bean can be made and defaulted in one expression.
 */
fun <T : Serializable> T.applyDefaultValues(): T {
    initializeDefaultValues()
    return this
}

/**
 * Reads the share links in text, one a line (or several on a line, split at whitespace). A
 * subscription link throws SubscriptionFoundException; a link that fails to parse is skipped.
 */
fun parseProxies(text: String): List<AbstractBean> = text.lines()
    .flatMap { line -> if (line.split("://").size > 2) line.split(Regex("\\s+")) else listOf(line) }
    .map { it.trim() }
    .filter { "://" in it }
    .mapNotNull { link ->
        val scheme = link.substringBefore("://").lowercase()
        if (scheme == "clash" || link.startsWith("sn://subscription", true)) throw SubscriptionFoundException(link)
        // A parser's exception is logged and becomes null, which mapNotNull drops, so one bad link
        // doesn't cost the others.
        runCatching {
            when (scheme) {
                "socks", "socks4", "socks4a", "socks5" -> parseSOCKS(link)
                "http", "https" -> parseHttp(link)
                "ss" -> parseShadowsocks(link)
                "vmess" -> parseVMess(link)
                "vless" -> parseVLESS(link)
                "trojan" -> parseTrojan(link)
                "trojan-go" -> parseTrojanGo(link)
                "mierus" -> parseMieru(link)
                "naive+https", "naive+quic" -> parseNaive(link)
                "hysteria", "hysteria2", "hy2" -> parseHysteria(link)
                "tuic" -> parseTuic(link)
                "wireguard", "wg" -> parseWireGuard(link)
                "anytls" -> parseAnyTLS(link)
                "olcrtc" -> parseOlcRtc(link)
                "sn" -> parseUniversal(link)
                else -> null
            }
        }.onFailure { Logs.w("skipped link: ${it.readableMessage}") }.getOrNull()
    }
