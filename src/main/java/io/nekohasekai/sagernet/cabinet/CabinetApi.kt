/*
 * Talks to the cabinet web API over OkHttp: email login, token refresh, the user profile,
 * subscriptions and their connection links, and ticket notifications and replies. Each public call
 * builds a request with the same browser-like headers and sends it through
 * executeRequestWithRetry, which retries once on a gateway error. Each call then turns a non-2xx
 * status into a shortened error message through formatHttpError and parses the JSON body into the
 * result type. Token refreshes run one at a time under a mutex and look up each spent refresh
 * token's successor before sending. fetchSubscriptionsForImport builds on fetchSubscriptions,
 * using fetchConnectionLink for rows that lack a usable link.
 */
package io.nekohasekai.sagernet.cabinet

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the cabinet HTTP API. Every call runs on Dispatchers.IO and reports HTTP and network
 * failures as IOException. Its only state is the refresh tokens already spent (see refreshToken).
 */
object CabinetApi {

    /**
     * Media type for every JSON body sent, whether through jsonBody or the refresh call's prebuilt
     * string.
     */
    private val json = "application/json; charset=utf-8".toMediaType()

    /** A refresh token works once: one refresh at a time, and each spent token keeps its answer. */
    private val refreshMutex = Mutex()
    /**
     * Maps a sanitized, already spent refresh token to the pair the server returned for it. It is
     * read and written only while refreshMutex is held.
     */
    private val refreshed = HashMap<String, TokenPair>()

    /**
     * A fixed mobile-browser User-Agent string, sent on every request through withCabinetHeaders.
     */
    private fun browserUserAgent(): String =
        "Mozilla/5.0 (Linux; Android 13; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36 TrueSlash/0.2.4"

    /**
     * Referer and Origin are added only for a non-blank referer. Trailing slashes are stripped, so
     * Origin has none and Referer ends in exactly one, however many slashes the input had.
     */
    private fun Request.Builder.withCabinetHeaders(referer: String?): Request.Builder {
        header("User-Agent", browserUserAgent())
        header("Accept", "application/json, text/plain, */*")
        header("Accept-Language", "ru-RU,ru;q=0.9,en-US;q=0.8,en;q=0.7")
        header("X-Requested-With", "XMLHttpRequest")
        if (!referer.isNullOrBlank()) {
            val origin = referer.trimEnd('/')
            header("Referer", "$origin/")
            header("Origin", origin)
        }
        return this
    }

    /**
     * Gives the bases that refreshToken tries, in order: a base already ending in /api (after
     * trailing slashes are removed) is used alone, and any other base B gives B/api first, then B.
     */
    private fun baseCandidates(baseUrl: String): List<String> {
        val b = baseUrl.trimEnd('/')
        return if (b.endsWith("/api")) {
            listOf(b)
        } else {
            listOf("$b/api", b).distinct()
        }
    }

    /** Один повтор через 900 мс при 502/503/504. */
    private suspend fun <T> executeRequestWithRetry(
        buildRequest: () -> Request,
        block: (Response, String) -> T,
    ): T {
        // Allows exactly one retry. A second gateway error reaches block, and every caller's block
        // throws on a non-2xx status.
        var retried = false
        while (true) {
            // buildRequest is called again on each pass, so a retry sends a fresh Request. The
            // body is read in full before the status check, and use closes the response on both
            // the retry path and the return path.
            CabinetNetwork.INSTANCE.client().newCall(buildRequest()).execute().use { resp ->
                val body = resp.body?.string() ?: ""
                if (!retried && (resp.code == 502 || resp.code == 503 || resp.code == 504)) {
                    retried = true
                    delay(900)
                    // Leaves only the use lambda, which closes this response, and the loop sends
                    // the request again after the 900 ms delay.
                    return@use
                }
                // Non-local return: block's result ends the whole function, and anything block
                // throws propagates after use has closed the response.
                return block(resp, body)
            }
        }
    }

