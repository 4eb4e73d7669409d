/*
 * Holds one ticket notification with its type, message and read state.
 */
package io.nekohasekai.sagernet.cabinet

data class CabinetTicketNotification(
    val id: Long,
    val ticketId: Long,
    val notificationType: String,
    val message: String?,
    val isRead: Boolean,
)
