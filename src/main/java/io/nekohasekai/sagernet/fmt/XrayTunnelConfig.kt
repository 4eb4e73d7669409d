package io.nekohasekai.sagernet.fmt

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.RuleEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.fmt.http.HttpBean
import io.nekohasekai.sagernet.fmt.olcrtc.OlcRtcBean
import io.nekohasekai.sagernet.fmt.shadowsocks.ShadowsocksBean
import io.nekohasekai.sagernet.fmt.socks.SOCKSBean
import io.nekohasekai.sagernet.fmt.trojan.TrojanBean
import io.nekohasekai.sagernet.fmt.trsl.TrslBean
import io.nekohasekai.sagernet.fmt.v2ray.StandardV2RayBean
import io.nekohasekai.sagernet.fmt.v2ray.VMessBean
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.mkPort
import libcore.Libcore
import moe.matsuri.nb4a.proxy.config.ConfigBean
import moe.matsuri.nb4a.utils.JavaUtil
import moe.matsuri.nb4a.utils.listByLineOrComma

/**
 * Fails with a localized error when the sidecar is unavailable or, outside export, when the
 * service mode is not vpn. With forExport set, no user rules are read, so no per-rule chains,
 * studio inbounds or route ports are produced.
 */
fun buildXrayTunnelConfig(ent: ProxyEntity, forExport: Boolean = false): ConfigBuildResult {
    if (!XrayLib.isSidecarAvailable()) {
        error(app.getString(R.string.rebuild_libcore_for_xray))
    }
    if (!forExport && DataStore.serviceMode != "vpn") {
        error(app.getString(R.string.xray_requires_vpn_mode))
    }

    // For an auto balancer this is a different node than ent; both ids are later mapped to the
    // same default outbound tag.
    val mainEnt = resolveRuntimeProxy(ent)
    val group = SagerDatabase.groupDao.getById(mainEnt.groupId)
        ?: error(app.getString(R.string.xray_no_group))
    val mainChain = resolveChainForXray(mainEnt)

    // When the profile chain's JSON brings its own routing rules and the user chose to defer, only
    // studio rules survive from the app rule list, leaving the rest of the routing to the
    // subscription JSON.
    val deferRules = !DataStore.ignoreJsonSubscriptionRouting &&
        DataStore.deferAppRoutesWhenProfileJsonHasRouting &&
        vpnProfileChainJsonDefinesRoutingRules(mainEnt)
    // Each enabled rule can expand into several entities through routingVariants; all of them keep
    // the original outbound id.
    val rules = if (forExport) emptyList() else SagerDatabase.rulesDao.enabledRules()
        .filter { rule -> !deferRules || rule.isStudioRule }
        .flatMap { it.routingVariants() }

    // Keyed by the outbound profile id of user rules, in insertion order, so studio tags and ports
    // follow rule order. Ids of 0 or below are skipped here; appendUserRoutingRulesToXray maps
    // them to the default, direct and block tags. A profile that is missing, is a select-server
    // pointer, has an empty chain, or has any member that cannot be built gets no entry, and its
    // rules are later dropped because no tag exists for it.
    val chainsByOutbound = linkedMapOf<Long, List<ProxyEntity>>()
    for (profileId in rules.map { it.outbound }.distinct().filter { it > 0 }) {
        // Reusing mainEnt when a rule targets the selected profile keeps the auto-balancer choice
        // consistent between the main chain and the rule chain.
        val profile = if (profileId == ent.id) mainEnt
        else SagerDatabase.proxyDao.getById(profileId) ?: continue
        val chain = if (profile.isSelectServerPointer) emptyList() else resolveChainForXray(profile)
        if (chain.isEmpty() || !chain.all { canBuildXrayOutbound(it) }) continue
        chainsByOutbound[profileId] = chain
    }

    // One local socks port per entity id of types 23 and 24, shared by every chain through
    // distinctBy. buildXrayOutboundFromEntity points the sidecar outbound at this port, and
    // externalIndex tells the main config which entity listens on it.
    val outboundPorts = LinkedHashMap<Long, Int>()
    val externalIndex = mutableListOf<ConfigBuildResult.IndexEntity>()
    for (olcrtcEntity in (mainChain + chainsByOutbound.values.flatten()).distinctBy { it.id }) {
        // These profile types are reached through a local socks port.
        if (olcrtcEntity.type == 23 || olcrtcEntity.type == 24) {
            val socksPort = mkPort()
            outboundPorts[olcrtcEntity.id] = socksPort
            externalIndex.add(ConfigBuildResult.IndexEntity(linkedMapOf(socksPort to olcrtcEntity)))
        }
    }

    // Port of the sidecar's socks-in inbound; the main config reaches the whole sidecar through
    // it.
    val localSocksPort = mkPort()
    // hotspotPort is passed as 0, so the sidecar gets no transparent inbound and no hotspot rule,
    // which matches the zero hotspot port written below.
    val sidecar = buildXraySidecarJson(mainEnt, group, localSocksPort, 0, outboundPorts, rules, chainsByOutbound)
    // A socks profile with ent's id and group that dials the sidecar's local inbound, so the main
    // core treats the sidecar as an ordinary socks upstream while mainEnt is still handed to
    // buildConfig.
    val mainEntRuntime = ProxyEntity(ent.id, ent.groupId, 0).also {
        it.socksBean = io.nekohasekai.sagernet.fmt.socks.SOCKSBean().apply {
            serverAddress = "127.0.0.1"
            serverPort = localSocksPort
            name = ent.displayName()
        }
    }
    // routePorts carries the per-profile socks ports of the studio inbounds created in the
    // sidecar.
    val built = buildConfig(mainEntRuntime, forExport, true, true, mainEnt, sidecar.routePorts)
    built.xraySidecarJson = sidecar.json
    built.xraySocksPort = localSocksPort
    built.hotspotTransparentPort = 0
    DataStore.runtimeHotspotTransparentPort = 0
    built.mainEntId = mainEnt.id
    // Both the selected and the resolved id resolve to the sidecar's default outbound tag, so a
    // lookup by either id finds the same outbound.
    built.profileTagMap = built.profileTagMap.toMutableMap().apply {
        put(mainEnt.id, sidecar.defaultTag)
        put(ent.id, sidecar.defaultTag)
    }
    // The local port entries are appended after buildConfig, so they are added on top of whatever
    // index buildConfig produced.
    if (externalIndex.isNotEmpty()) built.externalIndex += externalIndex
    return built
}

/**
 * Assembles the sidecar in a fixed order: supplemental roots from subscription JSON, their extra
 * outbounds, the main chain, detour targets, studio chains with their inbounds, then inbounds,
 * mux, fragmentation, outbounds with direct/block defaults, rules, routing, dns and the leftover
 * top-level keys. Rules end up as studio inbound rules, user rules, subscription rules and the
 * catch-alls, so an earlier group always wins a match. usedTags is the only source of tag
 * collisions, so every tag handed out by uniqueTag must be registered before the next call.
 */
