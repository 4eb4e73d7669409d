package io.nekohasekai.sagernet.database

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object SubscriptionUserinfoParse {

    /** [Subscription-Userinfo] Unix time; below this, `expire` is not shown as a date. */
    const val EXPIRE_AS_SECONDS_THRESHOLD = 86_400L

    /**
     * Parses `expire=...` from the header (when it is a concrete Unix timestamp)
     * and returns a display string `dd.MM.yyyy`, or null.
     */
    fun formatSubscriptionExpireDate(userinfo: String?): String? {
        val ep = parseExpireFromUserinfo(userinfo) ?: return null
        if (ep < EXPIRE_AS_SECONDS_THRESHOLD) return null
        val cal = Calendar.getInstance().apply { timeInMillis = ep * 1000L }
        val fmt = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        return fmt.format(cal.time)
    }

    fun parseExpireFromUserinfo(userinfo: String?): Long? {
        if (userinfo.isNullOrBlank()) return null
        for (part in userinfo.split(';')) {
            val kv = part.split('=', limit = 2)
            if (kv.size != 2) continue
            if (kv[0].trim().lowercase() != "expire") continue
            val v = kv[1].trim().toLongOrNull() ?: continue
            if (v > 0) return v
        }
        return null
    }

    /**
     * [Subscription-Userinfo] `upload=…;download=…;total=…` — `used = upload + download`.
     * Returns (used, total) or null if upload, download and total are all zero or missing.
     */
    fun parseSubscriptionTraffic(userinfo: String?): Pair<Long, Long>? {
        val p = parseTrafficParts(userinfo) ?: return null
        return p.used to p.total
    }

    data class TrafficParts(val upload: Long, val download: Long, val total: Long) {
        val used: Long get() = upload + download
    }

    fun parseTrafficParts(userinfo: String?): TrafficParts? {
        if (userinfo.isNullOrBlank()) return null
        var upload = 0L
        var download = 0L
        var total = 0L
        for (part in userinfo.split(';')) {
            val kv = part.split('=', limit = 2)
            if (kv.size != 2) continue
            val key = kv[0].trim().lowercase()
            val v = kv[1].trim().toLongOrNull() ?: continue
            when (key) {
                "upload" -> upload = v
                "download" -> download = v
                "total" -> total = v
            }
        }
        if (upload + download == 0L && total == 0L) return null
        return TrafficParts(upload, download, total)
    }

    /**
     * Splits [usedDelta] (upload+download bytes) using the upload:download ratio of [existing];
     * without a usable ratio everything goes to download. Sets upload/download/total in the result.
     */
    fun mergeTrafficIntoUserinfo(existing: String?, usedDelta: Long, totalBytes: Long): String {
        val fields = mutableListOf<String>().apply {
            existing?.split(';')?.forEach { part ->
                val t = part.trim()
                if (t.isNotEmpty()) add(t)
            }
        }.toMutableList()
        val keyIndex = LinkedHashMap<String, Int>()
        fields.forEachIndexed { i, s ->
            val kv = s.split('=', limit = 2)
            if (kv.size == 2) keyIndex.putIfAbsent(kv[0].trim().lowercase(), i)
        }
        fun put(key: String, value: Long) {
            val s = "$key=$value"
            keyIndex[key]?.let { fields[it] = s } ?: run {
                keyIndex[key] = fields.size
                fields.add(s)
            }
        }

        val p = parseTrafficParts(existing)
        val oldUp = p?.upload ?: 0L
        val d = usedDelta
        val newUp: Long
        if (d <= 0L || p == null || p.used <= 0L) {
            newUp = 0L
        } else {
            newUp = (d * oldUp / p.used).coerceIn(0L, d)
        }
        val newDown = (d - newUp).coerceAtLeast(0L)
        put("upload", newUp)
        put("download", newDown)
        if (totalBytes > 0L) put("total", totalBytes)
        return fields.joinToString(";")
    }

    /**
     * Returns the first non-blank value stored under [key] in [userinfo], or null.
     */
    fun extractUrl(userinfo: String?, key: String): String? {
        if (userinfo.isNullOrBlank()) return null
        userinfo.split(';').forEach { part ->
            val kv = part.split('=', limit = 2)
            if (kv.size != 2) return@forEach
            if (kv[0].trim() != key) return@forEach
            val raw = kv[1].trim()
            val noCr = if (raw.isBlank()) null else raw
            val v = noCr
            if (v != null) return v
        }
        return null
    }

    /** Returns the first non-blank value whose key is one of the announcement keys, or null. */
    fun extractAnnounce(announceRaw: String?): String? {
        if (announceRaw.isNullOrBlank()) return null
        val roleKeys = setOf("", "anonce", "ansver", "announce", "annonce", "note", "remark")
        return announceRaw.split(';').mapNotNull { part ->
            val kv = part.split('=', limit = 2)
            if (kv.size != 2) return@mapNotNull null
            val k = kv[0].trim().lowercase()
            val v = kv[1].trim()
            if (k in roleKeys && v.isNotBlank()) v else null
        }.firstOrNull()
    }
}
