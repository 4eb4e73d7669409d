/*
 * Converts olcrtc share links, JSON configs and multi-line subscription text into OlcRtcBean
 * objects, and turns a bean back into a link. A link is cut at its separators into provider,
 * transport, room, key, client id and name. splitTransportPayload separates an optional <k=v&...>
 * block, applyTransportParams writes it onto the bean, and buildTransportPayload with toUri
 * reverses that path, writing only values that differ from fixed constants. JSON input either
 * holds a link or a node whose fields are looked up under several spellings, with the node
 * searched before the outer object. Every parser ends by passing its beans to
 * OlcRtcNormalize.normalizeOlcRtc.
 */
package io.nekohasekai.sagernet.fmt.olcrtc

import org.json.JSONObject

private const val URI_PREFIX = "olcrtc://"

/**
 * Keys match case-insensitively and blank values are ignored, so a meta line never clears a field,
 * and unknown keys are dropped; "comment" always sets mimo but becomes the name only when no name
 * exists yet.
 */
fun applyOlcRtcServerField(bean: OlcRtcBean, key: String, value: String) {
    when (key.lowercase()) {
        "ip" -> if (value.isNotBlank()) bean.serverDescription = value
        "name" -> if (value.isNotBlank()) bean.name = value
        "comment" -> if (value.isNotBlank()) {
            bean.mimo = value
            if (bean.name.isNullOrBlank()) bean.name = value
        }
    }
}

private fun applyTransportParams(bean: OlcRtcBean, map: Map<String, String>) {
    // Only values that parse as integers overwrite a field, so "vp8-fps=abc" leaves vp8Fps
    // unchanged; the codec and QR-recovery strings are copied as given.
    map["vp8-fps"]?.toIntOrNull()?.let { bean.vp8Fps = it }
    map["vp8-batch"]?.toIntOrNull()?.let { bean.vp8Batch = it }
    // Routing of the generic "fps" key reads bean.transport, so callers must assign transport
    // first; it lands in videoFps only for videochannel and in seiFps for every other transport,
    // vp8channel included.
    map["fps"]?.toIntOrNull()?.let {
        when (bean.transport) {
            "seichannel" -> bean.seiFps = it
            "videochannel" -> bean.videoFps = it
            else -> bean.seiFps = it
        }
    }
    map["batch"]?.toIntOrNull()?.let { bean.seiBatch = it }
    map["frag"]?.toIntOrNull()?.let { bean.seiFrag = it }
    map["ack-ms"]?.toIntOrNull()?.let { bean.seiAckMs = it }
    map["video-w"]?.toIntOrNull()?.let { bean.videoW = it }
    map["video-h"]?.toIntOrNull()?.let { bean.videoH = it }
    // Applied after "fps", so when both keys are present "video-fps" wins for videoFps.
    map["video-fps"]?.toIntOrNull()?.let { bean.videoFps = it }
    map["video-codec"]?.let { bean.videoCodec = it }
    map["video-qr-size"]?.toIntOrNull()?.let { bean.videoQrSize = it }
    map["video-qr-recovery"]?.let { bean.videoQrRecovery = it }
    map["video-tile-module"]?.toIntOrNull()?.let { bean.videoTileModule = it }
    map["video-tile-rs"]?.toIntOrNull()?.let { bean.videoTileRs = it }
}

