/*
 * Builds root shell scripts, returned as plain strings, that send hotspot clients' traffic through
 * a tunnel interface and later take that setup down again. apply() emits iptables, ip6tables and
 * ip rule commands that each check or delete before adding, so running the script twice leaves one
 * copy of each rule. cleanup() deletes the same rule specs in loops, removes the chains, and exits
 * non-zero if any chain survives. legacyRedirectCleanup() parses saved nat rules and emits deletes
 * only for REDIRECT rules of a known shape. The chain names, priorities and per-link arguments
 * must match between apply and cleanup, because deletion matches the whole rule text.
 */
package io.nekohasekai.sagernet.bg

object HotspotRoutingScripts {

    const val CHAIN_FWD = "ts_hotspot_fwd"
    const val CHAIN_ACL = "ts_hotspot_acl"
    const val CHAIN_MASQ = "ts_hotspot_masquerade"
    const val CHAIN_IP6_FILTER = "ts_hotspot_filter"

    const val ROUTE_TABLE = 20149

    // Rule priorities. Lower -> evaluated earlier.
    //   17700  DNS server reachable from the hotspot iface via the lookup table
    //   17750  traffic from $TUN back to the hotspot subnet
    //   17800  hotspot upstream via $TUN
    //   17980  hotspot upstream unreachable fallback
    const val RULE_PRIORITY_DNS = 17700
    const val RULE_PRIORITY_RETURN = 17750
    const val RULE_PRIORITY_UPSTREAM = 17800
    const val RULE_PRIORITY_UPSTREAM_DISABLE_SYSTEM = 17980

    /**
     * Wraps the value in single quotes and turns each embedded ' into '\'' (close, escaped quote,
     * reopen), so it's becomes 'it'\''s' and the shell reads it back as one word.
     */
    private fun shellQuote(value: String): String {
        return "'${value.replace("'", "'\\''")}'"
    }