private fun buildXraySidecarJson(
    ent: ProxyEntity,
    group: ProxyGroup,
    localSocksPort: Int,
    hotspotPort: Int = 0,
    outboundPorts: Map<Long, Int>,
    rules: List<RuleEntity>,
    chainsByOutbound: Map<Long, List<ProxyEntity>>
): XraySidecarResult {
    // Exact tag to outbound in insertion order, which becomes the order of the final outbounds
    // array; usedTags maps the lowercase tag to the stored tag so every collision check ignores
    // case.
    val outbounds = linkedMapOf<String, JsonObject>()
    val outboundTagById = mutableMapOf<Long, String>()
    val usedTags = hashMapOf<String, String>()
    // Lowercase tag to subscription entity, used only to pull in outbounds that other outbounds
    // reference by tag.
    val subscriptionTags = collectSubscriptionTagMap(group, ent.groupId)
    val chainParts = mutableListOf<JsonObject>()
    val mainChain = resolveChainForXray(ent)

    val outboundTags = mutableListOf<String>()
    val routePorts = linkedMapOf<Long, Int>()
    val routeInbounds = arrayListOf<JsonObject>()
    val routeRules = arrayListOf<JsonObject>()

    // Converts proxySettings into sockopt.dialerProxy first, so later checks that read only
    // dialerProxy see the chain. A second call with the same exact tag replaces the earlier
    // outbound.
    fun registerOutbound(tag: String, outbound: JsonObject, entId: Long? = null) {
        migrateProxySettingsToDialerProxy(outbound)
        outbounds[tag] = outbound
        usedTags[tag.lowercase()] = tag
        if (entId != null) outboundTagById[entId] = tag
    }

    // Picks the first free name case-insensitively, e.g. with "proxy" and "Proxy_1" taken it
    // returns "proxy_2"; a blank base becomes "proxy". The name is not reserved until
    // registerOutbound records it.
    fun uniqueTag(base: String): String {
        val safeBase = base.ifBlank { "proxy" }
        if (!usedTags.containsKey(safeBase.lowercase())) return safeBase
        var index = 1
        while (usedTags.containsKey("${safeBase}_$index".lowercase())) index++
        return "${safeBase}_$index"
    }

    // Deduplicates by serialized text, so the same JSON carried by several chain members is kept
    // once; the first root kept becomes studioCfg.
    fun registerSupplementalRoot(raw: String?) {
        val root = parseXraySupplementalRoot(raw) ?: return
        val key = root.toString()
        if (chainParts.none { it.toString() == key }) chainParts.add(root)
    }

    // The tag comes from forcedTag, else the outbound's own "tag", else "p-<id>". If that base tag
    // is already registered in any case, nothing is added and the entity is mapped to the existing
    // outbound; e.g. two entities whose JSON both says "Proxy" share the first one. An unsupported
    // entity throws the hint when required and returns null otherwise.
    fun addOutboundEntity(target: ProxyEntity, required: Boolean = true, forcedTag: String? = null): String? {
        val outbound = buildXrayOutboundFromEntity(target, outboundPorts)
        if (outbound == null) {
            if (required) error(unsupportedOutboundHint(target))
            return null
        }
        val baseTag = forcedTag ?: (outbound.get("tag") as? JsonPrimitive)?.asString?.trim().orEmpty()
        val existing = baseTag.takeIf { it.isNotBlank() }?.let { usedTags[it.lowercase()] }
        if (existing != null) {
            outboundTagById[target.id] = existing
            return existing
        }
        val tag = uniqueTag(baseTag.ifBlank { "p-${target.id}" })
        outbound.addProperty("tag", tag)
        registerOutbound(tag, outbound, target.id)
        return tag
    }

    // First pass only collects subscription JSON roots from ConfigBeans marked
    // fromSubscriptionJson; outbounds come later.
    for (item in mainChain) {
        val bean = item.requireBean() as? ConfigBean ?: continue
        if (bean.fromSubscriptionJson) registerSupplementalRoot(bean.customConfigJson)
    }
    // Extra outbounds declared by the subscription JSON, unless a tag of the same name is already taken.
    for (root in chainParts) {
        val extraOutbounds = root.get("outbounds") as? JsonArray ?: continue
        for (el in extraOutbounds) {
            val outbound = el as? JsonObject ?: continue
            // Entries without a protocol are not Xray outbounds and are ignored.
            if (!outbound.has("protocol")) continue
            val rawTag = (outbound.get("tag") as? JsonPrimitive)?.asString?.trim().orEmpty()
            val existing = rawTag.takeIf { it.isNotBlank() }?.let { usedTags[it.lowercase()] }
            // A tag that is already registered keeps its first outbound, so among several roots
            // the earliest definition wins.
            if (!existing.isNullOrBlank()) continue
            val tag = uniqueTag(rawTag.ifBlank { "sub-extra" })
            // The copy keeps later edits to the tag, dialerProxy and mux out of the root that
            // still supplies routing, dns and other keys.
            val copy = deepCopyJson(outbound).asJsonObject
            copy.addProperty("tag", tag)
            registerOutbound(tag, copy)
        }
    }

    // Runs after the extra outbounds, so a chain member whose JSON tag matches an extra outbound
    // reuses that outbound. required defaults to true, so an unsupported member throws here and
    // the empty check below only fires for an empty chain.
    for (item in mainChain) {
        var tag = addOutboundEntity(item)
        if (tag != null && tag in outboundTags) tag = addOutboundEntity(item, forcedTag = uniqueTag(tag))
        if (tag != null) {
            outboundTags += tag
        }
    }
    if (outboundTags.isEmpty()) error(app.getString(R.string.xray_only_json_outbound))
    // Links neighbours: for tags [a, b, c], a dials through b and b through c, while c dials on
    // its own; a is the entry that traffic is routed to.
    for (i in 0 until outboundTags.lastIndex) {
        setXrayDialerProxy(outbounds[outboundTags[i]] ?: continue, outboundTags[i + 1])
    }

    // Pulls in subscription outbounds that are referenced by tag but not yet present, then follows
    // their own references. Recursion ends because each added outbound registers its tag before
    // its references are walked; unknown tags are ignored, and unsupported targets are skipped
    // through required = false.
    fun includeDetourByTag(tag: String) {
        if (tag.isBlank()) return
        val tagLower = tag.lowercase()
        if (usedTags.containsKey(tagLower)) return
        val target = subscriptionTags[tagLower] ?: return
        val resolved = addOutboundEntity(target, required = false) ?: return
        outbounds[resolved]?.let { outbound ->
            for (nested in extractReferencedOutboundTags(outbound)) includeDetourByTag(nested)
        }
    }
    // Iterates a snapshot because includeDetourByTag adds to outbounds during the loop.
    for (outbound in outbounds.values.toList()) {
        for (tag in extractReferencedOutboundTags(outbound)) includeDetourByTag(tag)
    }
    // The entry of the main chain: rules with outbound 0 and, without a balancer, the socks-in
    // catch-all route here.
    val defaultTag = outboundTags.first()
    val outboundByEntId = hashMapOf(ent.id to defaultTag)

    // Every rule chain gets forced tags "studio-<id>-<i>", dialerProxy links, its own socks
    // inbound on a fresh port and a rule from that inbound to the chain head. For profile 7 with
    // two members this gives studio-7-0 dialing through studio-7-1, inbound studio-in-7 and a rule
    // studio-in-7 → studio-7-0. The !! relies on buildXrayTunnelConfig keeping only chains whose
    // members all build, with ports already reserved for types 23 and 24.
    for ((profileId, chain) in chainsByOutbound) {
        val tags = chain.mapIndexed { i, item -> addOutboundEntity(item, forcedTag = "studio-$profileId-$i")!! }
        tags.zipWithNext().forEach { (tag, nextTag) -> setXrayDialerProxy(outbounds.getValue(tag), nextTag) }
        val inTag = uniqueTag("studio-in-$profileId")
        val socksPort = mkPort()
        // routePorts goes back to buildXrayTunnelConfig, and outboundByEntId lets user rules for
        // this profile target the chain head.
        routePorts[profileId] = socksPort
        outboundByEntId[profileId] = tags.first()
        routeInbounds += JsonObject().apply {
            addProperty("tag", inTag)
            addProperty("listen", "127.0.0.1")
            addProperty("port", socksPort)
            addProperty("protocol", "socks")
            add("settings", JsonObject().apply { addProperty("udp", true) })
        }
        routeRules += JsonObject().apply {
            addProperty("type", "field")
            add("inboundTag", JsonArray().apply { add(inTag) })
            addProperty("outboundTag", tags.first())
        }
    }

    // Only the first supplemental root supplies log, routing, dns and extra top-level keys; later
    // roots only contribute outbounds.
    val studioCfg = chainParts.firstOrNull()
    val sidecar = JsonObject()
    // Stored as bytes in a decimal string, e.g. 128 MB gives 134217728; a value of 0 or less adds
    // no env object.
    val goMemLimitMb = DataStore.xrayGomemlimitMb
    if (goMemLimitMb > 0) {
        val limitBytes = goMemLimitMb * 1024L * 1024L
        val envObj = JsonObject().apply { addProperty("GOMEMLIMIT", limitBytes.toString()) }
        sidecar.add("env", envObj)
    }
    // The subscription's log block is copied as is; otherwise loglevel is warning.
    val log = (studioCfg?.get("log") as? JsonObject)?.let { deepCopyJson(it) } as? JsonObject
        ?: JsonObject().apply { addProperty("loglevel", "warning") }
    sidecar.add("log", log)

    val sidecarInbounds = JsonArray()
    // Transparent inbound on all interfaces with followRedirect and sniffing;
    // buildXrayTunnelConfig passes 0, so this branch is skipped there.
    if (hotspotPort > 0) {
        val hotspotInbound = JsonObject().apply {
            addProperty("tag", XRAY_HOTSPOT_TRANSPARENT_TAG)
            addProperty("listen", XRAY_HOTSPOT_TRANSPARENT_LISTEN)
            addProperty("port", hotspotPort)
            addProperty("protocol", "dokodemo-door")
            val hotspotSettings = JsonObject().apply {
                addProperty("network", "tcp,udp")
                addProperty("followRedirect", true)
            }
            add("settings", hotspotSettings)
            val hotspotSniffing = JsonObject().apply {
                addProperty("enabled", true)
                add("destOverride", JsonArray().apply {
                    add("http")
                    add("tls")
                    add("quic")
                })
            }
            add("sniffing", hotspotSniffing)
        }
        sidecarInbounds.add(hotspotInbound)
    }
    // The inbound the main config dials. Sniffing with http, tls and quic overrides lets domain
    // rules match on the sniffed host even when the client connects by IP.
    val localSocksInbound = JsonObject().apply {
        addProperty("tag", XRAY_SIDE_CAR_SOCKS_TAG)
        addProperty("listen", "127.0.0.1")
        addProperty("port", localSocksPort)
        addProperty("protocol", "socks")
        val localSocksSettings = JsonObject().apply { addProperty("udp", true) }
        add("settings", localSocksSettings)
        val localSocksSniffing = JsonObject().apply {
            addProperty("enabled", true)
            add("destOverride", JsonArray().apply {
                add("http")
                add("tls")
                add("quic")
            })
        }
        add("sniffing", localSocksSniffing)
    }
    sidecarInbounds.add(localSocksInbound)
    sidecar.add("inbounds", sidecarInbounds)
    // Studio inbounds follow socks-in in the same array.
    val inbounds = sidecar.get("inbounds") as JsonArray
    routeInbounds.forEach { inbounds.add(it) }
    // Global mux runs over every registered outbound before fragmentation adds its freedom
    // outbound and before the direct/block defaults are appended.
    for (outbound in outbounds.values) maybeApplyGlobalMuxToOutbound(outbound)

    // A copy of the subscription routing becomes the final routing object, so its balancers and
    // domainStrategy survive while its rules are replaced below.
    val studioRouting = (studioCfg?.get("routing") as? JsonObject)?.let { deepCopyJson(it).asJsonObject } ?: JsonObject()
    // Subscription rules are used unless ignored by setting; with no subscription root at all,
    // direct/block rules are borrowed from trslBorrowedRules instead.
    val fromRulesRaw = if (DataStore.ignoreJsonSubscriptionRouting) {
        null
    } else {
        (studioRouting.get("rules") as? JsonArray)
            ?: if (studioCfg == null) trslBorrowedRules(mainChain) else null
    }
    // Catch-all rules go last so they cannot shadow the more specific rules that follow them in
    // the subscription.
    val fromRules = fromRulesRaw?.let { moveCatchAllRulesLast(it) }
    // When the subscription defines a balancer, the socks-in catch-all sends traffic to it instead
    // of defaultTag.
    val balancerFallbackTag = firstXrayBalancerTag(studioRouting)
    // Runs after detours and studio chains are registered, so every remote-dialing outbound
    // without a dialer, such as the last hop of each chain, is covered; the fragment outbound goes
    // through registerOutbound so its tag counts as used.
    applyGlobalDpiFragmentation(outbounds, ::uniqueTag) { tag, outbound -> registerOutbound(tag, outbound) }
    // Only touches an outbound registered under the tag "direct" in any case.
    normalizeXraySidecarDirectFreedomNoDoubleDns(outbounds, usedTags)

    // Defaults for the tags that user rules -1 and -2 route to, appended only when no outbound
    // already uses that name in any case.
    val sidecarOutbounds = JsonArray().apply { outbounds.values.forEach { add(it) } }
    if (!usedTags.containsKey("direct")) {
        sidecarOutbounds.add(JsonObject().apply {
            addProperty("protocol", "freedom")
            addProperty("tag", "direct")
            add("settings", JsonObject().apply { addProperty("domainStrategy", "AsIs") })
        })
    }
    if (!usedTags.containsKey("block")) {
        sidecarOutbounds.add(JsonObject().apply {
            addProperty("protocol", "blackhole")
            addProperty("tag", "block")
        })
    }
    sidecar.add("outbounds", sidecarOutbounds)

    // Studio rules come first so traffic from studio inbounds never reaches user or subscription
    // rules.
    val xrayRules = JsonArray()
    routeRules.forEach { xrayRules.add(it) }

    // Every user rule is limited to socks-in, so it cannot catch traffic from studio inbounds.
    appendUserRoutingRulesToXray(xrayRules, defaultTag, outboundByEntId, rules)

    // Each subscription rule is copied with socks-in added to its inbound list, so rules without
    // an inboundTag only match socks-in traffic.
    fromRules?.forEach { xrayRules.add(cloneRoutingRuleEnsuringSidecarSocksInbound(it)) }
    // The normalizers run over the whole list, user rules included.
    normalizeGeoipPrivateInRoutingRules(xrayRules)
    normalizeGeositeRuInXrayRoutingDomainFields(xrayRules)

    if (hotspotPort > 0) {
        xrayRules.add(JsonObject().apply {
            addProperty("type", "field")
            val inboundTags = JsonArray()
            inboundTags.add(XRAY_HOTSPOT_TRANSPARENT_TAG)
            add("inboundTag", inboundTags)
            if (!balancerFallbackTag.isNullOrBlank()) {
                addProperty("balancerTag", balancerFallbackTag)
            } else {
                addProperty("outboundTag", defaultTag)
            }
        })
    }

    // Final catch-all: anything from socks-in that matched nothing goes to the balancer or to
    // defaultTag.
    xrayRules.add(JsonObject().apply {
        addProperty("type", "field")
        val inboundTags = JsonArray()
        inboundTags.add(XRAY_SIDE_CAR_SOCKS_TAG)
        add("inboundTag", inboundTags)
        if (!balancerFallbackTag.isNullOrBlank()) {
            addProperty("balancerTag", balancerFallbackTag)
        } else {
            addProperty("outboundTag", defaultTag)
        }
    })

    val routingCfg = studioRouting
    // AsIs applies only when the subscription routing sets no strategy.
    if (!routingCfg.has("domainStrategy")) routingCfg.addProperty("domainStrategy", "AsIs")
    routingCfg.add("rules", xrayRules)
    sidecar.add("routing", routingCfg)

    val studioDns = studioCfg?.get("dns") as? JsonObject
    if (studioDns != null) {
        sidecar.add("dns", deepCopyJson(studioDns))
    } else {
        sidecar.add("dns", JsonObject().apply {
            add("servers", JsonArray().apply {
                val configured = DataStore.remoteDns.split("\n")
                    .map { it.trim() }
                    .filter { it.isNotBlank() && !it.startsWith("#") }
                for (dns in configured) add(dns)
                if (size() == 0) add("1.1.1.1")
            })
        })
    }

    // Same object as sidecar, not a copy.
    val merged = sidecar

    // Copies subscription top-level keys such as policy or observatory when not already set and
    // not in the excluded set. This runs before ensureXrayTrafficStatsEnabled, so a copied policy
    // gets the stats flags added rather than being replaced.
    studioCfg?.entrySet()?.forEach { (key, value) ->
        if (merged.has(key) || key in setOf("inbounds", "outbounds", "routing", "dns", "log", "remarks", "meta", "serverDescription", "trsl")) return@forEach
        merged.add(key, deepCopyJson(value))
    }

    ensureXrayTrafficStatsEnabled(merged)

    // When the first chain member carries a balancer panel, Libcore.applyTrslBalancers may rewrite
    // the serialized config; a null result keeps the original text.
    var sidecarConfigJson = JavaUtil.gson.toJson(merged)
    val balancerSeedBean = mainChain.firstOrNull()?.requireBean() as? ConfigBean
    val balancerPanel = balancerSeedBean?.trslBalancerPanel
    if (balancerSeedBean != null && balancerPanel != null) {
        Libcore.applyTrslBalancers(sidecarConfigJson, balancerSeedBean.displayName(), balancerPanel)
            ?.let { sidecarConfigJson = it }
    }
    return XraySidecarResult(sidecarConfigJson, defaultTag, routePorts)
}