private fun buildTransportPayload(bean: OlcRtcBean): Map<String, String> {
    // Only the active transport's fields are written, and a value equal to the constant it is
    // compared with, or a non-positive QR size or tile RS, is left out; e.g. seichannel with
    // seiFps 30 and seiBatch 32 gives {batch=32}, and an all-matching bean gives an empty map,
    // which makes toUri drop the angle-bracket block.
    return when (bean.transport) {
        "vp8channel" -> buildMap {
            bean.vp8Fps?.takeIf { it != 30 }?.let { put("vp8-fps", it.toString()) }
            bean.vp8Batch?.takeIf { it != 64 }?.let { put("vp8-batch", it.toString()) }
        }
        "seichannel" -> buildMap {
            bean.seiFps?.takeIf { it != 30 }?.let { put("fps", it.toString()) }
            bean.seiBatch?.takeIf { it != 64 }?.let { put("batch", it.toString()) }
            bean.seiFrag?.takeIf { it != 900 }?.let { put("frag", it.toString()) }
            bean.seiAckMs?.takeIf { it != 2000 }?.let { put("ack-ms", it.toString()) }
        }
        "videochannel" -> buildMap {
            bean.videoW?.takeIf { it != 1920 }?.let { put("video-w", it.toString()) }
            bean.videoH?.takeIf { it != 1080 }?.let { put("video-h", it.toString()) }
            // Written as "video-fps" rather than "fps", which applyTransportParams reads straight
            // into videoFps.
            bean.videoFps?.takeIf { it != 30 }?.let { put("video-fps", it.toString()) }
            bean.videoCodec?.takeIf { it.isNotBlank() && it != "qrcode" }?.let { put("video-codec", it) }
            bean.videoQrSize?.takeIf { it > 0 }?.let { put("video-qr-size", it.toString()) }
            bean.videoQrRecovery?.takeIf { it.isNotBlank() && it != "low" }?.let { put("video-qr-recovery", it) }
            bean.videoTileModule?.takeIf { it != 4 }?.let { put("video-tile-module", it.toString()) }
            bean.videoTileRs?.takeIf { it > 0 }?.let { put("video-tile-rs", it.toString()) }
        }
        else -> emptyMap()
    }
}

/**
 * Argument order is the lookup precedence; optString returns an empty string for absent keys, so
 * missing keys fall through to the next candidate.
 */
private fun firstNonBlank(vararg values: String?): String? =
    values.firstOrNull { !it.isNullOrBlank() }

/**
 * Keys are tried in the order given, and for each key the primary object is checked before the
 * secondary, so an earlier key in the secondary beats a later key in the primary: keys (sei_fps,
 * fps), node fps=20, json sei_fps=15 gives 15.
 */
private fun optInt(primary: JSONObject, secondary: JSONObject, vararg keys: String): Int? {
    for (key in keys) {
        val hasPrimary = primary.has(key) && !primary.isNull(key)
        if (hasPrimary) {
            (primary.opt(key) as? Number)?.let {
                return primary.optInt(key)
            }
            // A numeric string such as "25" in the primary is accepted too; a non-numeric one
            // falls through to the secondary.
            primary.optString(key).toIntOrNull()?.let { return it }
        }
        val hasSecondary = secondary.has(key) && !secondary.isNull(key)
        if (hasSecondary) {
            secondary.optString(key).toIntOrNull()?.let { return it }
            (secondary.opt(key) as? Number)?.let { return secondary.optInt(key) }
        }
    }
    return null
}

/**
 * Accepts a decimal number, with comma or dot as the decimal mark, and an optional binary unit k,
 * m, g or t with optional b, in any case: "1,5 GB" becomes 1.5 × 1024³ = 1610612736. Blank or
 * malformed text gives null, and toLong truncates any fraction.
 */
fun parseHumanSize(value: String?): Long? {
    if (value.isNullOrBlank()) return null
    val normalized = value.trim().lowercase().replace(',', '.')
    val match = Regex("^([0-9]*\\.?[0-9]+)\\s*([kmgt]?b?)$").matchEntire(normalized) ?: return null
    val number = match.groupValues[1].toDoubleOrNull() ?: return null
    val unit = match.groupValues[2]
    val multiplier = when (unit) {
        "", "b" -> 1.0
        "k", "kb" -> 1024.0
        "m", "mb" -> 1024.0 * 1024.0
        "g", "gb" -> 1024.0 * 1024.0 * 1024.0
        "t", "tb" -> 1024.0 * 1024.0 * 1024.0 * 1024.0
        else -> return null
    }
    return (number * multiplier).toLong()
}