    /**
     * Emit a script that installs hotspot routing rules. The script:
     *   - Disables tether offload and enables IPv4 forwarding.
     *   - Creates ts_hotspot_* chains and hooks them into FORWARD / nat POSTROUTING.
     *   - Adds per-link rules allowing the declared host subnet plus any
     *     extra host addresses.
     *   - Adds ip rules steering upstream traffic out via $TUN using the policy table.
     *   - Adds DNAT rules sending DNS for the gateway to the given DNS server.
     */
    fun apply(
        tunIface: String,
        lookupTable: Int,
        links: List<HotspotInterfaces.Link>,
        extraHostAddresses: Map<String, Set<String>>,
        iptCmd: String,
        addUidRedirect: Boolean,
        systemDnsServer: String,
    ): String {
        val sb = StringBuilder()
        // The iptables command and the DNS server are quoted once here and reused in every emitted
        // line below.
        val ipt = shellQuote(iptCmd)
        val dnsServer = shellQuote(systemDnsServer)
        sb.append("IPT=$ipt\n")
        sb.append("IP6=ip6tables\n")
        // command -v prints the resolved path, and -x tests that it is executable; if ip6tables is
        // not found, the script falls back to ip6tables-legacy.
        sb.append("[ -x \"\$(command -v \$IP6)\" ] || IP6=ip6tables-legacy\n")
        sb.append("TUN=${shellQuote(tunIface)}\n")
        sb.append("LOOKUP=$lookupTable\n")

        // System-level forwarding setup: `ndc ipfwd` first, sysctl as a fallback.
        sb.append("settings put global tether_offload_disabled 1 2>/dev/null || true\n")
        // If neither ndc nor sysctl succeeds, the script exits before any chain or rule is
        // created, so forwarding setup is a precondition for everything after it.
        sb.append("ndc ipfwd enable ts_hotspot 2>/dev/null || sysctl -w net.ipv4.ip_forward=1 2>/dev/null || exit 1\n")

        // Chain creation (idempotent)
        sb.append("\$IPT -w -N $CHAIN_FWD 2>/dev/null || true\n")
        sb.append("\$IPT -w -N $CHAIN_ACL 2>/dev/null || true\n")
        sb.append("\$IPT -w -t nat -N $CHAIN_MASQ 2>/dev/null || true\n")

        // Hook chains into parent tables (idempotent)
        sb.append("\$IPT -w -C FORWARD -j $CHAIN_FWD 2>/dev/null || \$IPT -w -I FORWARD 1 -j $CHAIN_FWD\n")
        sb.append("\$IPT -w -t nat -C POSTROUTING -j $CHAIN_MASQ 2>/dev/null || \$IPT -w -t nat -I POSTROUTING 1 -j $CHAIN_MASQ\n")

        // The trailing || true on these lines lets the script continue on devices where the
        // tetherctrl chains do not exist.
        if (addUidRedirect) {
            // Also hook the chains at the top of netd's tethering chains.
            sb.append("\$IPT -w -C tetherctrl_FORWARD -j $CHAIN_FWD 2>/dev/null || \$IPT -w -I tetherctrl_FORWARD 1 -j $CHAIN_FWD 2>/dev/null || true\n")
            sb.append("\$IPT -w -t nat -C tetherctrl_nat_POSTROUTING -j $CHAIN_MASQ 2>/dev/null || \$IPT -w -t nat -I tetherctrl_nat_POSTROUTING 1 -j $CHAIN_MASQ 2>/dev/null || true\n")
        }

        // Reject forwarded IPv6 traffic to and from the hotspot interfaces.
        sb.append("\$IP6 -w -N $CHAIN_IP6_FILTER 2>/dev/null || true\n")
        sb.append("\$IP6 -w -C FORWARD -j $CHAIN_IP6_FILTER 2>/dev/null || \$IP6 -w -I FORWARD 1 -j $CHAIN_IP6_FILTER\n")

        // Per-link rules
        for (link in links) {
            // Each link field is quoted here; the unquoted link.iface is still used later as the
            // key into extraHostAddresses.
            val iface = shellQuote(link.iface)
            val subnet = shellQuote(link.hostSubnet)
            val gateway = shellQuote(link.gateway)
            sb.append("sysctl -w net.ipv4.conf.${iface}/rp_filter=0 2>/dev/null || true\n")
            // This line does not depend on the link, so it is emitted once per link; repeating it
            // has no further effect.
            sb.append("sysctl -w net.ipv4.conf.\$TUN/rp_filter=0 2>/dev/null || true\n")
            sb.append("\$IP6 -w -C $CHAIN_IP6_FILTER -i $iface -j REJECT 2>/dev/null || ")
                .append("\$IP6 -w -A $CHAIN_IP6_FILTER -i $iface -j REJECT\n")
            sb.append("\$IP6 -w -C $CHAIN_IP6_FILTER -o $iface -j REJECT 2>/dev/null || ")
                .append("\$IP6 -w -A $CHAIN_IP6_FILTER -o $iface -j REJECT\n")

            // Allow traffic from and to the host subnet
            sb.append("\$IPT -w -C $CHAIN_ACL -i $iface -s $subnet -j ACCEPT 2>/dev/null || ")
                .append("\$IPT -w -I $CHAIN_ACL -i $iface -s $subnet -j ACCEPT\n")
            sb.append("\$IPT -w -C $CHAIN_ACL -o $iface -d $subnet -j ACCEPT 2>/dev/null || ")
                .append("\$IPT -w -I $CHAIN_ACL -o $iface -d $subnet -j ACCEPT\n")
            // ACL rules are inserted with -I, while FWD rules are appended with -A, so within FWD
            // the jumps to ACL come before the REJECT rule that follows.
            sb.append("\$IPT -w -C $CHAIN_FWD -i $iface -j $CHAIN_ACL 2>/dev/null || ")
                .append("\$IPT -w -A $CHAIN_FWD -i $iface -j $CHAIN_ACL\n")
            sb.append("\$IPT -w -C $CHAIN_FWD -o $iface -m state --state RELATED,ESTABLISHED -j $CHAIN_ACL 2>/dev/null || ")
                .append("\$IPT -w -A $CHAIN_FWD -o $iface -m state --state RELATED,ESTABLISHED -j $CHAIN_ACL\n")

            // Reject other forwarded traffic from this interface.
            sb.append("\$IPT -w -C $CHAIN_FWD -i $iface \\! -o $iface -j REJECT 2>/dev/null || ")
                .append("\$IPT -w -A $CHAIN_FWD -i $iface \\! -o $iface -j REJECT\n")

            // MASQUERADE subnet traffic leaving via $TUN.
            sb.append("\$IPT -w -t nat -C $CHAIN_MASQ -s $subnet -o \$TUN -j MASQUERADE 2>/dev/null || ")
                .append("\$IPT -w -t nat -A $CHAIN_MASQ -s $subnet -o \$TUN -j MASQUERADE\n")

            // Policy routing
            sb.append("ip route replace default dev \$TUN table \$LOOKUP || exit 1\n")
            // The lookup table gets a default route via $TUN and a link route back to the subnet.
            // The default line above is rewritten identically for every link.
            sb.append("ip route replace $subnet dev $iface scope link table \$LOOKUP || exit 1\n")
            // Each ip rule is deleted before it is added, because ip rule add does not
            // deduplicate. Without the delete, every rerun would stack another copy at the same
            // priority.
            sb.append("ip rule del iif \$TUN to $subnet lookup \$LOOKUP priority $RULE_PRIORITY_RETURN 2>/dev/null || true\n")
            sb.append("ip rule add iif \$TUN to $subnet lookup \$LOOKUP priority $RULE_PRIORITY_RETURN || exit 1\n")
            sb.append("ip rule del iif $iface lookup \$LOOKUP priority $RULE_PRIORITY_UPSTREAM 2>/dev/null || true\n")
            // Every packet arriving on the hotspot interface uses the lookup table at 17800. If
            // that table yields no route, evaluation falls through to the unreachable rule at
            // 17980 rather than to later system rules. A failed add exits the script.
            sb.append("ip rule add iif $iface lookup \$LOOKUP priority $RULE_PRIORITY_UPSTREAM || exit 1\n")
            sb.append("ip rule del iif $iface unreachable priority $RULE_PRIORITY_UPSTREAM_DISABLE_SYSTEM 2>/dev/null || true\n")
            sb.append("ip rule add iif $iface unreachable priority $RULE_PRIORITY_UPSTREAM_DISABLE_SYSTEM || exit 1\n")

            // DNAT DNS queries sent to the gateway (TCP and UDP port 53) to the DNS server.
            sb.append("\$IPT -w -t nat -C PREROUTING -i $iface -p tcp -d $gateway --dport 53 -j DNAT --to-destination $dnsServer 2>/dev/null || ")
                .append("\$IPT -w -t nat -A PREROUTING -i $iface -p tcp -d $gateway --dport 53 -j DNAT --to-destination $dnsServer\n")
            // Only queries addressed to the gateway itself are rewritten, so DNS sent to other
            // servers is left to the normal forwarding path.
            sb.append("\$IPT -w -t nat -C PREROUTING -i $iface -p udp -d $gateway --dport 53 -j DNAT --to-destination $dnsServer 2>/dev/null || ")
                .append("\$IPT -w -t nat -A PREROUTING -i $iface -p udp -d $gateway --dport 53 -j DNAT --to-destination $dnsServer\n")

            // Route traffic to the DNS server from this interface via the lookup table.
            sb.append("ip rule del to $dnsServer iif $iface lookup \$LOOKUP priority $RULE_PRIORITY_DNS 2>/dev/null || true\n")
            // DNAT in PREROUTING runs before the routing decision, so this rule sees the rewritten
            // destination. Unlike the other rule adds, a failure here does not stop the script.
            sb.append("ip rule add to $dnsServer iif $iface lookup \$LOOKUP priority $RULE_PRIORITY_DNS 2>/dev/null || true\n")

            // Matching allow and masquerade rules in netd's tethering chains.
            if (addUidRedirect) {
                // These rules use -A and end in || true, so a missing tetherctrl_FORWARD or
                // tetherctrl_nat_POSTROUTING chain does not abort the script.
                sb.append("\$IPT -w -C tetherctrl_FORWARD -i $iface -o \$TUN -s $subnet -j ACCEPT 2>/dev/null || ")
                    .append("\$IPT -w -A tetherctrl_FORWARD -i $iface -o \$TUN -s $subnet -j ACCEPT 2>/dev/null || true\n")
                sb.append("\$IPT -w -C tetherctrl_FORWARD -i \$TUN -o $iface -d $subnet -m state --state RELATED,ESTABLISHED -j ACCEPT 2>/dev/null || ")
                    .append("\$IPT -w -A tetherctrl_FORWARD -i \$TUN -o $iface -d $subnet -m state --state RELATED,ESTABLISHED -j ACCEPT 2>/dev/null || true\n")
                sb.append("\$IPT -w -t nat -C tetherctrl_nat_POSTROUTING -s $subnet -o \$TUN -j MASQUERADE 2>/dev/null || ")
                    .append("\$IPT -w -t nat -A tetherctrl_nat_POSTROUTING -s $subnet -o \$TUN -j MASQUERADE 2>/dev/null || true\n")
            }

            // Extra host addresses allowed on this interface
            val extras = extraHostAddresses[link.iface] ?: emptySet()
            // An interface with no entry in the map gets no extra rules. Each address gets the
            // same pair of ACCEPT rules, in and out, that the subnet gets.
            for (extra in extras) {
                val extraIp = shellQuote(extra)
                sb.append("\$IPT -w -C $CHAIN_ACL -i $iface -s $extraIp -j ACCEPT 2>/dev/null || ")
                    .append("\$IPT -w -I $CHAIN_ACL -i $iface -s $extraIp -j ACCEPT\n")
                sb.append("\$IPT -w -C $CHAIN_ACL -o $iface -d $extraIp -j ACCEPT 2>/dev/null || ")
                    .append("\$IPT -w -I $CHAIN_ACL -o $iface -d $extraIp -j ACCEPT\n")
            }
        }

        return sb.toString()
    }

