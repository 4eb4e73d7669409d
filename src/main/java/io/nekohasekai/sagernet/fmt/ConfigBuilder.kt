/*
 * Turns a stored profile and the enabled routing rules into the JSON config that the sing-box core
 * runs. The ProxyEntity.buildConfig extension picks the path: URL tests and VPN mode go to
 * buildXrayTunnelConfig, and proxy mode goes to buildConfig with the profile as its own main
 * entry. buildConfig gathers outbounds through buildOutbounds, which flattens chains into
 * detour-linked outbounds, each made by buildOutbound with the tls and v2ray helpers. routeRule
 * turns each RuleEntity into matchers used for both route and DNS rules. DataStore settings are
 * read during the call, so a built config reflects them only as of that moment.
 */
package io.nekohasekai.sagernet.fmt

import com.google.gson.JsonParser
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.RuleEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.fmt.http.HttpBean
import io.nekohasekai.sagernet.fmt.hysteria.HysteriaBean
import io.nekohasekai.sagernet.fmt.internal.ChainBean
import io.nekohasekai.sagernet.fmt.mieru.MieruBean
import io.nekohasekai.sagernet.fmt.naive.NaiveBean
import io.nekohasekai.sagernet.fmt.shadowsocks.ShadowsocksBean
import io.nekohasekai.sagernet.fmt.socks.SOCKSBean
import io.nekohasekai.sagernet.fmt.ssh.SSHBean
import io.nekohasekai.sagernet.fmt.trojan.TrojanBean
import io.nekohasekai.sagernet.fmt.trojan_go.TrojanGoBean
import io.nekohasekai.sagernet.fmt.tuic.TuicBean
import io.nekohasekai.sagernet.fmt.v2ray.StandardV2RayBean
import io.nekohasekai.sagernet.fmt.v2ray.VMessBean
import io.nekohasekai.sagernet.fmt.wireguard.WireGuardBean
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.plugin.PluginManager
import moe.matsuri.nb4a.proxy.anytls.AnyTLSBean
import moe.matsuri.nb4a.proxy.config.ConfigBean
import moe.matsuri.nb4a.proxy.shadowtls.ShadowTLSBean
import moe.matsuri.nb4a.utils.JavaUtil
import moe.matsuri.nb4a.utils.listByLineOrComma

/**
 * The core's config for one run. externalIndex names the local endpoints (olcRTC, TRSL) to start
 * beside it, keyed by their local port; profileTagMap maps profile ids to the outbound tags that carry
 * them; mainEntId is the profile that really runs (an auto balancer's pick).
 */
class ConfigBuildResult(
    val config: String,
    var externalIndex: List<IndexEntity>,
    var mainEntId: Long,
    var profileTagMap: Map<Long, String>,
) {
    /**
     * buildConfig below leaves these three fields at null and 0 on its result.
     */
    var xraySidecarJson: String? = null
    var xraySocksPort = 0
    var hotspotTransparentPort = 0

    /**
     * chain maps each local port to the profile served there. Insertion order is kept because it
     * is a LinkedHashMap.
     */
    data class IndexEntity(val chain: LinkedHashMap<Int, ProxyEntity>)
}

/**
 * routePorts pairs a profile id with a local sidecar port. buildConfig reads such a map to point
 * app rules at a socks outbound on that port.
 */
class XraySidecarResult(val json: String, val defaultTag: String, val routePorts: Map<Long, Int>)

/** The members of a chain profile in order, or the profile itself. */
fun vpnProfileEffectiveChainForRouting(ent: ProxyEntity): List<ProxyEntity> {
    /**
     * A profile whose bean is not a ChainBean routes as itself, in a one-item list.
     */
    val bean = ent.requireBean() as? ChainBean ?: return listOf(ent)
    /**
     * Members keep the order of bean.proxies. An id with no stored profile is dropped, so the
     * result can be shorter than proxies, or empty.
     */
    return bean.proxies.mapNotNull { SagerDatabase.proxyDao.getById(it) }
}

