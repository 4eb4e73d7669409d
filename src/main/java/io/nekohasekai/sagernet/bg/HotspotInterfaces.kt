/*
 * Finds hotspot interfaces by parsing two text dumps: lines shaped like "N: iface inet
 * a.b.c.d/prefix" and a tether state listing. addresses keeps one private IPv4 link per interface,
 * and tethered reads the names in TetheredState or returns null when the dump has no "Tether
 * state:" section. select combines them, taking the tethered result as its second argument.
 */
package io.nekohasekai.sagernet.bg

import java.util.regex.Pattern

object HotspotInterfaces {
    data class Link(val iface: String, val gateway: String, val hostSubnet: String)

    /**
     * Only the first valid private address of each interface survives, so later addresses on the
     * same interface are dropped.
     */
    fun addresses(output: String): List<Link> = output.lineSequence()
        .mapNotNull(::parseAddress)
        .distinctBy(Link::iface)
        .toList()

    // Skips loopback, tunnel and mobile data interfaces; without a tethered set, falls back to known hotspot names
    fun select(output: String, tethered: Set<String>?): List<Link> = addresses(output)
        .filter { link ->
            val name = link.iface
            name != "lo" &&
            !name.startsWith("tun") &&
            !name.startsWith("rmnet") &&
            !name.startsWith("ccmni") &&
            if (tethered == null) {
                FALLBACK.matcher(name).matches()
            } else {
                // A bridge counts when its name after "ap_br_" is tethered; for example,
                // ap_br_wlan1 counts when wlan1 is in the set.
                name in tethered || (name.startsWith("ap_br_") && name.removePrefix("ap_br_") in tethered)
            }
        }
        .sortedBy(Link::iface)

    /**
     * Null, not an empty set, signals a missing tether section, and that makes select use the
     * FALLBACK names.
     */
    fun tethered(output: String): Set<String>? = if (!output.contains("Tether state:")) null else output.lineSequence()
        .mapNotNull(::parseTetheredName)
        .filter(::validName)
        .toSet()

    fun validName(value: String): Boolean = NAME.matcher(value).matches()

    // Parses one IPv4 address line into a link whose subnet is the private network it belongs to
    private fun parseAddress(line: String): Link? {
        val match = ADDRESS.matcher(line.trim())
        if (!match.find()) return null
        // A peer suffix is cut, so "veth0@if3" becomes "veth0".
        val iface = match.group(1).substringBefore('@')
        val addr = match.group(2)
        val octets = addr.split('.').mapNotNull(String::toIntOrNull)
        val prefix = match.group(3).toIntOrNull() ?: return null
        if (!validName(iface) || octets.size != 4 || octets.any { it !in 0..255 } || prefix !in 1..30) {
            return null
        }
        val private = octets[0] == 10 ||
            (octets[0] == 192 && octets[1] == 168) ||
            (octets[0] == 172 && octets[1] in 16..31)
        if (!private) return null
        val value = octets.fold(0L) { acc, part -> (acc shl 8) or part.toLong() }
        val mask = (0xffffffffL shl (32 - prefix)) and 0xffffffffL
        val network = value and mask
        val subnet = (3 downTo 0).joinToString(".") { ((network shr (8 * it)) and 255).toString() } + "/$prefix"
        return Link(iface, addr, subnet)
    }

    private fun parseTetheredName(line: String): String? {
        val match = TETHERED.matcher(line)
        return if (match.find()) match.group(1) else null
    }

    private val ADDRESS = Pattern.compile("^\\d+:\\s+(\\S+)\\s+inet\\s+(\\d+\\.\\d+\\.\\d+\\.\\d+)/(\\d+)")
    private val TETHERED = Pattern.compile("^\\s*([a-zA-Z0-9_.-]+)\\s+-\\s+TetheredState\\b")
    private val FALLBACK = Pattern.compile("(?:" +
        "wlan[1-9]\\d*" +
        "|(?:rndis|usb|ncm|softap|swlan|swan|ap)\\d+" +
        "|ap_br_[a-zA-Z0-9_.-]+" +
        "|bt-pan)")
    /**
     * The same rule, 1 to 15 characters of letters, digits, "_", "." or "-", checks both interface
     * names and tethered names.
     */
    private val NAME = Pattern.compile("[a-zA-Z0-9_.-]{1,15}")
}