/**
 * Splits by line or comma, trims, drops blanks and turns ranges into dash form: "80,
 * 1000:2000\n443" gives "80,1000-2000,443". A blank field gives "", so the rule gets no port key.
 */
private fun normalizePortsForXray(rule: RuleEntity): String {
    if (rule.port.isBlank()) return ""
    return rule.port.listByLineOrComma().map { it.trim() }.filter { it.isNotBlank() }.joinToString(",") { port ->
        port.replace(":", "-")
    }
}

/**
 * Lowercases every token and keeps prefixed ones, maps geosite:ru to geosite:category-ru and
 * prefixes bare names: "Example.COM" gives "domain:example.com". Prefixed tokens such as regexp:
 * are lowercased as well.
 */
private fun normalizeDomainsForXray(rule: RuleEntity): List<String> {
    if (rule.domains.isBlank()) return emptyList()
    return rule.domains.listByLineOrComma().mapNotNull { raw ->
        val token = raw.trim().lowercase()
        when {
            token.isBlank() -> null
            token.startsWith("geosite:") -> canonicalGeositeTagForXray(token)
            token.startsWith("full:") -> token
            token.startsWith("domain:") || token.startsWith("keyword:") || token.startsWith("regexp:") -> token
            else -> "domain:$token"
        }
    }
}