// Link layout: olcrtc://provider?transport[<params>]@room#key[%clientId][$name]
fun parseOlcRtc(link: String): OlcRtcBean {
    val raw = link.trim()
    if (!raw.startsWith(URI_PREFIX, ignoreCase = true)) throw IllegalArgumentException("invalid olcrtc link: $link")

    val body = raw.substring(URI_PREFIX.length)
    // Each separator is searched after the previous one: '?' first, then '@', then '#', so a '#'
    // or '@' later in the key stays part of the tail.
    val qm = body.indexOf('?')
    val at = body.indexOf('@', startIndex = qm + 1)
    val hash = body.indexOf('#', startIndex = at + 1)
    if (qm <= 0 || at <= qm || hash <= at) throw IllegalArgumentException("invalid olcrtc link: $link")

    val provider = body.substring(0, qm).trim()
    val transportRaw = body.substring(qm + 1, at).trim()
    val roomId = body.substring(at + 1, hash).trim()
    val tail = body.substring(hash + 1)

    // The key ends at whichever of '%' or '$' comes first.
    val fragmentEnd = listOfNotNull(
        tail.indexOf('%').takeIf { it >= 0 },
        tail.indexOf('$').takeIf { it >= 0 },
    ).minOrNull() ?: tail.length
    val percent = tail.indexOf('%').takeIf { it >= 0 }
    val dollar = tail.indexOf('$').takeIf { it >= 0 }

    val key = tail.substring(0, fragmentEnd).trim()
    // A client id exists only when '%' precedes '$'; tail "k1%c9$My%x" gives key "k1", client id
    // "c9" and name "My%x", because the '%' after '$' belongs to the name.
    val clientId = percent?.takeIf { dollar == null || it < dollar }?.let {
        val end = dollar ?: tail.length
        tail.substring(it + 1, end).trim()
    }.orEmpty()
    val name = dollar?.let { tail.substring(it + 1) }.orEmpty().trim()

    val (transport, transportParams) = splitTransportPayload(transportRaw)
    return OlcRtcBean().apply {
        this.provider = provider
        // Transport is assigned before applyTransportParams runs below, which it needs for routing
        // "fps".
        this.transport = transport
        this.roomId = roomId
        serverAddress = roomId
        encryptionKey = key
        this.clientId = clientId
        // mimo is always overwritten, even with an empty name, while the name is only set when
        // non-blank.
        mimo = name
        if (name.isNotBlank()) this.name = name
        applyTransportParams(this, transportParams)
        OlcRtcNormalize.normalizeOlcRtc(this)
    }
}