/** True when a member's subscription JSON brings routing rules of its own. */
fun vpnProfileChainJsonDefinesRoutingRules(ent: ProxyEntity) = vpnProfileEffectiveChainForRouting(ent).any {
    // A member that is not a ConfigBean counts as having no rules.
    val bean = it.requireBean() as? ConfigBean ?: return@any false
    // customConfigJson is used over config when it is set. A parse error, a non-object root, a
    // missing routing object or a missing rules array each becomes false through runCatching. Only
    // a non-empty rules array counts as true.
    runCatching {
        JsonParser.parseString(bean.customConfigJson ?: bean.config).asJsonObject
            .getAsJsonObject("routing").getAsJsonArray("rules").size() > 0
    }.getOrDefault(false)
}

/**
 * In VPN mode, and for URL tests, the profile runs through the Xray sidecar (buildXrayTunnelConfig);
 * in proxy mode the core dials it itself.
 */
fun ProxyEntity.buildConfig(forTest: Boolean = false): ConfigBuildResult =
    if (forTest || DataStore.serviceMode == "vpn") buildXrayTunnelConfig(this, forTest)
    else buildConfig(this, false, false, false, this, emptyMap())

/**
 * The core's own (sing-box) config. forExport leaves out the inbounds and the rules (URL tests and
 * exports). With viaSidecar, proxy is the sidecar's local socks inbound, which applies every rule but
 * app rules, so only those are added here, routed to the sidecar's per-profile ports of routePorts.
 * tun adds the VPN's tun inbound (VPN mode); the mixed inbound on DataStore.mixedPort is always there.
 */