/**
 * Tokens are only trimmed and lowercased; geoip:private is expanded later by
 * normalizeGeoipPrivateInRoutingRules.
 */
private fun normalizeIpsForXray(rule: RuleEntity): List<String> {
    if (rule.ip.isBlank()) return emptyList()
    return rule.ip.listByLineOrComma().mapNotNull { raw -> raw.trim().lowercase().takeIf { it.isNotBlank() } }
}

/**
 * Rules with package lists are skipped. Outbound -1 maps to direct, -2 to block and 0 to the main
 * chain's tag; any other id needs an entry in outboundByEntId or the rule is dropped. A rule with
 * no domain, ip, port or network is dropped too, so it cannot turn into a catch-all over socks-in.
 */
private fun appendUserRoutingRulesToXray(
    target: JsonArray,
    defaultTag: String,
    outboundByEntId: Map<Long, String>,
    rules: List<RuleEntity>
) {
    for (rule in rules) {
        if (rule.packages.isNotEmpty()) continue
        val resolvedOutbound = when (rule.outbound) {
            -1L -> "direct"
            -2L -> "block"
            0L -> defaultTag
            else -> outboundByEntId[rule.outbound] ?: continue
        }
        val entry = JsonObject().apply {
            addProperty("type", "field")
            addProperty("outboundTag", resolvedOutbound)
        }
        val domains = normalizeDomainsForXray(rule)
        if (domains.isNotEmpty()) entry.add("domain", JsonArray().apply { domains.forEach { add(it) } })
        val ips = normalizeIpsForXray(rule)
        if (ips.isNotEmpty()) entry.add("ip", JsonArray().apply { ips.forEach { add(it) } })
        val ports = normalizePortsForXray(rule)
        if (ports.isNotBlank()) entry.addProperty("port", ports)
        if (rule.network.isNotBlank()) entry.addProperty("network", rule.network.trim())
        if (!entry.has("domain") && !entry.has("ip") && !entry.has("port") && !entry.has("network")) continue
        entry.add("inboundTag", JsonArray().apply { add(XRAY_SIDE_CAR_SOCKS_TAG) })
        target.add(entry)
    }
}

/**
 * Works on a deep copy and always leaves socks-in in the inbound list. A missing or null field
 * gives ["socks-in"], the string "tun-in" gives ["tun-in", "socks-in"], and ["a", " ", 3] gives
 * ["a", "socks-in"], because blank and non-string entries are dropped.
 */
private fun cloneRoutingRuleEnsuringSidecarSocksInbound(element: JsonElement): JsonObject {
    val copy = deepCopyJson(element).asJsonObject
    val it = copy.get("inboundTag")
    val arr = when {
        it == null || it.isJsonNull ->
            JsonArray().apply { add(XRAY_SIDE_CAR_SOCKS_TAG) }
        it is JsonArray -> {
            val out = JsonArray()
            var hasSocks = false
            for (i in 0 until it.size()) {
                val s = (it[i] as? JsonPrimitive)?.asString?.trim() ?: continue
                if (s.isEmpty()) continue
                if (s == XRAY_SIDE_CAR_SOCKS_TAG) hasSocks = true
                out.add(s)
            }
            if (!hasSocks) out.add(XRAY_SIDE_CAR_SOCKS_TAG)
            if (out.size() == 0) out.add(XRAY_SIDE_CAR_SOCKS_TAG)
            out
        }
        it is JsonPrimitive -> {
            val only = it.asString.trim()
            JsonArray().apply {
                if (only.isNotEmpty() && only != XRAY_SIDE_CAR_SOCKS_TAG) add(only)
                add(XRAY_SIDE_CAR_SOCKS_TAG)
            }
        }
        else -> JsonArray().apply { add(XRAY_SIDE_CAR_SOCKS_TAG) }
    }
    copy.add("inboundTag", arr)
    return copy
}

/**
 * A serialize and parse round trip, so the result shares no objects with the source.
 */
private fun deepCopyJson(element: JsonElement): JsonElement = JsonParser.parseString(element.toString())

/** Keeps the direct freedom outbound on AsIs unless it already sets a domain strategy other than UseIP. */
private fun normalizeXraySidecarDirectFreedomNoDoubleDns(
    outbounds: Map<String, JsonObject>,
    usedTags: Map<String, String>
) {
    val directTag = usedTags["direct"] ?: return
    val direct = outbounds[directTag] ?: return
    val protocol = (direct.get("protocol") as? JsonPrimitive)?.asString?.trim()?.lowercase().orEmpty()
    if (protocol != "freedom") return
    val settings = (direct.get("settings") as? JsonObject) ?: JsonObject().also {
        direct.add("settings", it)
    }
    val strategy = (settings.get("domainStrategy") as? JsonPrimitive)?.asString?.trim()?.lowercase().orEmpty()
    // Matching is on the lowercased value, so "UseIP" is reset while "UseIPv4" or "IPIfNonMatch"
    // are kept.
    if (strategy.isEmpty() || strategy == "useip") {
        settings.addProperty("domainStrategy", "AsIs")
    }
}

private fun resolveChainForXray(entity: ProxyEntity): List<ProxyEntity> =
    vpnProfileEffectiveChainForRouting(entity)

/**
 * A non-balancer is returned unchanged. Otherwise the pool is the balancer's own group or, with
 * unified auto-select, every non-ungrouped group of type 1 or with a subscription, minus
 * balancers, loopback socks profiles, select-server pointers and, while the balancer is enabled, the
 * servers excluded on its sheet. Routable outbounds are preferred,
 * with any buildable one as fallback. Exactly one node in the balancer's group with a balancer
 * panel wins outright; otherwise the lowest positive ping wins, e.g. pings 0, 120, 80 pick 80,
 * then the lowest userOrder.
 */
private fun resolveRuntimeProxy(entity: ProxyEntity): ProxyEntity {
    if (!entity.isAutoBalancer) return entity
    val autoSelectGroups = if (DataStore.subscriptionUnifiedAutoSelect) {
        SagerDatabase.groupDao.allGroups().filter { it.type == 1 || it.subscription != null }
            .filter { !it.ungrouped }
    } else {
        emptyList()
    }
    val subscriptionNodes = if (DataStore.subscriptionUnifiedAutoSelect) {
        autoSelectGroups.flatMap { group -> SagerDatabase.proxyDao.getByGroup(group.id) }
    } else {
        SagerDatabase.proxyDao.getByGroup(entity.groupId)
    }
    val excluded = if (DataStore.autoBalancerEnabled) DataStore.getAutoBalancerExcludedProfiles(entity.groupId) else emptySet()
    val nodes = subscriptionNodes
        .filterNot { it.isAutoBalancer }
        .filterNot { it.isLoopbackSocksProfile }
        .filterNot { it.isSelectServerPointer }
        .filterNot { it.id in excluded }
    val routable = nodes.filter { canBuildRoutableXrayOutbound(it) }
    val eligible = if (routable.isNotEmpty()) routable else nodes.filter { canBuildXrayOutbound(it) }

    if (eligible.isEmpty()) {
        error(app.getString(R.string.auto_balancer_need_two_servers))
    }

    val trslInGroup = eligible.filter {
        it.groupId == entity.groupId && (it.requireBean() as? ConfigBean)?.trslBalancerPanel?.isNotBlank() == true
    }
    if (trslInGroup.size == 1) return trslInGroup.first()

    val withPing = eligible.filter { it.ping > 0 }
    return withPing.minByOrNull { it.ping }
        ?: eligible.minByOrNull { it.userOrder }
        ?: eligible.first()
}