    /**
     * Removes what apply installs, plus the netd tethering rules whether or not apply added them,
     * plus REDIRECT rules when redirectPort is positive. The arguments should match those given to
     * apply, since every delete names the exact rule spec. The exit status is 0 only if all four
     * chains are gone at the end.
     */
    fun cleanup(
        tunIface: String?,
        lookupTable: Int?,
        links: List<HotspotInterfaces.Link>,
        extraHostAddresses: Map<String, Set<String>>,
        iptCmd: String,
        systemDnsServer: String,
        redirectPort: Int,
    ): String {
        val sb = StringBuilder()
        sb.append("IP6=ip6tables\n")
        sb.append("[ -x \"\$(command -v \$IP6)\" ] || IP6=ip6tables-legacy\n")
        val ipt = shellQuote(iptCmd)
        val dnsServer = shellQuote(systemDnsServer)
        sb.append("IPT=$ipt\n")
        // With a null tunnel the script falls back to the name tun0. With a null table LOOKUP
        // becomes 0, which the check further down uses to skip the table-based ip rule deletes.
        sb.append("TUN=${tunIface?.let(::shellQuote) ?: "tun0"}\n")
        sb.append("LOOKUP=${lookupTable ?: 0}\n")
        sb.append("RPORT=$redirectPort\n")
        // Fail early if the iptables backend cannot list the chains.
        sb.append("\$IPT -w -L FORWARD -n >/dev/null 2>&1 || exit 1\n")
        sb.append("\$IPT -w -t nat -L POSTROUTING -n >/dev/null 2>&1 || exit 1\n")

        // Dedupe on iface so each interface's rules are removed once; the last
        // Link given for an interface is used.
        val linksByIface = LinkedHashMap<String, HotspotInterfaces.Link>()
        // LinkedHashMap keeps an interface at the position where it first appeared, even when a
        // later Link for it replaces the value.
        for (link in links) {
            linksByIface[link.iface] = link
        }

        for ((iface, link) in linksByIface) {
            val ifaceQ = shellQuote(iface)
            val subnet = shellQuote(link.hostSubnet)
            val gateway = shellQuote(link.gateway)
            // Remove the extra host rules installed by apply().
            val extras = extraHostAddresses[iface] ?: emptySet()
            for (extra in extras) {
                val extraIp = shellQuote(extra)
                // The while/-D idiom repeats the delete until iptables finds no matching rule.
                // This removes every duplicate left by repeated apply runs, and its failure is
                // never an error.
                sb.append("while \$IPT -w -D $CHAIN_ACL -i $ifaceQ -s $extraIp -j ACCEPT 2>/dev/null; do :; done\n")
                sb.append("while \$IPT -w -D $CHAIN_ACL -o $ifaceQ -d $extraIp -j ACCEPT 2>/dev/null; do :; done\n")
            }
            sb.append("while \$IPT -w -D $CHAIN_ACL -i $ifaceQ -s $subnet -j ACCEPT 2>/dev/null; do :; done\n")
            sb.append("while \$IPT -w -D $CHAIN_ACL -o $ifaceQ -d $subnet -j ACCEPT 2>/dev/null; do :; done\n")

            // These REDIRECT specs are not produced by apply. They are deleted only when a
            // positive port is given, so redirectPort 0 skips all four lines.
            if (redirectPort > 0) {
                sb.append("while \$IPT -w -t nat -D PREROUTING -i $ifaceQ -s $subnet \\! -d $gateway -p tcp -j REDIRECT --to-ports $redirectPort 2>/dev/null; do :; done\n")
                sb.append("while \$IPT -w -t nat -D PREROUTING -i $ifaceQ -s $subnet -p udp --dport 53 -j REDIRECT --to-ports $redirectPort 2>/dev/null; do :; done\n")
                sb.append("while \$IPT -w -t nat -D tetherctrl_nat_PREROUTING -i $ifaceQ -s $subnet \\! -d $gateway -p tcp -j REDIRECT --to-ports $redirectPort 2>/dev/null; do :; done\n")
                sb.append("while \$IPT -w -t nat -D tetherctrl_nat_PREROUTING -i $ifaceQ -s $subnet -p udp --dport 53 -j REDIRECT --to-ports $redirectPort 2>/dev/null; do :; done\n")
            }

            // No addUidRedirect flag is passed here, so these deletes are always emitted; when the
            // rule or chain is absent, the loop simply ends.
            sb.append("while \$IPT -w -D tetherctrl_FORWARD -i $ifaceQ -o \$TUN -s $subnet -j ACCEPT 2>/dev/null; do :; done\n")
            sb.append("while \$IPT -w -D tetherctrl_FORWARD -i \$TUN -o $ifaceQ -d $subnet -m state --state RELATED,ESTABLISHED -j ACCEPT 2>/dev/null; do :; done\n")
            sb.append("while \$IPT -w -t nat -D tetherctrl_nat_POSTROUTING -s $subnet -o \$TUN -j MASQUERADE 2>/dev/null; do :; done\n")

            sb.append("while \$IP6 -w -D $CHAIN_IP6_FILTER -i $ifaceQ -j REJECT 2>/dev/null; do :; done\n")
            sb.append("while \$IP6 -w -D $CHAIN_IP6_FILTER -o $ifaceQ -j REJECT 2>/dev/null; do :; done\n")
            // The per-interface jumps and REJECT are removed here so that the chain hooks and
            // flushes below operate on chains without these rules.
            sb.append("while \$IPT -w -D $CHAIN_FWD -i $ifaceQ -j $CHAIN_ACL 2>/dev/null; do :; done\n")
            sb.append("while \$IPT -w -D $CHAIN_FWD -o $ifaceQ -m state --state RELATED,ESTABLISHED -j $CHAIN_ACL 2>/dev/null; do :; done\n")
            sb.append("while \$IPT -w -D $CHAIN_FWD -i $ifaceQ \\! -o $ifaceQ -j REJECT 2>/dev/null; do :; done\n")
            sb.append("while \$IPT -w -t nat -D $CHAIN_MASQ -s $subnet -o \$TUN -j MASQUERADE 2>/dev/null; do :; done\n")
            sb.append("while \$IPT -w -t nat -D PREROUTING -i $ifaceQ -p tcp -d $gateway --dport 53 -j DNAT --to-destination $dnsServer 2>/dev/null; do :; done\n")
            sb.append("while \$IPT -w -t nat -D PREROUTING -i $ifaceQ -p udp -d $gateway --dport 53 -j DNAT --to-destination $dnsServer 2>/dev/null; do :; done\n")
            // These rule specs include lookup $LOOKUP, so they can only match a real table; with
            // LOOKUP=0 they are skipped.
            if ((lookupTable ?: 0) > 0) {
                sb.append("while ip rule del iif \$TUN to $subnet lookup \$LOOKUP priority $RULE_PRIORITY_RETURN 2>/dev/null; do :; done\n")
                sb.append("while ip rule del iif $ifaceQ lookup \$LOOKUP priority $RULE_PRIORITY_UPSTREAM 2>/dev/null; do :; done\n")
                sb.append("while ip rule del to $dnsServer iif $ifaceQ lookup \$LOOKUP priority $RULE_PRIORITY_DNS 2>/dev/null; do :; done\n")
            }
            // The unreachable rule is removed regardless of the lookup table.
            sb.append("while ip rule del iif $ifaceQ unreachable priority $RULE_PRIORITY_UPSTREAM_DISABLE_SYSTEM 2>/dev/null; do :; done\n")
        }

        // Jumps into the chains are deleted before -F and -X, because iptables refuses to delete a
        // chain that is still referenced. Flushing comes before -X because a chain must also be
        // empty to be deleted.
        sb.append("while \$IPT -w -D FORWARD -j $CHAIN_FWD 2>/dev/null; do :; done\n")
        sb.append("while \$IPT -w -D tetherctrl_FORWARD -j $CHAIN_FWD 2>/dev/null; do :; done\n")
        sb.append("while \$IPT -w -t nat -D POSTROUTING -j $CHAIN_MASQ 2>/dev/null; do :; done\n")
        sb.append("while \$IPT -w -t nat -D tetherctrl_nat_POSTROUTING -j $CHAIN_MASQ 2>/dev/null; do :; done\n")
        sb.append("\$IPT -w -F $CHAIN_FWD 2>/dev/null || true\n")
        sb.append("\$IPT -w -X $CHAIN_FWD 2>/dev/null || true\n")
        sb.append("\$IPT -w -F $CHAIN_ACL 2>/dev/null || true\n")
        sb.append("\$IPT -w -X $CHAIN_ACL 2>/dev/null || true\n")
        sb.append("\$IPT -w -t nat -F $CHAIN_MASQ 2>/dev/null || true\n")
        sb.append("\$IPT -w -t nat -X $CHAIN_MASQ 2>/dev/null || true\n")
        sb.append("while \$IP6 -w -D FORWARD -j $CHAIN_IP6_FILTER 2>/dev/null; do :; done\n")
        sb.append("\$IP6 -w -F $CHAIN_IP6_FILTER 2>/dev/null || true\n")
        sb.append("\$IP6 -w -X $CHAIN_IP6_FILTER 2>/dev/null || true\n")
        // Flush the route table only when it is the default one in use.
        if (lookupTable == ROUTE_TABLE) {
            sb.append("ip route flush table $ROUTE_TABLE 2>/dev/null || true\n")
        }

        // Release netd's IP forwarding request.
        sb.append("ndc ipfwd disable ts_hotspot 2>/dev/null || true\n")

        // Final verification: fail if any chain still exists.
        sb.append("if \$IPT -w -S $CHAIN_FWD >/dev/null 2>&1; then exit 1; fi\n")
        // -S succeeds only while the chain exists, so any leftover chain makes the script exit 1.
        sb.append("if \$IPT -w -S $CHAIN_ACL >/dev/null 2>&1; then exit 1; fi\n")
        sb.append("if \$IPT -w -t nat -S $CHAIN_MASQ >/dev/null 2>&1; then exit 1; fi\n")
        sb.append("if \$IP6 -w -S $CHAIN_IP6_FILTER >/dev/null 2>&1; then exit 1; fi\n")
        // An explicit final success status once all checks have passed.
        sb.append("true\n")

        return sb.toString()
    }