fun buildConfig(
    proxy: ProxyEntity,
    forExport: Boolean,
    viaSidecar: Boolean,
    tun: Boolean,
    mainEnt: ProxyEntity,
    routePorts: Map<Long, Int>,
): ConfigBuildResult {
    // Outbounds are added in this order: the running profile with any chain members, then one for
    // each other profile a rule names, then direct, block and dns.
    val outbounds = mutableListOf<Map<String, Any?>>()
    // The running profile and mainEnt both map to the proxy tag, so rules naming either one reuse
    // that outbound. When the two share an id, the map holds a single entry.
    val profileTagMap = linkedMapOf(proxy.id to PROXY_TAG, mainEnt.id to PROXY_TAG)
    outbounds += buildOutbounds(proxy, PROXY_TAG)

    val rules = mutableListOf<Map<String, Any?>>()
    val enabledRules = if (forExport) emptyList() else SagerDatabase.rulesDao.enabledRules()
    for (rule in enabledRules) {
        // Through the sidecar, only rules with apps are kept. The sidecar applies the other rules
        // itself.
        if (viaSidecar && rule.packages.isEmpty()) continue
        val outbound = when {
            // Outbound -1 means direct, -2 means block, and 0 or the running profile's own id
            // means the proxy.
            rule.outbound == -1L -> DIRECT_TAG
            rule.outbound == -2L -> BLOCK_TAG
            rule.outbound == 0L || rule.outbound == proxy.id -> PROXY_TAG
            else -> profileTagMap.getOrPut(rule.outbound) {
                // Each other profile gets one outbound, made the first time a rule names it, and
                // getOrPut reuses that tag afterwards. For example, two rules with outbound 7
                // share one outbound tagged profile-7.
                val tag = "profile-${rule.outbound}"
                if (viaSidecar) {
                    // getOrPut is inline, so this continue skips the whole rule and stores no tag
                    // when the sidecar has no port for that profile.
                    val port = routePorts[rule.outbound] ?: continue
                    outbounds += mapOf("type" to "socks", "tag" to tag, "server" to LOCALHOST, "server_port" to port)
                } else {
                    // An unknown profile id also drops the rule. A chain profile expands here with
                    // its own tag as the prefix.
                    outbounds += buildOutbounds(SagerDatabase.proxyDao.getById(rule.outbound) ?: continue, tag)
                }
                tag
            }
        }
        rules += routeRule(rule, viaSidecar) + ("outbound" to outbound)
    }
    outbounds += mapOf("type" to "direct", "tag" to DIRECT_TAG)
    outbounds += mapOf("type" to "block", "tag" to BLOCK_TAG)
    outbounds += mapOf("type" to "dns", "tag" to DNS_TAG)

    // This is the first remote DNS entry not starting with #. With none, no dns-remote server
    // exists, and proxied rules get no DNS rule.
    val remoteDns = DataStore.remoteDns.listByLineOrComma().firstOrNull { !it.startsWith("#") }
    // Fake IPs are answered only to the tun inbound, so they need both tun and a non-export build.
    val fakeDns = tun && !forExport && DataStore.enableFakeDns
    val inbounds = mutableListOf<Map<String, Any?>>()
    val dnsRules = mutableListOf<Map<String, Any?>>()
    if (!forExport) {
        // trafficSniffing: 0 off, 1 sniff, 2 sniff and override the destination.
        val inboundOptions = mapOf(
            "sniff" to (DataStore.trafficSniffing > 0), "sniff_override_destination" to (DataStore.trafficSniffing == 2),
            "domain_strategy" to if (DataStore.resolveDestination) "prefer_ipv4" else null,
        )
        // tunImplementation is clamped to the stack list before indexing. For example, 5 picks
        // mixed and -1 picks gvisor.
        if (tun) inbounds += mapOf(
            "type" to "tun", "tag" to "tun-in", "inet4_address" to "$VPN_ADDRESS/30",
            "mtu" to DataStore.mtu, "auto_route" to true,
            "stack" to TUN_STACKS[DataStore.tunImplementation.coerceIn(0, TUN_STACKS.lastIndex)],
        ) + inboundOptions
        // allowAccess binds the mixed inbound on all interfaces instead of loopback. Both inbounds
        // share the sniffing and domain-strategy options; resolveDestination turns on prefer_ipv4.
        inbounds += mapOf(
            "type" to "mixed", "tag" to "mixed-in", "listen" to if (DataStore.allowAccess) "0.0.0.0" else LOCALHOST,
            "listen_port" to DataStore.mixedPort,
        ) + inboundOptions
        // DNS routing: a rule's domains and apps are resolved by the DNS server of the way it routes them;
        // every enabled rule counts, as the core answers the tunnel's DNS even where the sidecar routes.
        if (DataStore.enableDnsRouting) for (rule in enabledRules) {
            // The full matchers are built even through the sidecar and then cut down to the
            // domain, geosite and app keys. A rule with only IP, port or network matchers produces
            // no DNS rule.
            val match = routeRule(rule, false).filterKeys { it in DNS_MATCHERS }.takeIf { it.isNotEmpty() } ?: continue
            // Direct rules resolve through the local server. Block rules, and proxied rules when
            // there is no remote server, produce no DNS rule.
            val server = when (rule.outbound) {
                -1L -> "dns-direct"
                -2L -> null
                else -> remoteDns?.let { "dns-remote" }
            } ?: continue
            dnsRules += match + ("server" to server)
        }
        // The fake-IP rule comes after the per-rule DNS rules, so a rule-specific server is picked
        // first for the names that rule matches.
        if (fakeDns) dnsRules += mapOf("inbound" to listOf("tun-in"), "query_type" to listOf("A", "AAAA"), "server" to "dns-fake")
        // Private addresses go direct ahead of every user rule, but only when the core itself is
        // set to do the LAN bypass.
        if (DataStore.bypassLan && DataStore.bypassLanInCore) rules.add(0, mapOf("ip_is_private" to true, "outbound" to DIRECT_TAG))
        // This insert at index 0 comes after the LAN bypass insert, so DNS traffic reaches the dns
        // outbound before the bypass and before every user rule.
        rules.add(0, mapOf("protocol" to "dns", "outbound" to DNS_TAG))
    }
    // The core counts the bytes of these outbounds: the profile's and, for the direct speed, the direct one.
    val statsTags = listOfNotNull(
        PROXY_TAG.takeIf { DataStore.profileTrafficStatistics }, DIRECT_TAG.takeIf { DataStore.showDirectSpeed },
    )
    // Traffic that no rule matches falls to the proxy through final. The remote DNS server dials
    // through the proxy, and the local one dials directly.
    val config = mapOf(
        "log" to mapOf("level" to "warn"),
        "dns" to mapOf(
            "servers" to listOfNotNull(
                remoteDns?.let { mapOf("tag" to "dns-remote", "address" to it, "detour" to PROXY_TAG) },
                mapOf("tag" to "dns-direct", "address" to "local", "detour" to DIRECT_TAG),
                if (fakeDns) mapOf("tag" to "dns-fake", "address" to "fakeip") else null,
            ),
            "rules" to dnsRules,
            "fakeip" to if (fakeDns) mapOf("enabled" to true, "inet4_range" to "198.18.0.0/15") else null,
        ),
        "inbounds" to inbounds,
        "outbounds" to outbounds,
        "route" to mapOf("rules" to rules, "final" to PROXY_TAG, "auto_detect_interface" to true),
        // The Traffic page opens the dashboard of the Clash API (DataStore.trafficDashboardUrl).
        "experimental" to if (forExport) null else mapOf(
            "clash_api" to if (DataStore.enableClashAPI) mapOf("external_controller" to CLASH_API, "external_ui" to "ui") else null,
            "v2ray_api" to statsTags.takeIf { it.isNotEmpty() }?.let { mapOf("stats" to mapOf("enabled" to true, "outbounds" to it)) },
        ),
    )
    // No external endpoints come with this config. The main entry is mainEnt even when mainEnt
    // differs from the profile being built.
    return ConfigBuildResult(JavaUtil.gson.toJson(config), emptyList(), mainEnt.id, profileTagMap)
}

