/*
 * Holds one subscription's id, tariff name and optional links.
 */
package io.nekohasekai.sagernet.cabinet

data class CabinetSubscriptionRow(
    val id: Long,
    val tariffName: String?,
    val subscriptionUrl: String?,
    val subscriptionCryptoLink: String? = null,
)