    /**
     * Reads rule lines in the -A CHAIN option form and keeps only nat PREROUTING or
     * tetherctrl_nat_PREROUTING REDIRECT rules whose interface and source match a link. It deletes
     * them only in the tcp or udp-DNS shape that cleanup also removes, and returns one
     * while-delete line per matching rule.
     */
    fun legacyRedirectCleanup(
        rules: String,
        links: List<HotspotInterfaces.Link>,
        iptCmd: String,
    ): String {
        val sb = StringBuilder()
        val allowedChains = setOf("PREROUTING", "tetherctrl_nat_PREROUTING")
        for (line in rules.lineSequence()) {
            val tokens = line.trim().split(Regex("\\s+"))
            // Lines such as -P PREROUTING ACCEPT or -N chain declarations fail the -A check or the
            // length check and are skipped.
            if (tokens.size < 4 || tokens[0] != "-A" || tokens[1] !in allowedChains) continue

            var i = 2
            var destinationNegated = false
            val options = mutableMapOf<String, String>()
            var valid = true
            while (i < tokens.size) {
                // The ! is consumed alone, advancing i by one, so -d and its address are read as a
                // normal option pair on the next pass.
                if (tokens[i] == "!" && i + 1 < tokens.size && tokens[i + 1] == "-d") {
                    destinationNegated = true
                    i += 1
                    continue
                }
                // Any option outside this set, or an option with no value, marks the line invalid,
                // so rules carrying other matches are left in place.
                if (tokens[i] !in setOf("-i", "-s", "-d", "-p", "-m", "--dport", "-j", "--to-ports") ||
                    i + 1 >= tokens.size
                ) {
                    valid = false
                    break
                }
                // put returns the previous value, so a repeated option such as a second -m makes
                // the line invalid instead of silently overwriting the first.
                if (options.put(tokens[i], tokens[i + 1]) != null) {
                    valid = false
                    break
                }
                i += 2
            }
            if (!valid || options["-j"] != "REDIRECT") continue

            // A port range such as 8000-8100, or a number outside 1..65535, yields no usable port
            // and the line is skipped.
            val toPorts = options["--to-ports"]?.toIntOrNull()
            if (toPorts == null || toPorts !in 1..65535) continue
            // Only remove rules belonging to a known hotspot link.
            val link = links.firstOrNull {
                it.iface == options["-i"] && it.hostSubnet == options["-s"]
            } ?: continue
            val protocol = options["-p"]
            val gateway = options["-d"]?.removeSuffix("/32")
            val port = options["--dport"]
            // The tcp shape is -p tcp [-m tcp] ! -d gateway with no --dport. The udp shape is -p
            // udp [-m udp] --dport 53 with no -d. These match the two REDIRECT forms that cleanup
            // deletes.
            val tcpLegacy = protocol == "tcp" && destinationNegated &&
                gateway == link.gateway && port == null &&
                (options["-m"] == null || options["-m"] == "tcp")
            val udpDnsLegacy = protocol == "udp" && !destinationNegated &&
                options["-d"] == null && port == "53" &&
                (options["-m"] == null || options["-m"] == "udp")
            if (!tcpLegacy && !udpDnsLegacy) continue

            // Dropping -A leaves the chain name followed by the options, and each token is quoted.
            // -A PREROUTING -i wlan0 … becomes 'PREROUTING' '-i' 'wlan0' …, and the ! token
            // becomes '!'.
            val command = tokens.drop(1).joinToString(" ", transform = ::shellQuote)
            sb.append("while ${shellQuote(iptCmd)} -w -t nat -D $command 2>/dev/null; do :; done\n")
        }
        return sb.toString()
    }
}