private const val PROXY_TAG = "proxy"
private const val DIRECT_TAG = "direct"
private const val BLOCK_TAG = "block"
private const val DNS_TAG = "dns-out"
private const val LOCALHOST = "127.0.0.1"
private const val VPN_ADDRESS = "172.19.0.1"
private const val CLASH_API = "127.0.0.1:9090"
/**
 * Indexed by the clamped DataStore.tunImplementation: 0 is gvisor, 1 is system and 2 is mixed.
 */
private val TUN_STACKS = listOf("gvisor", "system", "mixed")
private val DNS_MATCHERS = setOf("domain", "domain_suffix", "domain_keyword", "domain_regex", "geosite", "package_name")

/** The rule's matchers; with viaSidecar only its apps (the sidecar sees no apps). */
private fun routeRule(rule: RuleEntity, viaSidecar: Boolean): Map<String, Any?> {
    // A key is added only when it has values, so a rule with no usable matcher yields an empty
    // map.
    val match = linkedMapOf<String, Any?>()
    if (rule.packages.isNotEmpty()) match["package_name"] = rule.packages.toList()
    // Through the sidecar, only the app list is returned, and the domain, IP, port and network
    // checks are left to the sidecar.
    if (viaSidecar) return match
    val domains = rule.domains.listByLineOrComma()
    fun domainsWith(prefix: String) = domains.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }
    // Domains are sorted by prefix. full: goes to domain; domain: and entries without a colon go
    // to domain_suffix; keyword:, regexp: and geosite: get keys of their own. For example,
    // full:a.com, b.com and keyword:ads give domain [a.com], domain_suffix [b.com] and
    // domain_keyword [ads]. An entry with any other prefix, or with a prefix in a different case,
    // lands nowhere.
    domainsWith("full:").takeIf { it.isNotEmpty() }?.let { match["domain"] = it }
    (domainsWith("domain:") + domains.filter { ':' !in it }).takeIf { it.isNotEmpty() }?.let { match["domain_suffix"] = it }
    domainsWith("keyword:").takeIf { it.isNotEmpty() }?.let { match["domain_keyword"] = it }
    domainsWith("regexp:").takeIf { it.isNotEmpty() }?.let { match["domain_regex"] = it }
    domainsWith("geosite:").takeIf { it.isNotEmpty() }?.let { match["geosite"] = it }
    // IP entries are lowercased first, so GEOIP:CN counts as geoip:cn. geoip:private becomes
    // ip_is_private, other geoip: codes go to geoip without the prefix, and every other entry is
    // passed as a CIDR.
    val ips = rule.ip.listByLineOrComma().map { it.lowercase() }
    if ("geoip:private" in ips) match["ip_is_private"] = true
    ips.filter { it.startsWith("geoip:") && it != "geoip:private" }.map { it.removePrefix("geoip:") }
        .takeIf { it.isNotEmpty() }?.let { match["geoip"] = it }
    ips.filter { !it.startsWith("geoip:") }.takeIf { it.isNotEmpty() }?.let { match["ip_cidr"] = it }
    val ports = rule.port.listByLineOrComma()
    // Whole numbers go to port and anything else goes to port_range. For example, 443 and
    // 1000:2000 give port [443] and port_range [1000:2000].
    ports.mapNotNull { it.toIntOrNull() }.takeIf { it.isNotEmpty() }?.let { match["port"] = it }
    ports.filter { it.toIntOrNull() == null }.takeIf { it.isNotEmpty() }?.let { match["port_range"] = it }
    if (rule.network.isNotBlank()) match["network"] = rule.network.trim()
    return match
}