/**
 * Picks the error text: a raw outbound ConfigBean whose JSON has "type" but no "protocol" gets the
 * sing-box-shape message, any other raw outbound gets the protocol-required message, and
 * everything else gets the generic one.
 */
private fun unsupportedOutboundHint(target: ProxyEntity): String {
    val bean = target.requireBean()
    if (bean is OlcRtcBean) return app.getString(R.string.xray_only_json_outbound)
    if (bean is ConfigBean && isXrayOutboundType(bean)) {
        val json = runCatching { JsonParser.parseString(bean.config).asJsonObject }.getOrNull()
        if (json != null && json.has("type") && !json.has("protocol")) {
            return app.getString(R.string.xray_subscription_is_singbox_shape)
        }
        return app.getString(R.string.xray_outbound_must_have_protocol)
    }
    return app.getString(R.string.xray_only_json_outbound)
}

/**
 * Types 23 and 24 pass without building, because their outbound needs a local port that is only
 * reserved later; other types are test-built with an empty port map.
 */
private fun canBuildXrayOutbound(entity: ProxyEntity): Boolean =
    entity.type == 23 ||
        entity.type == 24 ||
        buildXrayOutboundFromEntity(entity, emptyMap()) != null

/**
 * With the empty port map, types 23 and 24 fail to build and count as routable through the
 * fallback. Built outbounds without a protocol, or with blackhole, dns or freedom, are not
 * routable.
 */
private fun canBuildRoutableXrayOutbound(entity: ProxyEntity): Boolean {
    val outbound = buildXrayOutboundFromEntity(entity, emptyMap()) ?: return entity.type == 23 || entity.type == 24
    val protocol = (outbound.get("protocol") as? JsonPrimitive)?.asString?.trim()?.lowercase().orEmpty()
    if (protocol.isBlank()) return false
    return protocol !in setOf("blackhole", "dns", "freedom")
}

/**
 * The first entity for each lowercase tag wins through putIfAbsent; configs that fail to parse
 * yield a blank tag and are skipped.
 */
private fun collectSubscriptionTagMap(group: ProxyGroup, groupId: Long): Map<String, ProxyEntity> {
    val allSubscriptionGroups = if (DataStore.subscriptionUnifiedAutoSelect) {
        SagerDatabase.groupDao.allGroups().filter { it.type == 1 || it.subscription != null }
            .filter { !it.ungrouped }
    } else {
        emptyList()
    }
    val entities = if (DataStore.subscriptionUnifiedAutoSelect) {
        allSubscriptionGroups.flatMap { grp -> SagerDatabase.proxyDao.getByGroup(grp.id) }
    } else {
        SagerDatabase.proxyDao.getByGroup(groupId)
    }
        .filterNot { it.isAutoBalancer }
    return buildMap {
        for (entity in entities) {
            val bean = entity.requireBean() as? ConfigBean ?: continue
            if (!isXrayOutboundType(bean)) continue
            val tag = runCatching {
                JsonParser.parseString(bean.config).asJsonObject.get("tag")?.asString?.trim().orEmpty()
            }.getOrDefault("")
            if (tag.isNotBlank()) putIfAbsent(tag.lowercase(), entity)
        }
    }
}

// Type 1 holds a raw JSON outbound.
private fun isXrayOutboundType(bean: ConfigBean): Boolean = bean.type == 1

/**
 * True only when the config parses as a JSON object with a "protocol" key; any parse failure gives
 * false.
 */
private fun isXrayOutboundBean(bean: ConfigBean): Boolean = runCatching {
    JsonParser.parseString(bean.config).asJsonObject.has("protocol")
}.getOrDefault(false)

/**
 * Returns null for unsupported beans and for beans that need a local port missing from
 * outboundPorts. For a raw JSON ConfigBean the parsed object itself is returned and later edited
 * by the callers. Port defaults are 443 for vmess, vless, trojan and shadowsocks, 1080 for socks
 * and 8080 for http.
 */
private fun buildXrayOutboundFromEntity(entity: ProxyEntity, outboundPorts: Map<Long, Int>): JsonObject? {
    return when (val bean = entity.requireBean()) {
        is ConfigBean -> {
            if (!isXrayOutboundType(bean)) return null
            val parsed = runCatching { JsonParser.parseString(bean.config).asJsonObject }.getOrNull() ?: return null
            if (!parsed.has("protocol")) return null
            parsed
        }

        is VMessBean -> JsonObject().apply {
            // Same network normalization as applyStandardV2RayTransport; it is needed here to
            // decide whether a flow may be set.
            val isVless = bean.isVLESS
            var networkType = bean.type.orEmpty().lowercase()
            if (networkType.isBlank()) networkType = "tcp"
            if (networkType == "splithttp") networkType = "xhttp"
            addProperty("protocol", if (isVless) "vless" else "vmess")
            add("settings", JsonObject().apply {
                add("vnext", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("address", bean.serverAddress)
                        addProperty("port", bean.serverPort ?: 443)
                        add("users", JsonArray().apply {
                            add(JsonObject().apply {
                                addProperty("id", bean.uuid)
                                if (isVless) {
                                    val enc = bean.encryption.orEmpty().trim()
                                    if (enc.contains("xtls", true) || enc.contains("vision", true)) {
                                        // A flow given in the encryption field is moved to users[].flow
                                        // (tcp only) with encryption=none.
                                        addProperty("encryption", "none")
                                        if (networkType == "tcp") addProperty("flow", enc)
                                    } else {
                                        addProperty("encryption", enc.ifBlank { "none" })
                                    }
                                } else {
                                    // Negative alterId values are clamped to 0, and a blank
                                    // encryption becomes security "auto".
                                    addProperty("alterId", (bean.alterId ?: 0).coerceAtLeast(0))
                                    addProperty("security", bean.encryption.orEmpty().ifBlank { "auto" })
                                }
                            })
                        })
                    })
                })
            })
            applyStandardV2RayTransport(this, bean)
        }

        is TrojanBean -> JsonObject().apply {
            addProperty("protocol", "trojan")
            add("settings", JsonObject().apply {
                add("servers", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("address", bean.serverAddress)
                        addProperty("port", bean.serverPort ?: 443)
                        addProperty("password", bean.password.orEmpty())
                    })
                })
            })
            applyStandardV2RayTransport(this, bean)
        }

        is ShadowsocksBean -> JsonObject().apply {
            addProperty("protocol", "shadowsocks")
            add("settings", JsonObject().apply {
                add("servers", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("address", bean.serverAddress)
                        addProperty("port", bean.serverPort ?: 443)
                        addProperty("method", bean.method.orEmpty())
                        addProperty("password", bean.password.orEmpty())
                    })
                })
            })
        }

        is io.nekohasekai.sagernet.fmt.socks.SOCKSBean -> JsonObject().apply {
            addProperty("protocol", "socks")
            add("settings", JsonObject().apply {
                add("servers", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("address", bean.serverAddress)
                        addProperty("port", bean.serverPort ?: 1080)
                        if (!bean.username.isNullOrBlank() || !bean.password.isNullOrBlank()) {
                            add("users", JsonArray().apply {
                                add(JsonObject().apply {
                                    addProperty("user", bean.username.orEmpty())
                                    addProperty("pass", bean.password.orEmpty())
                                })
                            })
                        }
                    })
                })
            })
        }

        is io.nekohasekai.sagernet.fmt.http.HttpBean -> JsonObject().apply {
            addProperty("protocol", "http")
            add("settings", JsonObject().apply {
                add("servers", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("address", bean.serverAddress)
                        addProperty("port", bean.serverPort ?: 8080)
                        if (!bean.username.isNullOrBlank() || !bean.password.isNullOrBlank()) {
                            add("users", JsonArray().apply {
                                add(JsonObject().apply {
                                    addProperty("user", bean.username.orEmpty())
                                    addProperty("pass", bean.password.orEmpty())
                                })
                            })
                        }
                    })
                })
            })
        }

        is OlcRtcBean -> {
            // Without a reserved port the bean cannot be built, which is why canBuildXrayOutbound
            // accepts these types without building.
            val socksPort = outboundPorts[entity.id] ?: return null
            JsonObject().apply {
                addProperty("protocol", "socks")
                add("settings", JsonObject().apply {
                    add("servers", JsonArray().apply {
                        add(JsonObject().apply {
                            addProperty("address", "127.0.0.1")
                            addProperty("port", socksPort)
                        })
                    })
                })
            }
        }

        is TrslBean -> {
            // Local vless outbound to the port allocated for this profile.
            val socksPort = outboundPorts[entity.id] ?: return null
            JsonObject().apply {
                addProperty("protocol", "vless")
                // Mux is disabled for these transports.
                if (bean.transport == "TRSL-V2-QUIC" || bean.transport == "TRSL-V3") {
                    add("mux", JsonObject().apply { addProperty("enabled", false) })
                }
                add("settings", JsonObject().apply {
                    add("vnext", JsonArray().apply {
                        add(JsonObject().apply {
                            addProperty("address", "127.0.0.1")
                            addProperty("port", socksPort)
                            add("users", JsonArray().apply {
                                add(JsonObject().apply {
                                    addProperty("id", bean.vlessUuid)
                                    addProperty("encryption", "none")
                                })
                            })
                        })
                    })
                })
                // Plain raw transport with no security, since the target is a local port.
                add("streamSettings", JsonObject().apply {
                    addProperty("network", "raw")
                    addProperty("security", "none")
                })
            }
        }
        else -> null
    }
}

