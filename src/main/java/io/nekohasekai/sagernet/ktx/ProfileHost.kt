/*
 * Pulls a server host out of a proxy config written as JSON, looking at the root object first and
 * then at each entry of its outbounds array, and returns the first host found. For each object,
 * extractOutboundHost checks top-level fields, then fields of settings, then the first element of
 * the servers, vnext and peers arrays, in a fixed order. hostFrom strips the port and brackets
 * from each candidate. normalizeHost is a separate cleaner that also lowercases, and
 * isSelectServerPointerHost uses it to match two fixed domains.
 */
package io.nekohasekai.sagernet.ktx

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object ProfileHost {

    // Strips a trailing ":port" part, or the brackets around an IPv6 literal.
    private fun hostFrom(raw: String?): String? {
        var v = raw?.trim().orEmpty()
        if (v.isBlank()) return null
        if (v.startsWith("[")) {
            val inner = v.substringBefore("]").removePrefix("[")
            // For "[::1]:443" this gives "::1"; a value with no closing bracket keeps everything
            // after "[".
            return inner.takeIf { it.isNotBlank() }
        }
        // Whatever follows a single colon is dropped, numeric or not; a value with more colons is
        // an unbracketed IPv6 literal and is kept whole. So "example.com:443" gives
        // "example.com", and ":443" gives null.
        val parts = v.split(":")
        if (parts.size == 2) {
            v = parts.dropLast(1).joinToString(":")
            if (v.isBlank()) return null
        }
        return v
    }

    private fun JSONObject.hostFromFirstObject(key: String, vararg fields: String): String? {
        // Only index 0 is examined, so later elements of the array are never consulted.
        val first = optJSONArray(key)?.optJSONObject(0) ?: return null
        for (field in fields) {
            hostFrom(first.optString(field))?.let { return it }
        }
        return null
    }

    fun extractOutboundHost(outbound: JSONObject): String? {
        for (field in listOf("server", "address", "host")) {
            hostFrom(outbound.optString(field))?.let { return it }
        }
        val settings = outbound.optJSONObject("settings") ?: return null
        for (field in listOf("server", "address", "host", "target")) {
            hostFrom(settings.optString(field))?.let { return it }
        }
        settings.hostFromFirstObject("servers", "server", "address", "host")?.let { return it }
        settings.hostFromFirstObject("vnext", "address")?.let { return it }
        settings.hostFromFirstObject("peers", "endpoint")?.let { return it }
        return null
    }

    fun fromConfigJson(configJson: String?): String? {
        if (configJson.isNullOrBlank()) return null
        val root = try {
            // nextValue may yield an array or a primitive; the cast below turns any non-object
            // into null, as a parse error does.
            JSONTokener(configJson).nextValue()
        } catch (e: Throwable) {
            return null
        } as? JSONObject ?: return null
        extractOutboundHost(root)?.let { return it }
        val outs = root.optJSONArray("outbounds") ?: return null
        for (i in 0 until outs.length()) {
            val o = outs.optJSONObject(i) ?: continue
            extractOutboundHost(o)?.let { return it }
        }
        return null
    }

    fun isSelectServerPointerHost(host: String?): Boolean =
        when (normalizeHost(host)) {
            "select-server.com", "select-server.ru" -> true
            else -> false
        }

    // Drops brackets and a numeric port, then lowercases the host.
    fun normalizeHost(raw: String?): String? {
        var v = raw?.trim().orEmpty()
        if (v.isBlank()) return null
        if (v.startsWith("[")) {
            v = v.substringBefore("]").removePrefix("[").trim()
        } else {
            val colon = v.lastIndexOf(':')
            // The colon needs text on both sides, and only an all-digit suffix is cut, so
            // "example.com:8080" gives "example.com" but "host:abc" is kept whole, unlike in
            // hostFrom.
            if (colon > 0 && colon < v.length - 1) {
                val suffix = v.substring(colon + 1)
                if (suffix.all(Char::isDigit)) {
                    v = v.substring(0, colon).trim()
                }
            }
        }
        return v.takeIf { it.isNotBlank() }?.lowercase()
    }
}