    /**
     * Shared by login and refresh. A non-2xx status throws an IOException prefixed "auth". A 2xx
     * body without access_token or refresh_token makes getString throw JSONException, which is not
     * an IOException.
     */
    private suspend fun executeTokenResponseWithRetry(buildRequest: () -> Request): TokenPair =
        executeRequestWithRetry(buildRequest) { resp, bodyStr ->
            if (!resp.isSuccessful) {
                throw IOException(formatHttpError("auth", resp.code, bodyStr))
            }
            val o = JSONObject(bodyStr)
            TokenPair(
                accessToken = o.getString("access_token"),
                refreshToken = o.getString("refresh_token"),
            )
        }

    /**
     * Example: code 503 with a 300-character body gives "auth HTTP 503" plus the retry hint, a
     * colon, the first 240 characters and "…". Codes other than 502, 503 and 504 get no hint.
     */
    private fun formatHttpError(prefix: String, code: Int, bodyStr: String): String {
        val hint = when (code) {
            502, 503, 504 -> " (сервер или шлюз временно недоступен — попробуйте ещё раз)"
            else -> ""
        }
        val tail = if (bodyStr.length > 240) bodyStr.take(240) + "…" else bodyStr
        return "$prefix HTTP $code$hint: $tail"
    }

    /**
     * The request body is obj.toString(), which for a JSONObject is its compact JSON text.
     */
    private fun jsonBody(obj: Any): RequestBody =
        obj.toString().toRequestBody(json)

    /**
     * The email is trimmed but the password is sent exactly as given. Unlike refreshToken, login
     * uses baseUrl alone, with no /api candidate.
     */
    suspend fun loginEmail(
        baseUrl: String,
        email: String,
        password: String,
        referer: String? = null,
    ): TokenPair =
        withContext(Dispatchers.IO) {
            val base = baseUrl.trimEnd('/')
            executeTokenResponseWithRetry {
                Request.Builder()
                    .url("$base/cabinet/auth/email/login")
                    .post(
                        jsonBody(
                            JSONObject()
                                .put("email", email.trim())
                                .put("password", password),
                        ),
                    )
                    .withCabinetHeaders(referer)
                    .header("Content-Type", "application/json; charset=utf-8")
                    .build()
            }
        }

    /**
     * The lock is taken before switching to the IO dispatcher. Concurrent refreshes therefore run
     * one after another, and a later one sees any entry in refreshed written by an earlier one for
     * the same token.
     */
    suspend fun refreshToken(
        baseUrl: String,
        refreshToken: String,
        referer: String? = null,
    ): TokenPair = refreshMutex.withLock {
        withContext(Dispatchers.IO) {
            // A null or quoted token is normalized first. Anything shorter than 8 characters,
            // including the empty string that null becomes, fails without a network call.
            val rt = sanitizeRefreshToken(refreshToken)
            if (rt.length < 8) {
                throw IOException("refresh token looks invalid (too short)")
            }
            // A token another caller already spent gets the pair of the latest refresh in its
            // chain, so callers that read the same token share one rotation instead of a 401.
            refreshed[rt]?.let { first ->
                var pair = first
                // Follows the chain of rotations: if A maps to a pair holding B, and B maps to a
                // pair holding C, a caller passing A gets the pair holding C.
                while (true) pair = refreshed[pair.refreshToken] ?: break
                return@withContext pair
            }
            // The body is built once and reused for every base candidate and every retry.
            val jsonStr = JSONObject().put("refresh_token", rt).toString()
            var lastIo: IOException? = null
            // The /api-prefixed base is tried first. Any IOException, whether an HTTP status or a
            // network failure, moves on to the next candidate, and the first success returns at
            // once.
            for (base in baseCandidates(baseUrl)) {
                try {
                    // The pair is recorded only when the server issued a different refresh token,
                    // so a token that was not rotated is never cached.
                    return@withContext executeTokenResponseWithRetry {
                        Request.Builder()
                            .url("$base/cabinet/auth/refresh")
                            .post(jsonStr.toRequestBody(json))
                            .withCabinetHeaders(referer)
                            .header("Content-Type", "application/json; charset=utf-8")
                            .build()
                    }.also { if (it.refreshToken != rt) refreshed[rt] = it }
                } catch (e: IOException) {
                    lastIo = e
                }
            }
            // Throws the failure of the last base tried, since baseCandidates always returns at
            // least one entry.
            throw lastIo ?: IOException("auth refresh failed")
        }
    }

