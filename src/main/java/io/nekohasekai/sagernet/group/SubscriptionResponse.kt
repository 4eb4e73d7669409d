/*
 * Holds a fetched subscription's headers and body; missing headers read as empty strings.
 */
package io.nekohasekai.sagernet.group

import okhttp3.Headers

data class SubscriptionResponse(
    val headers: Headers, val contentString: String
) {
    fun getHeader(name: String): String {
        return headers[name] ?: ""
    }
}
