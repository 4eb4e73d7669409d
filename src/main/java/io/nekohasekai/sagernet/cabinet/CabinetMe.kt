/*
 * Holds the signed-in account's ids, contact fields and ruble balance.
 */
package io.nekohasekai.sagernet.cabinet

data class CabinetMe(
    val id: Long,
    val telegramId: Long?,
    val username: String?,
    val email: String?,
    val balanceRubles: Double,
)
