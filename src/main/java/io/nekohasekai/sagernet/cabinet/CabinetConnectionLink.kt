/*
 * Holds a subscription URL, display link and crypto link, plus hide flag.
 */
package io.nekohasekai.sagernet.cabinet

data class CabinetConnectionLink(
    val subscriptionUrl: String?,
    val displayLink: String?,
    val happCryptoLink: String?,
    val hideLink: Boolean,
)