    /**
     * Example: the input  "abc"  (with surrounding spaces) gives abc. The quotes are removed only
     * when both ends have one, and null gives an empty string.
     */
    fun sanitizeRefreshToken(raw: String?): String {
        if (raw == null) return ""
        return raw.trim().removeSurrounding("\"", "\"").trim()
    }

    /**
     * Sends the access token as a Bearer header and maps the response through parseMe. A non-2xx
     * status throws with the prefix "auth me".
     */
    suspend fun getMe(baseUrl: String, accessToken: String, referer: String? = null): CabinetMe =
        withContext(Dispatchers.IO) {
            val base = baseUrl.trimEnd('/')
            executeRequestWithRetry({
                Request.Builder()
                    .url("$base/cabinet/auth/me")
                    .get()
                    .withCabinetHeaders(referer)
                    .header("Authorization", "Bearer $accessToken")
                    .build()
            }) { resp, bodyStr ->
                if (!resp.isSuccessful) {
                    throw IOException(formatHttpError("auth me", resp.code, bodyStr))
                }
                parseMe(JSONObject(bodyStr))
            }
        }

    /**
     * balance_rubles is used when present. Otherwise balance_kopeks is divided by 100, so 12345
     * gives 123.45, and a missing balance gives 0.0. A telegram_id of 0 or less, or a blank
     * username or email, becomes null, and a missing id becomes -1.
     */
    fun parseMe(o: JSONObject): CabinetMe {
        val tg = o.optLong("telegram_id", 0L)
        val em = o.optString("email")
        val bal = o.optLong("balance_kopeks", 0L)
        val rubles = o.optDouble("balance_rubles", Double.NaN).takeIf { !it.isNaN() }
            ?: (bal / 100.0)
        return CabinetMe(
            id = o.optLong("id", -1L),
            telegramId = tg.takeIf { it > 0 },
            username = o.optString("username").takeIf { it.isNotBlank() },
            email = em.takeIf { it.isNotBlank() },
            balanceRubles = rubles,
        )
    }

    /**
     * Adds subscription_id to the query only when the id is positive. A null or 0 id requests the
     * link without a query string.
     */
    suspend fun fetchConnectionLink(
        baseUrl: String,
        accessToken: String,
        subscriptionId: Long? = null,
        referer: String? = null,
    ): CabinetConnectionLink =
        withContext(Dispatchers.IO) {
            val base = baseUrl.trimEnd('/')
            val query =
                if (subscriptionId != null && subscriptionId > 0) {
                    "?subscription_id=$subscriptionId"
                } else {
                    ""
                }
            executeRequestWithRetry({
                Request.Builder()
                    .url("$base/cabinet/subscription/connection-link$query")
                    .get()
                    .withCabinetHeaders(referer)
                    .header("Authorization", "Bearer $accessToken")
                    .build()
            }) { resp, bodyStr ->
                if (!resp.isSuccessful) {
                    throw IOException(formatHttpError("connection-link", resp.code, bodyStr))
                }
                val o = JSONObject(bodyStr)
                // Each of the two links is kept only if it is an http or https URL, otherwise it
                // is null.
                val sub = httpsSubscriptionUrl(o.optString("subscription_url"))
                val display = httpsSubscriptionUrl(o.optString("display_link"))
                // Takes the first non-empty value of the three key spellings and trims it
                // afterwards, so a whitespace-only value ends up as null.
                val crypto =
                    o.optString("happ_crypto_link", "").ifEmpty {
                        o.optString("happ_cryptolink", "")
                    }.ifEmpty {
                        o.optString("happ_link", "")
                    }.trim()
                CabinetConnectionLink(
                    subscriptionUrl = sub,
                    displayLink = display,
                    happCryptoLink = crypto.takeIf { it.isNotBlank() },
                    hideLink = o.optBoolean("hide_link", false),
                )
            }
        }

