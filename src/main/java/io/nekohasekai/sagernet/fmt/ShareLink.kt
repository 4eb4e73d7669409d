/*
 * Parses a link from its end inward: fragment, then query, path, user info, and last host and
 * port, each step cutting its part off rest. build writes the same shape back, and parse splits
 * off the scheme in lower case first.
 */
package io.nekohasekai.sagernet.fmt

import java.io.ByteArrayOutputStream
import java.net.URLEncoder

/**
 * A share link taken apart as scheme://[username[:password]@]host[:port][/path][?query][#name].
 * Every part is percent-decoded ('+' stays '+', so base64 keys survive); the first of repeated
 * query keys wins.
 */
class ShareLink(val scheme: String, body: String) {
    /** The user info as written, before decoding. */
    val userInfo: String?
    val username: String
    val password: String?
    val host: String
    val port: Int?
    val path: String
    val query: Map<String, String>
    val name: String

    init {
        var rest = body
        name = decode(rest.substringAfter('#', ""))
        rest = rest.substringBefore('#')
        // Reversing before toMap keeps the first of repeated keys, since toMap lets later pairs
        // win; for a=1&a=2, a is 1. A pair without '=' gets an empty value.
        query = rest.substringAfter('?', "").split('&').filter { it.isNotEmpty() }
            .map { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
            .reversed().toMap()
        rest = rest.substringBefore('?')
        // The path starts at the first '/' after the user info, which may hold base64 with '/'.
        val at = rest.lastIndexOf('@')
        // For a/b@h/p, at is 3, slash is 5 and path is p; with no '@', at is -1 and the search
        // starts at index 0.
        val slash = rest.indexOf('/', at + 1)
        path = if (slash < 0) "" else decode(rest.substring(slash + 1))
        if (slash >= 0) rest = rest.substring(0, slash)
        userInfo = if (at >= 0) rest.substring(0, at) else null
        username = decode(userInfo?.substringBefore(':').orEmpty())
        // Null when the user info has no ':', but empty for user:@host.
        password = userInfo?.takeIf { ':' in it }?.substringAfter(':')?.let(::decode)
        val hostPort = rest.substring(at + 1)
        // A bracketed IPv6 host loses its brackets, and a port is read only after "]:".
        if (hostPort.startsWith("[")) {
            host = hostPort.substring(1).substringBefore(']')
            port = hostPort.substringAfter("]:", "").toIntOrNull()
        } else if (hostPort.count { it == ':' } == 1) {
            host = hostPort.substringBefore(':')
            port = hostPort.substringAfter(':').toIntOrNull()
        } else {
            host = hostPort
            port = null
        }
        require(host.isNotBlank()) { "no host in $scheme link" }
    }

    fun param(key: String) = query[key].orEmpty()

    /**
     * True only for "1" or "true" in any case; a missing key gives false.
     */
    fun flag(key: String) = query[key].let { it == "1" || it.equals("true", true) }

    companion object {

        fun parse(link: String): ShareLink {
            val schemeEnd = link.indexOf("://")
            // Rejects input without "://" and an empty scheme such as "://x".
            require(schemeEnd > 0) { "not a link: $link" }
            return ShareLink(link.substring(0, schemeEnd).lowercase(), link.substring(schemeEnd + 3).trim())
        }

        fun decode(text: String): String {
            if ('%' !in text) return text
            val out = ByteArrayOutputStream()
            var i = 0
            while (i < text.length) {
                // A '%' counts only with two hex digits after it; otherwise the text up to the
                // next '%' is copied as it is, so "100%" stays "100%".
                val hex = text.takeIf { it[i] == '%' && i + 2 < it.length }?.substring(i + 1, i + 3)
                    ?.takeIf { h -> h.all { Character.digit(it, 16) >= 0 } }
                if (hex != null) {
                    // Bytes are gathered and decoded together at the end, so %C3%A9 becomes one
                    // character.
                    out.write(hex.toInt(16))
                    i += 3
                } else {
                    val end = text.indexOf('%', i + 1).let { if (it < 0) text.length else it }
                    out.write(text.substring(i, end).toByteArray())
                    i = end
                }
            }
            return out.toString("UTF-8")
        }

        /**
         * URLEncoder writes a space as '+', which decode would keep, so it becomes %20; a literal
         * '+' is already %2B by then.
         */
        fun encode(text: String): String = URLEncoder.encode(text, "UTF-8").replace("+", "%20")

        /** Writes a link in the same shape that the constructor reads; blank params are left out. */
        fun build(
            scheme: String,
            host: String,
            port: Int?,
            username: String? = null,
            password: String? = null,
            params: Map<String, String?> = emptyMap(),
            name: String? = null,
        ) = buildString {
            append(scheme).append("://")
            if (!username.isNullOrEmpty() || !password.isNullOrEmpty()) {
                append(encode(username.orEmpty()))
                if (!password.isNullOrEmpty()) append(':').append(encode(password))
                append('@')
            }
            // The brackets let the constructor read an IPv6 host back whole.
            append(if (':' in host) "[$host]" else host)
            if (port != null) append(':').append(port)
            val query = params.filterValues { !it.isNullOrBlank() }
            // Keys are written as given; only values are encoded.
            if (query.isNotEmpty()) append("/?").append(query.entries.joinToString("&") { "${it.key}=${encode(it.value!!)}" })
            if (!name.isNullOrBlank()) append('#').append(encode(name))
        }
    }
}
