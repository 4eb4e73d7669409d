/*
 * Canonicalizes olcRTC profile fields before they reach the runtime or the UI. Free-form provider
 * names map to the provider constants, and unknown names become wbstream. Unknown transports
 * become the provider's default. normalizeTransport then limits the result to the provider's list,
 * filtered by isTransportSupportedOnAndroid, so only datachannel or vp8channel can come out.
 * normalizeOlcRtc applies all of this to a bean in place and gives the same result when called
 * again.
 */
package io.nekohasekai.sagernet.fmt.olcrtc

/** olcRTC profile values */
object OlcRtcNormalize {

    const val PROVIDER_TELEMOST = "telemost"
    const val PROVIDER_JAZZ = "jazz"
    const val PROVIDER_JITSI = "jitsi"
    const val PROVIDER_WB_STREAM = "wbstream"

    /**
     * Canonical provider name kept on the profile. Jazz runs on the Jitsi runtime
     * (see runtimeProvider) — users still pick "SberJazz".
     */
    fun normalizeProvider(raw: String): String = when (raw.trim().lowercase()) {
        "jitsi", "meet", "jitsi-meet", "jitsi_meet" -> PROVIDER_JITSI
        "telemost", "yandex", "yandex_telemost" -> PROVIDER_TELEMOST
        "jazz", "sber_jazz", "sberjazz" -> PROVIDER_JAZZ
        "none" -> "none"
        else -> PROVIDER_WB_STREAM
    }

    /** Value passed to setProvider() on the gomobile runtime */
    fun runtimeProvider(uiProvider: String): String = when (normalizeProvider(uiProvider)) {
        // normalizeProvider runs first, so "sberjazz" becomes jazz and then jitsi, while "none"
        // passes through unchanged.
        PROVIDER_JAZZ -> PROVIDER_JITSI
        PROVIDER_TELEMOST -> PROVIDER_TELEMOST
        PROVIDER_JITSI -> PROVIDER_JITSI
        "none" -> "none"
        else -> PROVIDER_WB_STREAM
    }

    fun normalizeTransport(raw: String, provider: String): String {
        // Unrecognized text, including an empty string, takes the provider's default transport.
        val normalized = when (raw.trim().lowercase()) {
            "seichannel", "sei_channel", "sei-channel", "sei", "h264_sei" ->
                OlcRtcNormalize.TRANSPORT_SEICHANNEL
            "vp8channel", "vp8", "video_vp8", "videochannel", "video-vp8" ->
                OlcRtcNormalize.TRANSPORT_VP8CHANNEL
            "datachannel", "data", "dc" -> OlcRtcNormalize.TRANSPORT_DATACHANNEL
            else -> defaultTransportForProvider(provider)
        }
        val allowed = supportedTransportsForProvider(provider)
        // The fallback order is: the requested transport, then the provider default, then the
        // first allowed transport, then vp8channel. For example, telemost with "datachannel" has
        // allowed = [vp8channel], so the result is vp8channel.
        return when {
            normalized in allowed -> normalized
            defaultTransportForProvider(provider) in allowed ->
                defaultTransportForProvider(provider)
            allowed.isNotEmpty() -> allowed.first()
            else -> OlcRtcNormalize.TRANSPORT_VP8CHANNEL
        }
    }

    fun normalizeOlcRtc(bean: OlcRtcBean) {
        bean.initializeDefaultValues()
        // A null or empty provider becomes wbstream. Only the exact string "none" is left
        // untouched.
        if (bean.provider != "none") {
            bean.provider = normalizeProvider(bean.provider.orEmpty())
        }
        bean.transport = normalizeTransport(bean.transport.orEmpty(), bean.provider.orEmpty())
        bean.roomId = bean.roomId.orEmpty().trim()
        bean.encryptionKey = bean.encryptionKey.orEmpty().trim()
        bean.dnsServer = bean.dnsServer.orEmpty().trim()
        // Missing or non-positive values take the defaults and are then clamped. vp8Fps 0 becomes
        // 60 and 500 becomes 120; vp8Batch 100 becomes 64.
        bean.vp8Fps = (bean.vp8Fps?.takeIf { it > 0 } ?: OlcRtcNormalize.DEFAULT_VP8_FPS)
            .coerceIn(1, 120)
        bean.vp8Batch = (bean.vp8Batch?.takeIf { it > 0 } ?: OlcRtcNormalize.DEFAULT_VP8_BATCH)
            .coerceIn(1, 64)
        // A blank roomId leaves serverAddress as it was.
        if (bean.roomId.isNotBlank()) {
            bean.serverAddress = bean.roomId
        }
    }

    fun defaultTransportForProvider(provider: String) = when (normalizeProvider(provider)) {
        // Only jitsi defaults to datachannel; jazz is not mapped to jitsi here, so it gets
        // vp8channel.
        PROVIDER_JITSI -> OlcRtcNormalize.TRANSPORT_DATACHANNEL
        PROVIDER_TELEMOST -> OlcRtcNormalize.TRANSPORT_VP8CHANNEL
        else -> OlcRtcNormalize.TRANSPORT_VP8CHANNEL
    }

    fun isTransportSupportedOnAndroid(transport: String): Boolean =
        transport == OlcRtcNormalize.TRANSPORT_DATACHANNEL ||
            transport == OlcRtcNormalize.TRANSPORT_VP8CHANNEL

    fun supportedTransportsForProvider(provider: String): List<String> {
        val list = when (normalizeProvider(provider)) {
            PROVIDER_TELEMOST -> listOf(OlcRtcNormalize.TRANSPORT_VP8CHANNEL, OlcRtcNormalize.TRANSPORT_SEICHANNEL)
            PROVIDER_JITSI -> listOf(OlcRtcNormalize.TRANSPORT_DATACHANNEL, OlcRtcNormalize.TRANSPORT_VP8CHANNEL)
            else -> listOf(
                OlcRtcNormalize.TRANSPORT_DATACHANNEL,
                OlcRtcNormalize.TRANSPORT_VP8CHANNEL,
                OlcRtcNormalize.TRANSPORT_SEICHANNEL,
            )
        }
        // For example, the wbstream list reduces to [datachannel, vp8channel].
        return list.filter { isTransportSupportedOnAndroid(it) }
    }

    /**
     * The key must be exactly 64 hex characters, in either case.
     */
    fun isValidEncryptionKey(raw: String): Boolean =
        raw.length == 64 && raw.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }

    const val TRANSPORT_DATACHANNEL = "datachannel"
    const val TRANSPORT_VP8CHANNEL = "vp8channel"
    const val TRANSPORT_SEICHANNEL = "seichannel"

    const val DEFAULT_VP8_FPS = 60
    const val DEFAULT_VP8_BATCH = 64
    const val DEFAULT_OLCRTC_DNS = "1.1.1.1:53"

    fun uiCompactLabel(bean: OlcRtcBean): String {
        // The bean is normalized as a side effect before the label is built, for example "olcrtc ·
        // jitsi".
        normalizeOlcRtc(bean)
        return "olcrtc · ${normalizeProvider(bean.provider.orEmpty())}"
    }
}