fun parseOlcRtcJsonObject(json: JSONObject): OlcRtcBean? {
    val uri = firstNonBlank(
        json.optString("uri"),
        json.optString("url"),
        json.optString("link"),
        json.optString("olcrtc")
    )
    // If "olcrtc" holds an object, optString yields its JSON text, which fails this prefix test,
    // so field parsing below still runs; a link that fails to parse returns null without falling
    // back.
    if (uri != null && uri.startsWith(URI_PREFIX, ignoreCase = true)) {
        return runCatching { parseOlcRtc(uri) }.getOrNull()
    }

    val type = firstNonBlank(json.optString("type"), json.optString("protocol"))?.lowercase()
    // Only the first present of these objects is considered; if it lacks the marker keys, later
    // ones are not tried.
    val embedded = json.optJSONObject("location")
        ?: json.optJSONObject("olcrtc")
        ?: json.optJSONObject("endpoint")
        ?: json.optJSONObject("hysteria")
    // An explicit type or protocol "olcrtc" uses the outer object itself; otherwise the embedded
    // object is used if it carries an identifying key, else the outer object if it has a key and
    // an id or room.
    val node = when {
        type == "olcrtc" -> json
        embedded != null && (
            embedded.has("key") || embedded.has("room_id") || embedded.has("id") ||
                embedded.has("bypass_provider") || embedded.has("provider")
            ) -> embedded
        json.has("key") && (
            json.has("id") || json.has("room_id") || json.has("room")
            ) -> json
        else -> null
    } ?: return null

    // Provider, room id and key are each mandatory; any one missing makes the whole result null.
    val provider = firstNonBlank(
        node.optString("auth_provider"),
        node.optString("authProvider"),
        node.optString("bypass_provider"),
        node.optString("bypassProvider"),
        node.optString("provider"),
        node.optString("carrier"),
        json.optString("auth_provider"),
        json.optString("authProvider"),
        json.optString("bypass_provider"),
        json.optString("provider"),
        json.optString("carrier")
    ) ?: return null

    val roomId = firstNonBlank(
        node.optString("room_id"),
        node.optString("roomId"),
        node.optString("room"),
        node.optString("id"),
        json.optString("room_id"),
        json.optString("id")
    ) ?: return null

    val encryptionKey = firstNonBlank(
        node.optString("key"),
        node.optString("encryption_key"),
        node.optString("encryptionKey"),
        node.optString("password"),
        json.optString("key")
    ) ?: return null

    // When transport is an object, optString returns its JSON text here; the transport-object
    // block further down replaces it with that object's type or name if either is non-blank.
    val transportRaw = firstNonBlank(
        node.optString("transport"),
        json.optString("transport")
    ) ?: "vp8channel"
    val (transport, transportParams) = splitTransportPayload(transportRaw)

    return OlcRtcBean().apply {
        this.provider = provider
        this.transport = transport
        this.roomId = roomId
        serverAddress = roomId
        this.encryptionKey = encryptionKey
        clientId = firstNonBlank(
            node.optString("client_id"),
            node.optString("clientId"),
            json.optString("client_id"),
            json.optString("clientId")
        ).orEmpty()
        // Unlike most fields, the outer name is preferred over the node's, which lets
        // parseOlcRtcLocationsJson supply a name at the top level.
        name = firstNonBlank(
            json.optString("name"),
            node.optString("name"),
            json.optString("remark")
        ).orEmpty()
        dnsServer = firstNonBlank(
            node.optString("dns"),
            node.optString("dns_server"),
            node.optString("dnsServer"),
            json.optString("dns"),
            json.optString("dns_server"),
            json.optString("dnsServer")
        ).orEmpty()
        channelId = firstNonBlank(
            node.optString("channel"),
            node.optString("channel_id"),
            json.optString("channel_id")
        ).orEmpty()
        providerToken = firstNonBlank(
            node.optString("provider_token"),
            node.optString("token"),
            json.optString("provider_token")
        ).orEmpty()

        // Precedence runs from these flat keys, to the transport string's <...> block applied
        // below, to the transport object's vp8 values applied last. The "fps" alias here always
        // feeds seiFps, with no routing by transport.
        optInt(node, json, "vp8_fps", "vp8Fps")?.let { vp8Fps = it }
        optInt(node, json, "vp8_batch", "vp8Batch")?.let { vp8Batch = it }
        optInt(node, json, "sei_fps", "seiFps", "fps")?.let { seiFps = it }
        optInt(node, json, "sei_batch", "seiBatch", "batch")?.let { seiBatch = it }
        optInt(node, json, "sei_frag", "seiFrag", "frag", "fragment_size")?.let { seiFrag = it }
        optInt(node, json, "sei_ack_ms", "seiAckMs", "ack_ms", "ack-ms")?.let { seiAckMs = it }
        optInt(node, json, "video_w", "videoW", "width")?.let { videoW = it }
        optInt(node, json, "video_h", "videoH", "height")?.let { videoH = it }
        optInt(node, json, "video_fps", "videoFps")?.let { videoFps = it }
        firstNonBlank(
            node.optString("video_codec"),
            node.optString("codec"),
            json.optString("video_codec")
        )?.let {
            videoCodec = it
        }
        optInt(node, json, "video_qr_size", "qr_size")?.let { videoQrSize = it }
        // Recovery is read from the node only, never from the outer object.
        firstNonBlank(node.optString("video_qr_recovery"), node.optString("qr_recovery"))?.let {
            videoQrRecovery = it
        }
        optInt(node, json, "video_tile_module", "tile_module")?.let { videoTileModule = it }
        optInt(node, json, "video_tile_rs", "tile_rs")?.let { videoTileRs = it }
        applyTransportParams(this, transportParams)

        (node.optJSONObject("transport") ?: json.optJSONObject("transport"))?.let { transportObj ->
            transportObj.optString("type")
                .ifBlank { transportObj.optString("name") }
                .let { if (it.isNotBlank()) this.transport = it }
            transportObj.optJSONObject("vp8")?.let { vp8 ->
                optInt(vp8, vp8, "fps")?.let { this.vp8Fps = it }
                optInt(vp8, vp8, "batch")?.let { this.vp8Batch = it }
            }
        }

        // After normalization the takeIf returns null if the key or room id is blank.
        OlcRtcNormalize.normalizeOlcRtc(this)
    }.takeIf { !it.encryptionKey.isNullOrBlank() && !it.roomId.isNullOrBlank() }
}

