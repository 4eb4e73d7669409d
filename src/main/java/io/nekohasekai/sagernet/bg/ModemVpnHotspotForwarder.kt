/*
 * Routes traffic from devices on the phone's hotspot or tether interfaces through the VPN tun
 * interface, using root shell scripts that add ip rules, a routing table and iptables/ip6tables
 * chains. Broadcasts about tethering state and a repeating watchdog both call tryApply, which
 * checks root, finds the tun and the tethered links, then either confirms the existing rules,
 * restores them, or tears everything down and applies again. The applied snapshot, the stored
 * cleanup script and the pending-cleanup flag in DataStore are shared state: the cleanup script is
 * saved before rules are added, so teardown can undo them later, even from a later process.
 */
package io.nekohasekai.sagernet.bg

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.utils.RootShell

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

object ModemVpnHotspotForwarder {
    private const val TAG = "ModemHotspotRoot"

    /**
     * Routing table number used as the lookup table in every apply, verify and cleanup script.
     */
    private const val ROUTE_TABLE = 20149
    private const val RULE_PRIORITY_UPSTREAM = 17800
    private const val RULE_PRIORITY_UPSTREAM_DISABLE_SYSTEM = 17980
    private const val RULE_PRIORITY_DNS = 17700
    private const val RULE_PRIORITY_RETURN = 17750
    private const val CHAIN_ACL = "ts_hotspot_acl"
    private const val CHAIN_FWD = "ts_hotspot_fwd"
    private const val CHAIN_MASQ = "ts_hotspot_masquerade"
    private const val CHAIN_IP6_FILTER = "ts_hotspot_filter"

    /**
     * IPv4 address that marks the preferred tun interface in findVpnTunInterface.
     */
    private const val VPN_CLIENT_ADDR = "172.19.0.1"
    private const val APPLY_DEBOUNCE_MS = 3_000L

    /**
     * Set for the length of one apply attempt, so an attempt that arrives while another is running
     * returns the current state at once.
     */
    private val applyInProgress = AtomicBoolean(false)
    private val lastApplyAttemptMs = AtomicLong(0L)

    /**
     * Snapshot of what the last successful apply used; tryApplyInternal compares it field by field
     * with a fresh discovery to decide between verifying in place and a full reapply.
     */
    data class Applied(
        val tun: String,
        val tunLookup: Int,
        val links: List<HotspotInterfaces.Link>,
        val iptablesBin: String,
        val clientIps: Map<String, Set<String>>,
    )

    @Volatile
    private var applied: Applied? = null

    /**
     * Reason for the most recent failed attempt; reset to NONE at the start of each
     * tryApplyInternal run.
     */
    @Volatile
    var lastFailure: ModemHotspotBridgeFailure = ModemHotspotBridgeFailure.NONE
        private set

    private var apStateReceiver: BroadcastReceiver? = null
    private var receiverContext: Context? = null
    private var watchdogJob: Job? = null

    @Volatile
    private var lastDiscoveredLinks: List<HotspotInterfaces.Link> = emptyList()

    fun shouldBeActive(): Boolean = DataStore.modemRootHotspotBridgeActive()