/** Writes streamSettings (transport, REALITY/TLS) and mux for a standard V2Ray bean. */
private fun applyStandardV2RayTransport(out: JsonObject, bean: StandardV2RayBean) {
    val streamSettings = JsonObject()
    var networkType = bean.type.orEmpty().lowercase()
    if (networkType.isBlank()) networkType = "tcp"
    if (networkType == "splithttp") networkType = "xhttp"
    // Only listed networks get a network key; e.g. "kcp" gets no transport settings but still gets
    // REALITY or TLS below.
    if (networkType in setOf("tcp", "ws", "grpc", "http", "httpupgrade", "xhttp", "quic")) {
        streamSettings.addProperty("network", networkType)
    }
    when (networkType) {
        "ws" -> {
            streamSettings.add("wsSettings", JsonObject().apply {
                // Early data may be embedded in the path as ?ed=<n>.
                run {
                    val path = bean.path.orEmpty()
                    if (path.contains("?ed=")) {
                        addProperty("path", path.substringBefore("?ed=").ifBlank { "/" })
                        // "/ws?ed=2560" gives path "/ws" and maxEarlyData 2560; "/?ed=x" gives
                        // path "/" and the default 2048.
                        val ed = path.substringAfter("?ed=", path).toIntOrNull()
                        addProperty("maxEarlyData", ed ?: 2048)
                        addProperty("earlyDataHeaderName", "Sec-WebSocket-Protocol")
                    } else {
                        addProperty("path", path.ifBlank { "/" })
                    }
                }
                // A positive wsMaxEarlyData or a non-blank header name overwrites the values
                // derived from the path, since addProperty replaces existing keys.
                val maxEarlyData = bean.wsMaxEarlyData ?: 0
                if (maxEarlyData > 0) addProperty("maxEarlyData", maxEarlyData)
                val ehName = bean.earlyDataHeaderName
                if (!ehName.isNullOrBlank()) addProperty("earlyDataHeaderName", ehName)
                if (!bean.host.isNullOrBlank()) {
                    add("headers", JsonObject().apply {
                        addProperty("Host", bean.host)
                    })
                }
            })
        }

        "grpc" -> streamSettings.add("grpcSettings", JsonObject().apply {
            addProperty("serviceName", bean.path.orEmpty())
        })

        "httpupgrade" -> streamSettings.add("httpupgradeSettings", JsonObject().apply {
            if (!bean.host.isNullOrBlank()) addProperty("host", bean.host)
            addProperty("path", bean.path.orEmpty().ifBlank { "/" })
        })

        "xhttp" -> streamSettings.add("xhttpSettings", JsonObject().apply {
            if (!bean.host.isNullOrBlank()) addProperty("host", bean.host)
            addProperty("path", bean.path.orEmpty().ifBlank { "/" })
            if (!bean.xhttpMode.isNullOrBlank()) addProperty("mode", bean.xhttpMode)
        })

        "http" -> streamSettings.add("httpSettings", JsonObject().apply {
            // Host accepts a comma or line separated list and becomes an array; an empty list adds
            // no host key.
            val hosts = bean.host.orEmpty().listByLineOrComma().filter { it.isNotBlank() }
            if (hosts.isNotEmpty()) add("host", JsonArray().apply { hosts.forEach { add(it) } })
            addProperty("path", bean.path.orEmpty().ifBlank { "/" })
        })
    }
    // REALITY takes precedence over the security field.
    val realityPbk = bean.realityPubKey
    if (!realityPbk.isNullOrBlank()) {
        streamSettings.addProperty("security", "reality")
        streamSettings.add("realitySettings", JsonObject().apply {
            addProperty("publicKey", realityPbk)
            if (!bean.realityShortId.isNullOrBlank()) addProperty("shortId", bean.realityShortId)
            if (!bean.sni.isNullOrBlank()) addProperty("serverName", bean.sni)
            // REALITY always sends a fingerprint, defaulting to chrome, while TLS sets one only
            // when configured.
            var fingerprint = bean.utlsFingerprint.orEmpty()
            if (fingerprint.isBlank()) fingerprint = "chrome"
            addProperty("fingerprint", fingerprint)
        })
    } else if (bean.security == "tls") {
        streamSettings.addProperty("security", "tls")
        streamSettings.add("tlsSettings", JsonObject().apply {
            if (!bean.sni.isNullOrBlank()) addProperty("serverName", bean.sni)
            // Either the profile flag (where insecure on request is allowed) or the global setting
            // turns on allowInsecure; neither adds nothing.
            if (bean.allowInsecure == true && DataStore.allowInsecureOnRequest || DataStore.globalAllowInsecure) addProperty("allowInsecure", true)
            val alpns = bean.alpn.orEmpty().listByLineOrComma().filter { it.isNotBlank() }
            if (alpns.isNotEmpty()) add("alpn", JsonArray().apply { alpns.forEach { add(it) } })
            if (!bean.utlsFingerprint.isNullOrBlank()) {
                addProperty("fingerprint", bean.utlsFingerprint)
            }
        })
    }
    if (streamSettings.size() > 0) out.add("streamSettings", streamSettings)

    // xhttp always gets mux disabled, which also makes maybeApplyGlobalMuxToOutbound leave it
    // alone; otherwise mux is written only when the bean enables it, with concurrency below 1 or
    // unset becoming 1.
    if (networkType == "xhttp") {
        out.add("mux", JsonObject().apply {
            addProperty("enabled", false)
        })
    } else if (bean.enableMux == true) {
        out.add("mux", JsonObject().apply {
            addProperty("enabled", true)
            val concurrency = bean.muxConcurrency?.takeIf { it >= 1 } ?: 1
            addProperty("concurrency", concurrency)
        })
    }
}

/**
 * Only "ru" is renamed, so "geosite:ru" gives "geosite:category-ru"; callers pass a lowercased
 * token.
 */
private fun canonicalGeositeTagForXray(raw: String): String {
    val tag = raw.removePrefix("geosite:")
    val xrayTag = when (tag) {
        "ru" -> "category-ru"
        else -> tag
    }
    return "geosite:$xrayTag"
}

/**
 * "GeoSite:RU" gives "geosite:category-ru"; any other token is only trimmed and keeps its case.
 */
private fun normalizeGeositeRuTokenAnyCaseForXray(raw: String): String {
    val t = raw.trim()
    val low = t.lowercase()
    if (low == "geosite:ru") {
        return canonicalGeositeTagForXray(low)
    }
    return t
}

/**
 * Handles a domain field that is a string or an array; non-string array items are kept as they
 * are.
 */
