/*
 * Rewrites a JSON string so that every `geoip:private` token in selected values becomes the
 * explicit list of private CIDRs. `apply` parses the text leniently and hands the tree to
 * `walkInto`, which edits the parsed objects in place as it recurses. For a key in
 * `expandableIpKeys`, or for any key when `insideRouting` is true, the value goes to
 * `expandInValue`. That function splits comma-separated strings and expands matching parts through
 * `expandGeoPrivateToken`. If anything throws, the caller gets the original text back unchanged.
 */
package io.nekohasekai.sagernet.fmt

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.stream.JsonReader
import java.io.StringReader
import java.util.Locale

/**
 * Rewrites Xray JSON:
 * - Replaces string `geoip:private` tokens (with any `!` prefix) with explicit private CIDRs.
 * - Splits comma-separated rule values containing such tokens into separate string entries.
 *
 * By default only the IP rule keys listed below are expanded.
 */
object XrayGeoPrivatePreprocessor {

    private val gson = GsonBuilder().disableHtmlEscaping().create()

    private val PRIVATE_CIDRS = listOf(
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

    /** Keys (compared in lower case) whose values are expanded. */
    private val expandableIpKeys: Set<String> = setOf(
        "ip",
        "source",
        "sourceip",
        "localip",
        "ipsblocked",
        "unexpectedips",
        "expectips",
        "expectedips",
        "ipsexcluded",
    )

    private fun expandCommaSeparatedIpRules(s: String): List<String>? {
        val parts = s.split(',').map { it.trim() }.filter { it.isNotBlank() }
        if (parts.isEmpty()) return null
        val out = ArrayList<String>(parts.size + PRIVATE_CIDRS.size)
        var changed = false
        for (p in parts) {
            val expanded = expandGeoPrivateToken(p)
            if (expanded != null) {
                out.addAll(expanded)
                changed = true
            } else {
                out.add(p)
            }
        }
        if (!changed) return null
        return out
    }

    /**
     * @return expanded CIDRs when [token] is geoip:private (any ! prefix), otherwise null
     */
    private fun expandGeoPrivateToken(token: String): List<String>? {
        var exclude = false
        var t = token.trim()
        while (t.startsWith("!")) {
            // Each `!` flips the flag, so "!geoip:private" excludes the ranges while
            // "!!geoip:private" cancels out to the plain ranges.
            exclude = !exclude
            t = t.removePrefix("!").trim()
        }
        if (!t.equals("geoip:private", ignoreCase = true)) return null
        return PRIVATE_CIDRS.map { cidr -> if (exclude) "!$cidr" else cidr }
    }

    private fun expandInValue(el: JsonElement, insideRouting: Boolean): JsonElement {
        if (el is JsonPrimitive && el.isString) {
            val s = el.asString
            expandCommaSeparatedIpRules(s)?.let { lines ->
                return JsonArray().apply { lines.forEach { add(it) } }
            }
            return el
        }

        if (el is JsonArray) {
            val result = JsonArray()
            var changed = false
            for (item in el) {
                when {
                    item is JsonPrimitive && item.isString -> {
                        val s = item.asString
                        val expanded = expandCommaSeparatedIpRules(s)
                        if (expanded != null) {
                            changed = true
                            expanded.forEach { result.add(it) }
                        } else {
                            result.add(item)
                        }
                    }
                    else -> {
                        // Nested objects and arrays are edited in place, so the same instance is
                        // added to the result.
                        walkInto(item, insideRouting)
                        result.add(item)
                    }
                }
            }
            // The original array is returned when no string changed, even if nested items were
            // rewritten in place.
            return if (changed) result else el
        }

        walkInto(el, insideRouting)
        return el
    }

    private fun walkInto(root: JsonElement, insideRoutingSubtree: Boolean) {
        when (root) {
            is JsonObject -> {
                // The entries are copied to a list first, so `root.add` can replace values while
                // the loop runs.
                val keys = root.entrySet().map { it.key to it.value }
                for ((key, value) in keys) {
                    // Once `insideRoutingSubtree` is true, it is passed down unchanged, so every
                    // key below is expanded too.
                    val mustExpandHere = insideRoutingSubtree ||
                        key.lowercase(Locale.ROOT) in expandableIpKeys
                    if (!mustExpandHere) {
                        walkInto(value, insideRoutingSubtree)
                        continue
                    }
                    root.add(key, expandInValue(value, insideRoutingSubtree))
                }
            }
            is JsonArray -> root.forEach { walkInto(it, insideRoutingSubtree) }
            else -> Unit
        }
    }

    /**
     * @param insideRouting when true, values under every key are expanded, not only the IP rule keys.
     * @return the rewritten JSON, or the input unchanged if it cannot be processed
     */
    fun apply(outboundsJson: String, insideRouting: Boolean = false): String {
        return try {
            // Surrounding whitespace is removed before a leading BOM, so a BOM is stripped only
            // when it is the first character after trimming.
            val trimmed = outboundsJson.trim().removePrefix("\ufeff")
            val jr = JsonReader(StringReader(trimmed))
            jr.isLenient = true
            val root = JsonParser.parseReader(jr)
            walkInto(root, insideRouting)
            gson.toJson(root)
        } catch (_: Throwable) {
            outboundsJson
        }
    }
}
