/*
 * Turns exceptions from the olcRTC runtime into user-facing text. describe() tries several sources
 * in order: a gomobile proxyerror on the exception or its direct cause, whose error() string is
 * read by reflection; then the exception's or cause's message, skipping placeholders such as
 * "mobile:mobile"; and finally the class name. Whichever string it picks passes through
 * friendly(), which maps known substrings to localized resources.
 */
package io.nekohasekai.sagernet.fmt.olcrtc

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.app

/** Turns gomobile proxyerror ("mobile:mobile") into a readable message */
object OlcRtcErrors {

    private fun gomobileMessage(e: Throwable): String? {
        // The match is on the class name string. Any other throwable returns null, so describe()
        // moves on to the next source.
        if (e.javaClass.name != "go.Universe\$proxyerror") return null
        val err = try {
            // A reflection failure or a non-String result gives null instead of throwing.
            e.javaClass.getMethod("error").invoke(e) as? String
        } catch (_: Throwable) {
            null
        }
        return err?.trim()?.takeIf { it.isNotBlank() }?.let(::friendly)
    }

    private fun isOpaqueMobileMessage(msg: String): Boolean {
        // These placeholder texts carry no detail, for example "libcore:libcore" or anything
        // ending in ":mobile".
        return msg == "mobile:mobile" ||
            msg == "mobile" ||
            msg.endsWith(":mobile") ||
            msg == "libcore:libcore"
    }

    fun describe(e: Throwable): String {
        gomobileMessage(e)?.let { return it }
        e.cause?.let { cause ->
            gomobileMessage(cause)?.let { return it }
        }
        val msg = e.message?.trim()
        if (!msg.isNullOrBlank() && !isOpaqueMobileMessage(msg)) {
            return friendly(msg)
        }
        e.cause?.let { cause ->
            val causeMsg = cause.message?.trim()
            if (!causeMsg.isNullOrBlank() && !isOpaqueMobileMessage(causeMsg)) {
                return friendly(causeMsg)
            }
        }
        // When a class has a blank simple name, the fixed text "olcRTC failed" is used instead.
        return friendly(e.javaClass.simpleName.ifBlank { "olcRTC failed" })
    }

    private fun friendly(raw: String): String {
        val lower = raw.lowercase()
        // The checks run in order on the lowercased text, and the first match wins. A message
        // containing both "handshake" and "run public client" gets the handshake text. Only the
        // connect-failed string embeds the raw message.
        return when {
            "unsupported provider" in lower -> app.getString(R.string.olcrtc_err_unsupported_provider)
            "unsupported transport" in lower -> app.getString(R.string.olcrtc_err_unsupported_transport)
            "invalid mobile runtime configuration" in lower || "invalid config" in lower ->
                app.getString(R.string.olcrtc_err_invalid_config)
            "key must be 32 bytes" in lower || "decode key" in lower ->
                app.getString(R.string.olcrtc_err_invalid_key)
            "room is required" in lower -> app.getString(R.string.olcrtc_err_room_required)
            "readiness timed out" in lower || "ready timeout" in lower ->
                app.getString(R.string.olcrtc_err_ready_timeout)
            "frames=0" in lower && "readvp8track" in lower ->
                app.getString(R.string.olcrtc_err_stale_key)
            "read welcome" in lower || "handshake" in lower ->
                app.getString(R.string.olcrtc_err_peer_handshake)
            "already active" in lower || "already running" in lower ->
                app.getString(R.string.olcrtc_err_already_running)
            "run public client" in lower ->
                app.getString(R.string.olcrtc_err_connect_failed, raw)
            "protect" in lower && "closed network" in lower ->
                app.getString(R.string.olcrtc_err_protect_failed)
            else -> raw
        }
    }
}