    /** Ссылки подписки для импорта: [CabinetSubscriptionRow.subscriptionUrl] или одиночный connection-link. */
    suspend fun fetchSubscriptionsForImport(
        baseUrl: String,
        accessToken: String,
        referer: String? = null,
    ): List<CabinetSubscriptionRow> {
        // Any failure of the list call itself propagates. Only the per-row fallback calls below
        // have their failures absorbed.
        val list = fetchSubscriptions(baseUrl, accessToken, referer)
        return list.map { row ->
            val direct = httpsSubscriptionUrl(row.subscriptionUrl)
            if (direct != null) {
                row.copy(subscriptionUrl = direct)
            } else {
                // Runs once per row without a direct link, one after another. A failed call leaves
                // that row's subscriptionUrl null instead of failing the whole import.
                val link = runCatching { fetchConnectionLink(baseUrl, accessToken, row.id, referer) }.getOrNull()
                // The connection link's subscription_url is preferred, and its display_link is
                // used only when subscription_url is not an http or https URL.
                val fromApi = httpsSubscriptionUrl(link?.subscriptionUrl)
                    ?: httpsSubscriptionUrl(link?.displayLink)
                row.copy(subscriptionUrl = fromApi)
            }
        }
    }

    /** Обрезанная ссылка, только если она начинается с http:// или https://, иначе null. */
    fun httpsSubscriptionUrl(raw: String?): String? {
        val t = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (t.startsWith("http://", ignoreCase = true) || t.startsWith("https://", ignoreCase = true)) return t
        return null
    }

    /**
     * Sends the Bearer token and parses the "subscriptions" array. A non-2xx status throws with
     * the prefix "subscriptions".
     */
    suspend fun fetchSubscriptions(
        baseUrl: String,
        accessToken: String,
        referer: String? = null,
    ): List<CabinetSubscriptionRow> =
        withContext(Dispatchers.IO) {
            val base = baseUrl.trimEnd('/')
            executeRequestWithRetry({
                Request.Builder()
                    .url("$base/cabinet/subscriptions")
                    .get()
                    .withCabinetHeaders(referer)
                    .header("Authorization", "Bearer $accessToken")
                    .build()
            }) { resp, bodyStr ->
                if (!resp.isSuccessful) {
                    throw IOException(formatHttpError("subscriptions", resp.code, bodyStr))
                }
                val o = JSONObject(bodyStr)
                // A 2xx body without a "subscriptions" array gives an empty list, not an error.
                val arr = o.optJSONArray("subscriptions") ?: return@executeRequestWithRetry emptyList()
                parseSubscriptionArray(arr)
            }
        }

    /**
     * Skips entries that are not objects, and entries whose id is negative or missing, since a
     * missing id reads as -1. An id of 0 is kept.
     */
    fun parseSubscriptionArray(arr: JSONArray): List<CabinetSubscriptionRow> =
        buildList {
            for (i in 0 until arr.length()) {
                val x = arr.optJSONObject(i) ?: continue
                val id = x.optLong("id", -1L)
                if (id < 0) continue
                // Uses the first non-empty value among the snake_case, camelCase and plain "url"
                // keys. The result is filtered to http or https only when the row is added.
                val u =
                    x.optString("subscription_url", "").trim().ifEmpty {
                        x.optString("subscriptionUrl", "").trim()
                    }.ifEmpty {
                        x.optString("url", "").trim()
                    }
                // The crypto link is only trimmed and never checked for a URL scheme. An empty
                // value becomes null.
                val c =
                    x.optString("subscription_crypto_link", "").trim().ifEmpty {
                        x.optString("subscriptionCryptoLink", "").trim()
                    }.ifEmpty {
                        x.optString("happ_crypto_link", "").trim()
                    }.takeIf { it.isNotEmpty() }
                add(
                    CabinetSubscriptionRow(
                        id = id,
                        tariffName = x.optString("tariff_name", "").trim().takeIf { it.isNotEmpty() },
                        subscriptionUrl = httpsSubscriptionUrl(u),
                        subscriptionCryptoLink = c,
                    ),
                )
            }
        }