/** The profile's outbound under tag; a chain's members follow it, each dialing through the next. */
private fun buildOutbounds(ent: ProxyEntity, tag: String): List<Map<String, Any?>> {
    val bean = ent.requireBean()
    if (bean is ChainBean) {
        // A chain whose members all fail to resolve stops the whole build with the empty-profile
        // message.
        val members = vpnProfileEffectiveChainForRouting(ent).ifEmpty { error(app.getString(R.string.profile_empty)) }
        // The first member takes the given tag and the rest get numbered tags. For example, tag
        // proxy with three members gives proxy, proxy-1 and proxy-2. Each member's first outbound
        // gets a detour to the next tag, so proxy dials through proxy-1, which dials through
        // proxy-2, and the last member connects on its own.
        val tags = members.indices.map { if (it == 0) tag else "$tag-$it" }
        // A member that is itself a chain expands recursively under its tag, and only its first
        // outbound takes the detour.
        return members.flatMapIndexed { i, member ->
            buildOutbounds(member, tags[i]).mapIndexed { j, out ->
                if (j == 0 && i < tags.lastIndex) out + ("detour" to tags[i + 1]) else out
            }
        }
    }
    return listOf(buildOutbound(bean) + ("tag" to tag))
}

/**
 * insecure is set when the profile asks for it and allowInsecureOnRequest is on, or whenever
 * globalAllowInsecure is on. A blank sni or fingerprint becomes null, and alpn is split by lines
 * or commas.
 */
private fun tls(
    sni: String?, insecure: Boolean?, alpn: String? = null, fingerprint: String? = null,
    realityPubKey: String? = null, realityShortId: String? = null,
): Map<String, Any?> = mapOf(
    "enabled" to true,
    "server_name" to sni?.takeIf { it.isNotBlank() },
    "insecure" to (insecure == true && DataStore.allowInsecureOnRequest || DataStore.globalAllowInsecure),
    "alpn" to alpn?.listByLineOrComma()?.takeIf { it.isNotEmpty() },
    "utls" to fingerprint?.takeIf { it.isNotBlank() }?.let { mapOf("enabled" to true, "fingerprint" to it) },
    "reality" to realityPubKey?.takeIf { it.isNotBlank() }?.let {
        mapOf("enabled" to true, "public_key" to it, "short_id" to realityShortId.orEmpty())
    },
)

/**
 * Matched on the lowercased type. ws, http and httpupgrade turn a blank path into /, and grpc uses
 * path as its service name. Any other type, including blank or tcp, gives null and so no
 * transport. ws early data is set only for a positive size.
 */