private fun normalizeGeositeRuInXrayRoutingDomainFields(rules: JsonArray) {
    for (el in rules) {
        val obj = el as? JsonObject ?: continue
        val d = obj.get("domain") ?: continue
        when {
            d is JsonArray -> {
                val out = JsonArray()
                for (x in d) {
                    if (x is JsonPrimitive && x.isString) {
                        out.add(normalizeGeositeRuTokenAnyCaseForXray(x.asString))
                    } else {
                        out.add(x)
                    }
                }
                obj.add("domain", out)
            }

            d is JsonPrimitive && d.isString -> {
                obj.addProperty("domain", normalizeGeositeRuTokenAnyCaseForXray(d.asString))
            }
        }
    }
}

/**
 * CIDRs that replace geoip:private in rule IP fields.
 */
private val xrayPrivateCidrs = listOf(
    "10.0.0.0/8",
    "100.64.0.0/10",
    "127.0.0.0/8",
    "169.254.0.0/16",
    "172.16.0.0/12",
    "192.168.0.0/16",
    "::1/128",
    "fc00::/7",
    "fe80::/10",
)

private fun normalizeGeoipPrivateInRuleField(obj: JsonObject, field: String) {
    val el = obj.get(field) ?: return
    when {
        el is JsonPrimitive && el.isString -> {
            val token = el.asString.trim()
            if (token == "geoip:private") {
                val stringArray = JsonArray()
                xrayPrivateCidrs.forEach { stringArray.add(it) }
                obj.add(field, stringArray)
            }
        }

        el is JsonArray -> {
            var touched = false
            val out = JsonArray()
            for (x in el) {
                when {
                    x is JsonPrimitive && x.isString -> {
                        val t = x.asString.trim()
                        if (t == "geoip:private") {
                            xrayPrivateCidrs.forEach { out.add(it) }
                            touched = true
                        } else if (t.isNotBlank()) {
                            out.add(t)
                        }
                    }

                    else -> out.add(x)
                }
            }
            if (touched) obj.add(field, out)
        }

        else -> Unit
    }
}

/** Expands geoip:private into explicit private CIDRs in the IP fields of every rule. */
private fun normalizeGeoipPrivateInRoutingRules(rules: JsonArray) {
    for (ruleEl in rules) {
        val obj = ruleEl as? JsonObject ?: continue
        normalizeGeoipPrivateInRuleField(obj, "ip")
        normalizeGeoipPrivateInRuleField(obj, "source")
        normalizeGeoipPrivateInRuleField(obj, "sourceIP")
        normalizeGeoipPrivateInRuleField(obj, "localIP")
    }
}

/**
 * A rule holding only these keys says nothing about destinations, so it can match all traffic.
 */
private val catchAllRuleKeys = setOf("type", "network", "outboundTag", "balancerTag", "ruleTag")

/**
 * No network key counts as catch-all; otherwise the network string or array must list both tcp and
 * udp. {"type":"field","network":"udp,tcp","outboundTag":"x"} is catch-all, network "tcp" alone is
 * not, and any rule with a domain key is not.
 */
private fun isCatchAll(el: JsonElement): Boolean {
    if (el !is JsonObject) return false
    if (el.keySet().any { it !in catchAllRuleKeys }) return false
    val net = el.get("network") ?: return true
    val nets = if (net.isJsonArray) net.asJsonArray.joinToString(",") { it.asString } else net.asString
    val parts = nets.lowercase().split(',').map(String::trim)
    return parts.containsAll(listOf("tcp", "udp"))
}

/** Moves broad tcp,udp catch-all rules to the end, keeping the order of the other rules. */
fun moveCatchAllRulesLast(rules: JsonArray): JsonArray {
    // partition keeps the relative order inside both groups.
    val (catchAll, matched) = rules.partition { isCatchAll(it) }
    val out = JsonArray()
    matched.forEach(out::add)
    catchAll.forEach(out::add)
    return out
}

private fun dialsOnlyLoopback(outbound: JsonObject): Boolean {
    val settings = outbound.get("settings") as? JsonObject ?: return false
    val hosts = mutableListOf<String>()
    (settings.get("address") as? JsonPrimitive)?.asString?.let(hosts::add)
    for (key in listOf("vnext", "servers", "peers")) {
        val arr = settings.get(key) as? JsonArray ?: continue
        for (el in arr) {
            val server = el as? JsonObject ?: continue
            val host = ((server.get("address") ?: server.get("endpoint")) as? JsonPrimitive)?.asString
            host?.let(hosts::add)
        }
    }
    if (hosts.isEmpty()) return false
    return hosts.all { raw ->
        val h = raw.trim().removePrefix("[").substringBefore("]")
        val host = if (h.count { it == ':' } == 1) h.substringBefore(':') else h
        host == "localhost" || host == "::1" || host.startsWith("127.")
    }
}

/**
 * Copies the routing rules of [placeholder] that lead to its freedom/blackhole outbounds, retargeted
 * to direct/block. Balancer rules are skipped. Returns null when no rule is left.
 */
fun directAndBlockRules(placeholder: JsonObject): JsonArray? {
    // Starts with direct and block mapped to themselves. A freedom outbound tagged "bypass" adds
    // bypass → direct, while a non-freedom outbound tagged "direct" removes that mapping, so rules
    // to it are dropped.
    val renames = hashMapOf("direct" to "direct", "block" to "block")
    (placeholder.get("outbounds") as? JsonArray)?.forEach { el ->
        val ob = el as? JsonObject ?: return@forEach
        val tag = (ob.get("tag") as? JsonPrimitive)?.asString ?: return@forEach
        when ((ob.get("protocol") as? JsonPrimitive)?.asString?.lowercase()) {
            "freedom" -> renames[tag.lowercase()] = "direct"
            "blackhole" -> renames[tag.lowercase()] = "block"
            else -> renames.remove(tag.lowercase())
        }
    }
    val routing = placeholder.getAsJsonObject("routing") ?: return null
    val rules = routing.get("rules") as? JsonArray ?: return null
    val out = JsonArray()
    for (el in rules) {
        val rule = el as? JsonObject ?: continue
        val cloned = deepCopyJson(rule).asJsonObject
        if (cloned.has("balancerTag")) continue
        val tag = (cloned.get("outboundTag") as? JsonPrimitive)?.asString ?: continue
        // Rules whose target has no mapping are skipped, so only direct and block targets remain.
        cloned.addProperty("outboundTag", renames[tag.lowercase()] ?: continue)
        out.add(cloned)
    }
    return if (out.size() > 0) out else null
}

/** Direct/block rules from the subscription JSON of the TRSL profile's group, preferring its "after" profile. */
private fun trslBorrowedRules(mainChain: List<ProxyEntity>): JsonArray? {
    // Uses the first chain member of type 24. Candidates are entities in its group whose
    // subscription JSON parses as a supplemental root; the one whose display name equals
    // trsl.after wins, otherwise the first.
    val trslEntity = mainChain.firstOrNull { it.type == 24 } ?: return null
    val trsl = trslEntity.trslBean ?: return null
    val groupEntities = SagerDatabase.proxyDao.getByGroup(trslEntity.groupId)
    val candidates = groupEntities.mapNotNull { entity ->
        val cfg = entity.configBean ?: return@mapNotNull null
        if (!cfg.fromSubscriptionJson) return@mapNotNull null
        val placeholder = parseXraySupplementalRoot(cfg.customConfigJson) ?: return@mapNotNull null
        entity.displayName() to placeholder
    }
    val (_, placeholder) = candidates.firstOrNull { it.first == trsl.after }
        ?: candidates.firstOrNull() ?: return null
    return directAndBlockRules(placeholder)
}

/**
 * Returns null for blank or non-object input and for objects that carry none of the listed
 * top-level keys.
 */
private fun parseXraySupplementalRoot(raw: String?): JsonObject? {
    if (raw.isNullOrBlank()) return null
    val root = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull() ?: return null
    if (!root.has("outbounds") &&
        !root.has("routing") &&
        !root.has("dns") &&
        !root.has("burstObservatory") &&
        !root.has("observatory") &&
        !root.has("policy")
    ) {
        return null
    }
    return root
}

/**
 * Drops proxySettings so the chain lives only in sockopt.dialerProxy, creates streamSettings and
 * sockopt when missing, and overwrites any earlier dialerProxy.
 */
private fun setXrayDialerProxy(outbound: JsonObject, dialerProxy: String) {
    outbound.remove("proxySettings")
    val stream = outbound.get("streamSettings") as? JsonObject ?: JsonObject().also {
        outbound.add("streamSettings", it)
    }
    val sockopt = stream.get("sockopt") as? JsonObject ?: JsonObject().also {
        stream.add("sockopt", it)
    }
    sockopt.addProperty("dialerProxy", dialerProxy)
}