fun parseOlcRtcLocationsJson(json: JSONObject): List<OlcRtcBean>? {
    // Entries that are not objects are skipped, and null is returned when the array is absent or
    // no entry yields a bean.
    val locations = json.optJSONArray("locations") ?: return null
    return buildList {
        for (i in 0 until locations.length()) {
            val item = locations.optJSONObject(i) ?: continue
            val bean = parseOlcRtcJsonObject(item)
            // Each fallback shape below is tried only when the previous parse returned null.
            if (bean != null) {
                add(bean)
                continue
            }

            val nested = item.optJSONObject("location")
            if (nested != null) {
                // Copying through its text keeps the added name out of the caller's JSON.
                val combined = JSONObject(nested.toString()).apply {
                    if (!has("name")) firstNonBlank(item.optString("name"))?.let { put("name", it) }
                }
                val nestedBean = parseOlcRtcJsonObject(combined)
                if (nestedBean != null) {
                    add(nestedBean)
                    continue
                }
            }

            val endpoint = item.optJSONObject("endpoint")
            if (endpoint != null) {
                // Builds an object shaped for parseOlcRtcJsonObject from the entry's name and
                // provider, the endpoint's room, key and client id, and the entry's transport.
                val combined = JSONObject().apply {
                    firstNonBlank(item.optString("name"))?.let { put("name", it) }
                    firstNonBlank(item.optString("auth_provider"), item.optString("carrier"), item.optString("provider"))?.let { put("auth_provider", it) }
                    firstNonBlank(endpoint.optString("room_id"), endpoint.optString("id"))?.let { put("room_id", it) }
                    firstNonBlank(endpoint.optString("key"))?.let { put("key", it) }
                    firstNonBlank(endpoint.optString("client_id"))?.let { put("client_id", it) }
                    item.optJSONObject("transport")?.let { put("transport", it) }
                }
                parseOlcRtcJsonObject(combined)?.let { add(it) }
            }
        }
    }.takeIf { it.isNotEmpty() }
}