private fun v2rayTransport(bean: StandardV2RayBean): Map<String, Any?>? = when (bean.type.orEmpty().lowercase()) {
    "ws" -> mapOf(
        "type" to "ws", "path" to bean.path.orEmpty().ifBlank { "/" },
        "headers" to bean.host?.takeIf { it.isNotBlank() }?.let { mapOf("Host" to it) },
        "max_early_data" to bean.wsMaxEarlyData?.takeIf { it > 0 },
        "early_data_header_name" to bean.earlyDataHeaderName?.takeIf { it.isNotBlank() },
    )
    "grpc" -> mapOf("type" to "grpc", "service_name" to bean.path.orEmpty())
    "http" -> mapOf("type" to "http", "host" to bean.host?.listByLineOrComma(), "path" to bean.path.orEmpty().ifBlank { "/" })
    "httpupgrade" -> mapOf("type" to "httpupgrade", "host" to bean.host, "path" to bean.path.orEmpty().ifBlank { "/" })
    "quic" -> mapOf("type" to "quic")
    else -> null
}

/**
 * tls and reality build the same TLS block; reality is added only when a public key is set. Other
 * security values give null.
 */
private fun v2rayTls(bean: StandardV2RayBean) = when (bean.security.orEmpty().lowercase()) {
    "tls", "reality" -> tls(bean.sni, bean.allowInsecure, bean.alpn, bean.utlsFingerprint, bean.realityPubKey, bean.realityShortId)
    else -> null
}

/**
 * Mux is on when either the profile or the global setting enables it. The profile's concurrency is
 * used before the global one.
 */
private fun v2rayMux(bean: StandardV2RayBean) = if (bean.enableMux == true || DataStore.globalMuxEnabled) mapOf(
    "enabled" to true, "max_streams" to (bean.muxConcurrency ?: DataStore.globalMuxConcurrency),
) else null

