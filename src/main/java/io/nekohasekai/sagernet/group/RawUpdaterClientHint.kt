/*
 * Holds a user-agent string and an optional app tag defaulting to null.
 */
package io.nekohasekai.sagernet.group

data class ClientHint(
    val userAgent: String,
    val appTag: String? = null
)