/**
 * Insertion-ordered, so tags come out in the order they are found.
 */
private fun extractReferencedOutboundTags(element: JsonElement?): Set<String> {
    if (element == null || element is JsonNull) return emptySet()
    return linkedSetOf<String>().also { collectOutboundTags(it, element) }
}

/**
 * Walks the whole tree. It collects string values under keys detour, dialerProxy, dialer_proxy,
 * outbound and fallback, compared case-insensitively with hyphens counted as underscores, plus
 * proxySettings.tag and every all-string array named outbounds.
 * {"streamSettings":{"sockopt":{"dialerProxy":"B"}}} gives {"B"}.
 */
private fun collectOutboundTags(out: LinkedHashSet<String>, element: JsonElement?) {
    if (element == null || element is JsonNull) return
    when (element) {
        is JsonObject -> {
            (element.getAsJsonObject("proxySettings")?.get("tag") as? JsonPrimitive)?.asString?.trim()
                ?.takeIf { it.isNotBlank() }?.let(out::add)
            for ((key, value) in element.entrySet()) {
                val keyLower = key.lowercase().replace('-', '_')
                if (keyLower == "detour" || keyLower == "dialerproxy" || keyLower == "dialer_proxy" || keyLower == "outbound" || keyLower == "fallback") {
                    (value as? JsonPrimitive)?.asString?.trim()?.takeIf { it.isNotBlank() }?.let(out::add)
                }
                if (keyLower == "outbounds" && value is JsonArray && value.all { it is JsonPrimitive && it.isString }) {
                    value.forEach { item -> item.asString.trim().takeIf { it.isNotBlank() }?.let(out::add) }
                }
                collectOutboundTags(out, value)
            }
        }
        is JsonArray -> element.forEach { collectOutboundTags(out, it) }
        else -> Unit
    }
}

/**
 * Balancers with no object form or a blank tag are skipped, so the first usable tag is returned;
 * no balancers gives null.
 */
private fun firstXrayBalancerTag(routing: JsonObject): String? {
    val balancers = routing.get("balancers") as? JsonArray ?: return null
    return balancers.firstNotNullOfOrNull { el ->
        ((el as? JsonObject)?.get("tag") as? JsonPrimitive)?.asString?.trim()?.takeIf { it.isNotBlank() }
    }
}

/** Accepts 1-1, 1-2, 1-3 and tlshello; anything else falls back to tlshello. */
private fun normalizeDpiFragmentPacketMode(raw: String?): String {
    // " TLSHello " gives "tlshello" and "2-3" gives "tlshello"; null or blank also gives
    // "tlshello".
    val t = raw?.trim()?.lowercase().orEmpty()
    if (t in setOf("1-1", "1-2", "1-3", "tlshello")) {
        return raw?.trim()?.lowercase().orEmpty()
    }
    return "tlshello"
}

/**
 * Sends every outbound that dials a remote host through one shared `freedom` outbound carrying
 * `fragment` (and optional noise) settings. Freedom/blackhole/dns/loopback outbounds, outbounds
 * that already have a dialer proxy and loopback-only outbounds stay untouched.
 */
private fun applyGlobalDpiFragmentation(
    outbounds: Map<String, JsonObject>,
    uniqueTag: (String) -> String,
    registerOutbound: (String, JsonObject) -> Unit
) {
    if (!DataStore.dpiFragmentEnabled) return
    fun dialsRemote(obj: JsonObject): Boolean {
        val protocol = (obj.get("protocol") as? JsonPrimitive)?.asString?.trim()?.lowercase().orEmpty()
        if (protocol in setOf("", "freedom", "blackhole", "dns", "loopback")) return false
        if (xrayDialerProxyTag(obj) != null) return false
        if (dialsOnlyLoopback(obj)) return false
        return true
    }

    // Carriers are chosen before the fragment outbound exists, and all of them share that single
    // outbound.
    val carriers = outbounds.values.filter(::dialsRemote)
    if (carriers.isEmpty()) return

    val packets = normalizeDpiFragmentPacketMode(DataStore.dpiFragmentPackets)
    val fragTag = uniqueTag("frag-dialer")
    val fragOutbound = JsonObject().apply {
        addProperty("protocol", "freedom")
        addProperty("tag", fragTag)
        add("settings", JsonObject().apply {
            add("fragment", JsonObject().apply {
                addProperty("packets", packets)
                addProperty("length", "100-200")
                addProperty("interval", "10-20")
            })
            if (DataStore.dpiFragmentNoise) {
                add("noises", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("type", "rand")
                        addProperty("packet", "10-16")
                        addProperty("delay", "10-20")
                    })
                })
            }
        })
    }
    registerOutbound(fragTag, fragOutbound)
    for (carrier in carriers) setXrayDialerProxy(carrier, fragTag)
}

/**
 * Enables global mux on vmess/vless/trojan outbounds, unless mux is explicitly disabled or the
 * transport is xhttp/splithttp.
 */
private fun maybeApplyGlobalMuxToOutbound(out: JsonObject) {
    if (!DataStore.globalMuxEnabled) return
    val mux = out.get("mux")
    // An explicit enabled false stops here; enabled true continues and its concurrency is
    // overwritten by the global value.
    if (mux is JsonObject && mux.get("enabled") is JsonPrimitive) {
        if (!mux.get("enabled").asBoolean) return
    }
    val ss = out.get("streamSettings") as? JsonObject
    val network = (ss?.get("network") as? JsonPrimitive)?.asString?.lowercase()
    if (network == "xhttp" || network == "splithttp") return
    val protocol = (out.get("protocol") as? JsonPrimitive)?.asString?.trim()?.lowercase().orEmpty()
    if (protocol !in setOf("vmess", "vless", "trojan")) return
    val muxObj = (out.get("mux") as? JsonObject) ?: JsonObject().also { out.add("mux", it) }
    muxObj.addProperty("enabled", true)
    // Clamped to 1..64, e.g. 100 gives 64 and 0 gives 1.
    val concurrency = DataStore.globalMuxConcurrency.coerceIn(1, 64)
    muxObj.addProperty("concurrency", concurrency)
}

private fun migrateProxySettingsToDialerProxy(out: JsonObject) {
    // proxySettings is removed even when its tag is blank, and an existing dialerProxy wins over
    // the migrated tag.
    val proxy = out.remove("proxySettings") as? JsonObject ?: return
    val tag = (proxy.get("tag") as? JsonPrimitive)?.asString?.trim().orEmpty()
    if (tag.isBlank()) return
    if (xrayDialerProxyTag(out) != null) return
    setXrayDialerProxy(out, tag)
}

private fun xrayDialerProxyTag(out: JsonObject): String? {
    // Returns the trimmed tag, or null when it is missing or blank.
    val sockopt = (out.get("streamSettings") as? JsonObject)?.get("sockopt") as? JsonObject ?: return null
    return (sockopt.get("dialerProxy") as? JsonPrimitive)?.asString?.trim()?.takeIf { it.isNotBlank() }
}

// Ensures a stats object and inbound/outbound traffic counters in policy.system.
private fun ensureXrayTrafficStatsEnabled(config: JsonObject) {
    // A non-object stats value is replaced; an existing policy and system are kept, and only the
    // four counters are forced on.
    if (!(config.has("stats") && config.get("stats") is JsonObject)) {
        config.add("stats", JsonObject())
    }
    val policy = (config.get("policy") as? JsonObject) ?: JsonObject().also {
        config.add("policy", it)
    }
    val system = (policy.get("system") as? JsonObject) ?: JsonObject().also {
        policy.add("system", it)
    }
    system.addProperty("statsInboundUplink", true)
    system.addProperty("statsInboundDownlink", true)
    system.addProperty("statsOutboundUplink", true)
    system.addProperty("statsOutboundDownlink", true)
}

/**
 * Shared by the sidecar's main inbound, every user and subscription rule, and the final catch-all.
 */
private const val XRAY_SIDE_CAR_SOCKS_TAG = "socks-in"

// Transparent inbound for hotspot traffic; only added when a hotspot port is set.
private const val XRAY_HOTSPOT_TRANSPARENT_TAG = "hotspot-transparent"
/**
 * Listens on all IPv4 interfaces so hotspot clients can reach it.
 */
private const val XRAY_HOTSPOT_TRANSPARENT_LISTEN = "0.0.0.0"