    /**
     * The limit is put into the query as given, and only unread notifications are requested.
     */
    suspend fun fetchUnreadTicketNotifications(
        baseUrl: String,
        accessToken: String,
        referer: String? = null,
        limit: Int = 50,
    ): List<CabinetTicketNotification> =
        withContext(Dispatchers.IO) {
            val base = baseUrl.trimEnd('/')
            executeRequestWithRetry({
                Request.Builder()
                    .url("$base/cabinet/tickets/notifications?unread_only=true&limit=$limit")
                    .get()
                    .withCabinetHeaders(referer)
                    .header("Authorization", "Bearer $accessToken")
                    .build()
            }) { resp, bodyStr ->
                if (!resp.isSuccessful) {
                    throw IOException(formatHttpError("ticket notifications", resp.code, bodyStr))
                }
                val o = JSONObject(bodyStr)
                // A missing "items" array gives an empty list.
                val arr = o.optJSONArray("items") ?: return@executeRequestWithRetry emptyList()
                buildList {
                    for (i in 0 until arr.length()) {
                        val x = arr.optJSONObject(i) ?: continue
                        // Entries without an id, or with a negative id, are dropped. A missing
                        // ticket_id reads as 0, and a blank message becomes null.
                        val nid = x.optLong("id", -1L)
                        if (nid < 0) continue
                        add(
                            CabinetTicketNotification(
                                id = nid,
                                ticketId = x.optLong("ticket_id", 0L),
                                notificationType = x.optString("notification_type", ""),
                                message = x.optString("message", "").takeIf { it.isNotBlank() },
                                isRead = x.optBoolean("is_read", false),
                            ),
                        )
                    }
                }
            }
        }

    /**
     * The message is trimmed, and an empty result throws before any network call.
     */
    suspend fun replyToTicket(
        baseUrl: String,
        accessToken: String,
        ticketId: Long,
        message: String,
        referer: String? = null,
    ): Unit =
        withContext(Dispatchers.IO) {
            val base = baseUrl.trimEnd('/')
            val body = message.trim()
            if (body.isEmpty()) throw IOException("empty reply")
            executeRequestWithRetry({
                Request.Builder()
                    .url("$base/cabinet/tickets/$ticketId/messages")
                    .post(
                        jsonBody(
                            JSONObject().put("message", body),
                        ),
                    )
                    .withCabinetHeaders(referer)
                    .header("Authorization", "Bearer $accessToken")
                    .header("Content-Type", "application/json; charset=utf-8")
                    .build()
            }) { resp, bodyStr ->
                if (!resp.isSuccessful) {
                    throw IOException(formatHttpError("ticket reply", resp.code, bodyStr))
                }
                Unit
            }
        }

    /**
     * Marks one notification read by POSTing an empty JSON object, {}. A non-2xx status throws an
     * IOException, and a 2xx response returns Unit without reading the body.
     */
    suspend fun markTicketNotificationRead(
        baseUrl: String,
        accessToken: String,
        notificationId: Long,
        referer: String? = null,
    ): Unit =
        withContext(Dispatchers.IO) {
            val base = baseUrl.trimEnd('/')
            executeRequestWithRetry({
                Request.Builder()
                    .url("$base/cabinet/tickets/notifications/$notificationId/read")
                    .post(jsonBody(JSONObject()))
                    .withCabinetHeaders(referer)
                    .header("Authorization", "Bearer $accessToken")
                    .header("Content-Type", "application/json; charset=utf-8")
                    .build()
            }) { resp, bodyStr ->
                if (!resp.isSuccessful) {
                    throw IOException(formatHttpError("mark notification read", resp.code, bodyStr))
                }
                Unit
            }
        }
}