    /**
     * The application context is kept so that the receiver can later be unregistered and discovery
     * can run without a caller's context; a second call does nothing while a receiver is
     * registered.
     */
    fun registerApStateReceiver(context: Context) {
        if (!shouldBeActive()) return
        if (apStateReceiver != null) return
        val app = context.applicationContext
        receiverContext = app
        val filter =
            IntentFilter().apply {
                addAction("android.net.wifi.WIFI_AP_STATE_CHANGED")
                addAction("android.net.conn.TETHER_STATE_CHANGED")
                addAction("android.hardware.usb.action.USB_STATE")
            }
        val receiver =
            object : BroadcastReceiver() {
                // Each Wi-Fi AP, tether or USB broadcast waits 2 s and then runs a forced apply,
                // which skips the debounce.
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (!shouldBeActive()) return
                    runOnDefaultDispatcher {
                        delay(2000)
                        tryApply(app, force = true)
                    }
                }
            }
        app.registerReceiver(receiver, filter)
        apStateReceiver = receiver
        startWatchdog(app)
    }

    fun unregisterApStateReceiver(context: Context? = receiverContext) {
        val ctx = context ?: receiverContext ?: return
        // runCatching hides the exception thrown when the receiver is no longer registered.
        apStateReceiver?.let { runCatching { ctx.applicationContext.unregisterReceiver(it) } }
        apStateReceiver = null
        receiverContext = null
    }

    /**
     * Synchronized with teardown and cleanupOrphanRules, so the receiver coroutine, the watchdog
     * and outside callers never run scripts at the same time.
     */
    @Synchronized
    fun tryApply(context: Context? = null, force: Boolean = false): Boolean {
        if (!shouldBeActive()) return false
        val now = System.currentTimeMillis()
        // Debounce repeated attempts unless forced
        if (!force && now - lastApplyAttemptMs.get() < APPLY_DEBOUNCE_MS) {
            return applied != null
        }
        if (!applyInProgress.compareAndSet(false, true)) {
            return applied != null
        }
        lastApplyAttemptMs.set(now)
        try {
            return tryApplyInternal(context)
        } finally {
            applyInProgress.set(false)
        }
    }

    /**
     * Checks run in a fixed order (root, tun, tun ifindex, hotspot links) and each failure sets
     * its own lastFailure. Rules are only built once all of them pass.
     */
    private fun tryApplyInternal(context: Context? = null): Boolean {
        lastFailure = ModemHotspotBridgeFailure.NONE
        if (!RootShell.probeRootAccess()) {
            lastFailure = ModemHotspotBridgeFailure.NO_ROOT
            return false
        }
        val ctx = context ?: receiverContext ?: app.applicationContext
        val tun = findVpnTunInterface()
        if (tun == null) {
            lastFailure = ModemHotspotBridgeFailure.NO_VPN_TUN
            Logs.w("$TAG: VPN tun not found")
            return false
        }
        if (interfaceIfindex(tun) <= 0) {
            lastFailure = ModemHotspotBridgeFailure.NO_VPN_TUN
            Logs.w("$TAG: tun ifindex not found for $tun")
            return false
        }

        val links = discoverHotspotLinks(ctx)
        lastDiscoveredLinks = links
        if (links.isEmpty()) {
            lastFailure = ModemHotspotBridgeFailure.NO_HOTSPOT
            Logs.w("$TAG: hotspot not active")
            // With no hotspot, rules left from an earlier apply or an interrupted one are removed,
            // so they do not keep routing a subnet that is gone.
            if (applied != null || DataStore.modemRootHotspotRulesPendingCleanup) {
                fullTeardownInternal(ctx)
            }
            return false
        }

        val iptablesBin = resolveIptablesBinary()
        val tetherCtrl = hasTetherCtrlChains(iptablesBin)
        // The client map is always empty here, so scripts receive no extra host addresses.
        val clientIps = emptyMap<String, Set<String>>()

        val currentlyApplied = applied
        // Same tun, links and iptables binary: the rules are first checked in place; if they are
        // missing they are re-added without a teardown; if that also fails, control falls through
        // to the full teardown and apply.
        if (currentlyApplied != null &&
            currentlyApplied.tun == tun &&
            currentlyApplied.tunLookup == ROUTE_TABLE &&
            currentlyApplied.links == links &&
            currentlyApplied.iptablesBin == iptablesBin
        ) {
            if (verifyBridge(ROUTE_TABLE, links)) {
                ensureWatchdog(ctx)
                return true
            }
            if (applyBridge(tun, ROUTE_TABLE, links, clientIps, iptablesBin, tetherCtrl)) {
                applied = Applied(tun, ROUTE_TABLE, links, iptablesBin, clientIps)
                startWatchdog(ctx)
                Logs.d("$TAG: bridge reconciled (rules restored)")
                return true
            }
        }

        // Teardown runs before the new apply so the stored cleanup script is run and cleared;
        // otherwise applyBridge refuses to run while that script exists and nothing is applied.
        fullTeardownInternal(ctx)
        if (applyBridge(tun, ROUTE_TABLE, links, clientIps, iptablesBin, tetherCtrl)) {
            applied = Applied(tun, ROUTE_TABLE, links, iptablesBin, clientIps)
            startWatchdog(ctx)
            Logs.d(
                "$TAG: bridge OK tun=$tun lookup=$ROUTE_TABLE IPv4 TCP/UDP tetherctrl=$tetherCtrl links=${
                    links.map { "${it.iface}/${it.hostSubnet}" }
                } clients=${clientIps.values.sumOf { it.size }}",
            )
            return true
        }
        lastFailure = ModemHotspotBridgeFailure.IPTABLES
        logDiagnostics(tun, ROUTE_TABLE, links)
        return false
    }

    private fun ensureWatchdog(context: Context) {
        if (watchdogJob == null && applied != null) {
            startWatchdog(context)
        }
    }

    /**
     * The loop runs every 8 s for as long as the bridge setting is on, and each pass is an
     * unforced tryApply. The 8 s gap is longer than the 3 s debounce, so each pass runs unless
     * another attempt is in progress. The job clears its own reference on exit so a later call can
     * start a new one.
     */
    private fun startWatchdog(context: Context) {
        if (watchdogJob != null) return
        val app = context.applicationContext
        watchdogJob =
            runOnDefaultDispatcher {
                while (shouldBeActive()) {
                    delay(8_000)
                    if (!shouldBeActive()) break
                    tryApply(app, force = false)
                }
                watchdogJob = null
            }
    }

    private fun stopWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = null
    }

    private fun applyBridge(
        tun: String,
        lookup: Int,
        links: List<HotspotInterfaces.Link>,
        clientIps: Map<String, Set<String>>,
        iptablesBin: String,
        tetherCtrl: Boolean,
    ): Boolean {
        // A stored cleanup script with nothing applied means earlier rules were never removed, so
        // applying is refused until teardown has cleared that script.
        if (DataStore.modemRootHotspotCleanupScript.isNotBlank() && applied == null) {
            return false
        }
        // The cleanup script is written only when none is stored, so the first apply's undo script
        // and offload value are kept through later re-applies.
        if (DataStore.modemRootHotspotCleanupScript.isBlank()) {
            // Remember the previous tether offload setting so the cleanup script can restore it
            val offloadPrev =
                RootShell.execSuCapture("settings get global tether_offload_disabled")?.trim() ?: ""
            // Output "0" or "1" is restored as is, and "null" is treated as unset and deleted on
            // cleanup. Any other output, including a failed read, adds no restore line.
            val offloadRestore =
                when (offloadPrev) {
                    "0" -> "settings put global tether_offload_disabled $offloadPrev 2>/dev/null || true\n"
                    "1" -> "settings put global tether_offload_disabled $offloadPrev 2>/dev/null || true\n"
                    "null" -> "settings delete global tether_offload_disabled 2>/dev/null || true\n"
                    else -> ""
                }
            DataStore.modemRootHotspotCleanupScript =
                buildCleanupScript(tun, lookup, links, clientIps, iptablesBin) + offloadRestore
        }
        // The flag is set before the apply script runs, so a crash or failure partway through
        // still leaves the rules marked for cleanup.
        DataStore.modemRootHotspotRulesPendingCleanup = true
        val script = buildApplyScript(tun, lookup, links, clientIps, iptablesBin, tetherCtrl)
        if (!RootShell.execSuScript(script)) {
            return false
        }
        return verifyBridge(lookup, links)
    }

    @Synchronized
    fun cleanupOrphanRules(context: Context = app.applicationContext) {
        // Runs only while the service is disconnected and nothing is applied, so it never removes
        // rules that are in use.
        if (DataStore.serviceState.connected) return
        if (applied != null) return
        fullTeardownInternal(context)
    }

    @Synchronized
    fun teardown() {
        // The watchdog and receiver are stopped first so neither can re-apply rules during
        // teardown. Unregistering clears receiverContext, so the next line always falls back to
        // the application context.
        stopWatchdog()
        unregisterApStateReceiver()
        fullTeardownInternal(receiverContext ?: app.applicationContext)
        applied = null
        lastDiscoveredLinks = emptyList()
    }

    fun isBridgeApplied(): Boolean = applied != null

    private fun fullTeardownInternal(context: Context) {
        // Skips all root calls only when nothing is applied, no links are remembered, no cleanup
        // is pending and the bridge setting is off.
        if (applied == null && lastDiscoveredLinks.isEmpty() &&
            !DataStore.modemRootHotspotRulesPendingCleanup && !shouldBeActive()
        ) {
            return
        }
        val cleanup = DataStore.modemRootHotspotCleanupScript
        // A stored script takes precedence. The pending flag and script are cleared only if it
        // succeeds, but applied is cleared either way.
        if (cleanup.isNotBlank()) {
            if (RootShell.execSuScript(cleanup)) {
                DataStore.modemRootHotspotRulesPendingCleanup = false
                DataStore.modemRootHotspotCleanupScript = ""
            }
            applied = null
            return
        }
        // Without a stored script, a cleanup is rebuilt from the current snapshot or from
        // discovery. It is prefixed with removal of redirect rules found by listing both nat
        // PREROUTING chains.
        val current = applied
        val bin = current?.iptablesBin ?: resolveIptablesBinary()
        val links = current?.links ?: emptyList()
        val discovered = if (links.isEmpty()) lastDiscoveredLinks else links
        val ifaces = discovered.ifEmpty { discoverHotspotLinks(context) }
        val clientIps = current?.clientIps ?: emptyMap()
        val chainsToScan = listOf("PREROUTING", "tetherctrl_nat_PREROUTING").joinToString("\n") { chain ->
            RootShell.execSuCapture(
                "$bin -w -t nat -S $chain 2>/dev/null",
            ).orEmpty()
        }
        if (RootShell.execSuScript(
                HotspotRoutingScripts.legacyRedirectCleanup(chainsToScan, ifaces, bin) +
                    buildCleanupScript(
                        current?.tun,
                        current?.tunLookup,
                        ifaces,
                        clientIps,
                        bin,
                    ),
            )
        ) {
            DataStore.modemRootHotspotRulesPendingCleanup = false
        }
        applied = null
    }

    /** The hotspot links last found, or found now when none are remembered. */
    fun hotspotLinks(context: Context? = null): List<HotspotInterfaces.Link> {
        val ctx = context ?: receiverContext ?: app.applicationContext
        return if (lastDiscoveredLinks.isNotEmpty()) lastDiscoveredLinks else discoverHotspotLinks(ctx)
    }

    /**
     * Returns an empty string when no links are found, otherwise each interface with its subnet,
     * an arrow to the tun name or "tun?", and a suffix that depends on whether a bridge is
     * applied.
     */
    fun hotspotInterfaceSummary(context: Context? = null): String {
        val links = hotspotLinks(context)
        if (links.isEmpty()) return ""
        val tun = findVpnTunInterface() ?: "tun?"
        val ifaces = links.joinToString(", ") { "${it.iface} (${it.hostSubnet})" }
        val bridge = if (isBridgeApplied()) " (мост активен, TCP/UDP)" else " (ожидание VPN/настройки моста)"
        return "$ifaces → $tun$bridge"
    }

    /**
     * Returns the first candidate that can list both nat POSTROUTING and filter FORWARD as root,
     * and "iptables" when none can.
     */
    private fun resolveIptablesBinary(): String {
        val candidates = listOf("iptables", "/system/bin/iptables", "iptables-legacy")
        for (bin in candidates) {
            val probe =
                "$bin -w -t nat -L POSTROUTING -n >/dev/null 2>&1 && " +
                    "$bin -w -t filter -L FORWARD -n >/dev/null 2>&1"
            if (RootShell.execSu(probe)) return bin
        }
        return "iptables"
    }

    /**
     * Wraps in single quotes and turns each embedded quote into '\'' ; for example a'b becomes
     * 'a'\''b'.
     */
    private fun shellQuote(value: String): String = "'${value.replace("'", "'\\''")}'"

    private fun shellQuoteForSh(value: String): String = shellQuote(value)

    private fun resolveHotspotDns(): String {
        val dns = DataStore.remoteDns.trim().substringBefore("/")
        if (dns.split('.').size != 4 || dns.split('.').any { part -> part.any { !it.isDigit() } || part.toIntOrNull() !in 0..255 }) {
            return "8.8.8.8"
        }
        return dns
    }

    /**
     * True only when the listing succeeds and contains the chain header; a null result from the
     * shell gives false. The result enables the UID redirect in the apply script.
     */
    private fun hasTetherCtrlChains(bin: String): Boolean =
        RootShell.execSuCapture("$bin -w -t filter -L tetherctrl_FORWARD -n 2>/dev/null")
            ?.contains("Chain tetherctrl_FORWARD") == true

    private fun buildApplyScript(
        tun: String,
        lookup: Int,
        links: List<HotspotInterfaces.Link>,
        clientIps: Map<String, Set<String>>,
        iptablesBin: String,
        hasTetherCtrl: Boolean,
    ): String = HotspotRoutingScripts.apply(
        tunIface = tun,
        lookupTable = lookup,
        links = links,
        extraHostAddresses = clientIps,
        iptCmd = iptablesBin,
        addUidRedirect = hasTetherCtrl,
        systemDnsServer = resolveHotspotDns(),
    )

    /**
     * With set -e, the first grep -q or iptables -C check that does not match stops the script, so
     * any single missing rule, route or DNS DNAT makes the whole check false. The tun is looked up
     * again rather than taken from the snapshot, so a renamed tun also fails the check.
     */
    private fun verifyBridge(lookup: Int, links: List<HotspotInterfaces.Link>): Boolean {
        val current = applied
        val tun = findVpnTunInterface() ?: return false
        val bin = current?.iptablesBin ?: resolveIptablesBinary()
        val script = buildString {
            appendLine("set -e")
            // Falls back to ip6tables-legacy when ip6tables is not on the root PATH.
            appendLine("IP6=ip6tables; command -v \$IP6 >/dev/null || IP6=ip6tables-legacy")
            appendLine("ip -4 route show table $lookup | grep -q 'default dev $tun'")
            for (link in links) {
                val quotedIface = shellQuote(link.iface)
                val quotedSubnet = shellQuote(link.hostSubnet)
                appendLine("ip -4 rule list | grep -q 'iif ${link.iface} lookup $lookup'")
                appendLine("ip -4 route show table $lookup | grep -q '${link.hostSubnet} dev ${link.iface}'")
                appendLine("$bin -w -C FORWARD -j $CHAIN_FWD")
                appendLine("$bin -w -C $CHAIN_FWD -i $quotedIface -j $CHAIN_ACL")
                appendLine("$bin -w -C $CHAIN_ACL -i $quotedIface -s $quotedSubnet -j ACCEPT")
                appendLine("$bin -w -C $CHAIN_ACL -o $quotedIface -d $quotedSubnet -j ACCEPT")
                appendLine("$bin -w -C $CHAIN_FWD -o $quotedIface -m state --state RELATED,ESTABLISHED -j $CHAIN_ACL")
                appendLine("ip -4 rule list | grep -q 'to ${link.hostSubnet} iif $tun lookup $lookup'")
                appendLine("\$IP6 -w -C FORWARD -j $CHAIN_IP6_FILTER")
                appendLine("\$IP6 -w -C $CHAIN_IP6_FILTER -i $quotedIface -j REJECT")
                appendLine("\$IP6 -w -C $CHAIN_IP6_FILTER -o $quotedIface -j REJECT")
                appendLine("$bin -w -t nat -C POSTROUTING -j $CHAIN_MASQ")
                appendLine("$bin -w -t nat -C $CHAIN_MASQ -s $quotedSubnet -o ${shellQuote(tun)} -j MASQUERADE")
                for (proto in listOf("tcp", "udp")) {
                    appendLine("$bin -w -t nat -C PREROUTING -i $quotedIface -p $proto " +
                        "-d ${shellQuote(link.gateway)} --dport 53 -j DNAT --to-destination " +
                        shellQuote(resolveHotspotDns()))
                }
            }
        }
        return RootShell.execSuScript(script)
    }

    private fun buildCleanupScript(
        tun: String?,
        lookup: Int?,
        links: List<HotspotInterfaces.Link>,
        clientIps: Map<String, Set<String>>,
        iptablesBin: String,
    ): String = HotspotRoutingScripts.cleanup(
        tunIface = tun,
        lookupTable = lookup,
        links = links,
        extraHostAddresses = clientIps,
        iptCmd = iptablesBin,
        systemDnsServer = resolveHotspotDns(),
        redirectPort = DataStore.runtimeHotspotTransparentPort,
    )

    /**
     * The tethered set comes from parsing the tethering dumpsys section. Only when that parse
     * gives null does it use the ConnectivityManager list, where an empty list becomes null. The
     * global-scope IPv4 addresses are then passed with that set to HotspotInterfaces.select.
     */
    private fun discoverHotspotLinks(context: Context): List<HotspotInterfaces.Link> {
        if (!shouldBeActive()) return emptyList()
        val tetherOutput =
            RootShell.execSuCapture(
                "dumpsys tethering | sed -n '/Tether state:/,/Hardware offload:/p'",
            ).orEmpty()
        val tethereds = HotspotInterfaces.tethered(tetherOutput)
            ?: discoverViaConnectivityManager(context).takeIf { it.isNotEmpty() }?.toSet()
        val candidates =
            RootShell.execSuCapture("ip -4 -o addr show scope global 2>/dev/null").orEmpty()
        return HotspotInterfaces.select(candidates, tethereds).map { link ->
            HotspotInterfaces.Link(link.iface, link.gateway, link.hostSubnet)
        }
    }

    /**
     * Looks up getTetheredIfaces through reflection and keeps only non-blank strings. Below API
     * level O, when the method is missing, or on any exception, the result is an empty list.
     */
    private fun discoverViaConnectivityManager(context: Context): List<String> {
        return try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return emptyList()
            }
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val method = cm.javaClass.methods.find { it.name == "getTetheredIfaces" && it.parameterTypes.isEmpty() }
                ?: return emptyList()
            val raw = method.invoke(cm) as? Array<*> ?: return emptyList()
            raw.mapNotNull { it as? String }.filter { it.isNotBlank() }
        } catch (error: Exception) {
            Logs.w("$TAG CM tether ifaces: ${error.message}")
            emptyList()
        }
    }

    /**
     * Reads the ifindex from sysfs as root first. If that is missing or not positive, Java's
     * NetworkInterface is asked, and -1 means the index was not found.
     */
    private fun interfaceIfindex(iface: String): Int {
        val sysfs = RootShell.execSuCapture("cat /sys/class/net/${shellQuoteForSh(iface)}/ifindex 2>/dev/null")?.trim()
        val parsed = sysfs?.toIntOrNull()
        if (parsed != null && parsed > 0) return parsed
        return try {
            NetworkInterface.getByName(iface)?.index ?: -1
        } catch (_: Exception) {
            -1
        }
    }

    /**
     * Prefers an up, non-loopback tun* interface holding the IPv4 client address. Otherwise it
     * takes the first up tun* interface of any kind. Errors while listing interfaces are logged
     * and give null.
     */
    private fun findVpnTunInterface(): String? {
        return try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            // Prefer the tun interface carrying the VPN client address
            val vpn = interfaces.filter { iface ->
                iface.isUp && !iface.isLoopback && iface.name.startsWith("tun")
            }.firstOrNull { iface ->
                Collections.list(iface.inetAddresses).any { addr ->
                    addr is Inet4Address && addr.hostAddress == VPN_CLIENT_ADDR
                }
            }
            vpn?.name ?: interfaces.firstOrNull { iface ->
                iface.isUp && iface.name.startsWith("tun")
            }?.name
        } catch (error: Exception) {
            Logs.w(error)
            null
        }
    }

    /**
     * Logs the first 25 ip rules and the first 20 legacy nat PREROUTING rules after a failed
     * apply.
     */
    private fun logDiagnostics(tun: String, lookup: Int, links: List<HotspotInterfaces.Link>) {
        Logs.w(
            "$TAG diagnostics tun=$tun lookup=$lookup links=${links.joinToString { "${it.iface}/${it.hostSubnet}" }}",
        )
        RootShell.execSuCapture("ip rule list | head -25")?.let { Logs.w("$TAG ip rule:\n$it") }
        RootShell.execSuCapture("iptables-legacy -w -t nat -S PREROUTING 2>/dev/null | head -20")
            ?.let { Logs.w("$TAG nat PREROUTING:\n$it") }
    }
}