fun parseOlcRtcSubscription(text: String, subscription: StringBuilder? = null): List<OlcRtcBean>? {
    // Text without any link prefix is rejected at once, without scanning lines.
    if (!text.contains(URI_PREFIX, ignoreCase = true)) return null
    val beans = mutableListOf<OlcRtcBean>()
    var used: String? = null
    var available: String? = null

    fun parseMetaLine(line: String): Pair<String, String>? {
        // A line with no colon or an empty key is ignored; the value keeps later colons, so "ip:
        // 1:2" gives ("ip", "1:2").
        val colon = line.indexOf(':')
        if (colon <= 0) return null
        return line.substring(0, colon).trim() to line.substring(colon + 1).trim()
    }

    for (raw in text.lineSequence()) {
        val line = raw.trim()
        if (line.isEmpty()) continue
        if (line.startsWith(URI_PREFIX, ignoreCase = true)) {
            // Lines that fail to parse are skipped rather than aborting the whole subscription.
            runCatching { parseOlcRtc(line) }.getOrNull()?.let(beans::add)
            continue
        }
        // "##" lines annotate the most recently parsed bean; those before any bean hit the next
        // check and are skipped.
        if (line.startsWith("##") && beans.isNotEmpty()) {
            val meta = parseMetaLine(line.removePrefix("##")) ?: continue
            applyOlcRtcServerField(beans.last(), meta.first, meta.second)
            continue
        }
        if (!line.startsWith("#") || line.startsWith("##")) continue
        val meta = parseMetaLine(line.removePrefix("#")) ?: continue
        when (meta.first.lowercase()) {
            "used" -> used = meta.second
            "available" -> available = meta.second
            else -> Unit
        }
    }

    if (beans.isEmpty()) return null
    if (subscription != null) {
        // With used "2 GB/10 GB" and no available line, download is 2147483648 and total falls
        // back to the part after the slash, 10737418240.
        val download = parseHumanSize(used?.substringBefore('/')?.trim())
        val total = parseHumanSize(available)
            ?: parseHumanSize(used?.substringAfter('/', "")?.trim())
        // The buffer is replaced only if at least one size parsed; the missing one and upload are
        // written as 0.
        if (download != null || total != null) {
            subscription.setLength(0)
            subscription.append(
                "upload=0; download=${download ?: 0}; total=${total ?: 0}"
            )
        }
    }
    // Normalization runs after every meta line is applied, so annotated values are normalized too.
    beans.forEach(OlcRtcNormalize::normalizeOlcRtc)
    return beans
}

private fun splitTransportPayload(transportRaw: String): Pair<String, Map<String, String>> {
    val lt = transportRaw.indexOf('<')
    val gt = transportRaw.lastIndexOf('>')
    // '<' must not be first and the last '>' must follow it; otherwise the whole string is the
    // transport name with no parameters.
    if (lt <= 0 || gt <= lt) return transportRaw.trim() to emptyMap()

    val transport = transportRaw.substring(0, lt).trim()
    // Text after '>' is discarded, parts without '=' or with an empty key are dropped, and toMap
    // keeps the last of duplicate keys: "seichannel<fps=20&batch=32>" gives ("seichannel",
    // {fps=20, batch=32}).
    val params = transportRaw.substring(lt + 1, gt)
        .split('&')
        .mapNotNull { part ->
            val eq = part.indexOf('=')
            if (eq <= 0) return@mapNotNull null
            part.substring(0, eq).trim() to part.substring(eq + 1).trim()
        }
        .toMap()
    return transport to params
}

/**
 * Writes the same layout parseOlcRtc reads, falling back to "vp8channel", "wbstream" and
 * serverAddress when transport, provider or room id are blank.
 */
fun OlcRtcBean.toUri(): String {
    val transportBuilder = StringBuilder()
    transportBuilder.append(transport.orEmpty().ifBlank { "vp8channel" })
    val payload = buildTransportPayload(this)
    if (payload.isNotEmpty()) {
        transportBuilder.append('<')
        transportBuilder.append(payload.entries.joinToString("&") { "${it.key}=${it.value}" })
        transportBuilder.append('>')
    }

    val uri = StringBuilder()
    uri.append(URI_PREFIX)
    uri.append(provider.orEmpty().ifBlank { "wbstream" })
    uri.append('?')
    uri.append(transportBuilder.toString())
    uri.append('@')
    uri.append(roomId.orEmpty().ifBlank { serverAddress.orEmpty() })
    uri.append('#')
    uri.append(encryptionKey.orEmpty())
    // A blank client id is omitted, which parses back as an empty string.
    if (!clientId.isNullOrBlank()) {
        uri.append('%')
        uri.append(clientId)
    }
    // In effect a non-blank name is written and mimo otherwise, so a link parsed with "$n" comes
    // back with "$n".
    val displayName = name?.takeIf { it.isNotBlank() && it != mimo } ?: mimo?.takeIf { it.isNotBlank() }
    if (!displayName.isNullOrBlank()) {
        uri.append('$')
        uri.append(displayName)
    }
    return uri.toString()
}
