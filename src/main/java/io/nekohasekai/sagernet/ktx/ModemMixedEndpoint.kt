/*
 * Picks one IPv4 address of this device by scanning up, non-loopback interfaces and dropping
 * addresses under excluded prefixes, then ranking the rest by prefix.
 */
package io.nekohasekai.sagernet.ktx

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

/** 选一个看起来像局域网 LAN IPv4 的地址。 */
fun bestEffortHostIpv4ForModem(): String? {
    val deny = listOf("127.", "172.19.", "198.18.", "169.254.")
    val inet4 = mutableListOf<Inet4Address>()
    try {
        for (ni in Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isUp || ni.isLoopback) continue
            for (addr in Collections.list(ni.inetAddresses)) {
                if (addr is Inet4Address) inet4.add(addr)
            }
        }
    } catch (_: Throwable) {
        // Any failure while listing interfaces yields null, never a partial result.
        return null
    }
    val texts = inet4.mapNotNull { it.hostAddress }
    val filtered = texts.filter { ip -> deny.none { ip.startsWith(it) } }
    filtered.firstOrNull { it == "192.168.43.1" }?.let { return it }
    filtered.firstOrNull { it.startsWith("192.168.43.") }?.let { return it }
    filtered.firstOrNull { it.startsWith("192.168.") }?.let { return it }
    filtered.firstOrNull { it.startsWith("10.") }?.let { return it }
    // Null when no address passes the filter.
    return filtered.firstOrNull()
}