/** The sing-box outbound of one bean, without its tag. */
private fun buildOutbound(bean: AbstractBean): Map<String, Any?> {
    // Every outbound starts from the server address and port, and the when adds the type-specific
    // keys. SOCKS protocol 0 gives version 4, and any other value gives version 5. A Shadowsocks
    // plugin string is split at its first semicolon, so obfs-local;obfs=http gives plugin
    // obfs-local and plugin_opts obfs=http. Without a semicolon the options are null. Blank
    // optional credentials become null.
    val server = mapOf("server" to bean.serverAddress, "server_port" to bean.serverPort)
    // VMessBean with isVLESS becomes vless, with a flow only when encryption contains vision in
    // any case. Otherwise it becomes vmess, with a negative alterId raised to 0 and blank security
    // sent as auto. Trojan takes the v2ray TLS block for tls or reality security and plain TLS
    // from its sni otherwise, so it never goes without TLS. Hysteria version 2 maps to hysteria2
    // with salamander obfs, and other versions map to hysteria. TUIC drops the SNI when disableSNI
    // is set. SSH sends the private key for authType 2 and the password for any other type.
    // WireGuard reserved keeps only integer entries.
    return when (bean) {
        is SOCKSBean -> server + mapOf(
            "type" to "socks", "version" to if (bean.protocol == 0) "4" else "5",
            "username" to bean.username?.takeIf { it.isNotBlank() }, "password" to bean.password?.takeIf { it.isNotBlank() },
        )
        is HttpBean -> server + mapOf(
            "type" to "http", "username" to bean.username?.takeIf { it.isNotBlank() },
            "password" to bean.password?.takeIf { it.isNotBlank() },
            "tls" to if (bean.tls == true) tls(bean.sni, false) else null,
        )
        is ShadowsocksBean -> server + mapOf(
            "type" to "shadowsocks", "method" to bean.method, "password" to bean.password,
            "plugin" to bean.plugin?.substringBefore(";")?.takeIf { it.isNotBlank() },
            "plugin_opts" to bean.plugin?.substringAfter(";", "")?.takeIf { it.isNotBlank() },
        )
        is VMessBean -> server + mapOf(
            "uuid" to bean.uuid, "transport" to v2rayTransport(bean), "tls" to v2rayTls(bean), "multiplex" to v2rayMux(bean),
        ) + if (bean.isVLESS == true) mapOf(
            "type" to "vless", "flow" to bean.encryption?.takeIf { it.contains("vision", true) },
        ) else mapOf(
            "type" to "vmess", "alter_id" to (bean.alterId ?: 0).coerceAtLeast(0),
            "security" to bean.encryption.orEmpty().ifBlank { "auto" },
        )
        is TrojanBean -> server + mapOf(
            "type" to "trojan", "password" to bean.password, "transport" to v2rayTransport(bean),
            "tls" to (v2rayTls(bean) ?: tls(bean.sni, bean.allowInsecure, bean.alpn)), "multiplex" to v2rayMux(bean),
        )
        is HysteriaBean -> server + mapOf("tls" to tls(bean.sni, bean.allowInsecure, bean.alpn)) + if (bean.protocolVersion == 2) mapOf(
            "type" to "hysteria2", "password" to bean.authPayload,
            "obfs" to bean.obfuscation?.takeIf { it.isNotBlank() }?.let { mapOf("type" to "salamander", "password" to it) },
        ) else mapOf(
            "type" to "hysteria", "auth_str" to bean.authPayload, "obfs" to bean.obfuscation?.takeIf { it.isNotBlank() },
            "up_mbps" to bean.uploadMbps, "down_mbps" to bean.downloadMbps,
        )
        is TuicBean -> server + mapOf(
            "type" to "tuic", "uuid" to bean.uuid, "password" to bean.token,
            "congestion_control" to bean.congestionController?.takeIf { it.isNotBlank() },
            "udp_relay_mode" to bean.udpRelayMode?.takeIf { it.isNotBlank() },
            "tls" to tls(bean.sni.takeUnless { bean.disableSNI == true }, bean.allowInsecure, bean.alpn),
        )
        is WireGuardBean -> server + mapOf(
            "type" to "wireguard", "local_address" to bean.localAddress.orEmpty().listByLineOrComma(),
            "private_key" to bean.privateKey, "peer_public_key" to bean.peerPublicKey,
            "pre_shared_key" to bean.peerPreSharedKey?.takeIf { it.isNotBlank() }, "mtu" to bean.mtu,
            "reserved" to bean.reserved?.listByLineOrComma()?.mapNotNull { it.toIntOrNull() }?.takeIf { it.isNotEmpty() },
        )
        is SSHBean -> server + mapOf(
            "type" to "ssh", "user" to bean.username,
            "password" to bean.password?.takeIf { bean.authType != 2 && it.isNotBlank() },
            "private_key" to bean.privateKey?.takeIf { bean.authType == 2 && it.isNotBlank() },
            "private_key_passphrase" to bean.privateKeyPassphrase?.takeIf { it.isNotBlank() },
            "host_key" to bean.publicKey?.takeIf { it.isNotBlank() }?.listByLineOrComma(),
        )
        is ShadowTLSBean -> server + mapOf(
            "type" to "shadowtls", "version" to bean.protocolVersion, "password" to bean.password,
            "tls" to tls(bean.sni, bean.allowInsecure, bean.alpn, bean.utlsFingerprint),
        )
        is AnyTLSBean -> server + mapOf(
            "type" to "anytls", "password" to bean.password,
            "tls" to tls(bean.sni, bean.allowInsecure, bean.alpn, bean.utlsFingerprint),
        )
        // Type 1 is an Xray outbound, which only the sidecar runs; other types hold a sing-box outbound.
        is ConfigBean -> if (bean.type == 1) error(app.getString(R.string.xray_requires_vpn_mode)) else {
            // The stored JSON object is copied key by key without its tag, because buildOutbounds
            // sets the tag. A config that does not parse, or is not an object, throws out of the
            // build.
            JsonParser.parseString(bean.config).asJsonObject.entrySet().filter { it.key != "tag" }.associate { it.key to it.value }
        }
        is NaiveBean -> throw PluginManager.PluginNotFoundException("naive")
        is MieruBean -> throw PluginManager.PluginNotFoundException("mieru")
        is TrojanGoBean -> throw PluginManager.PluginNotFoundException("trojan-go")
        // olcRTC and TRSL are local endpoints that only the sidecar dials.
        else -> error(app.getString(R.string.xray_only_json_outbound))
    }
}
