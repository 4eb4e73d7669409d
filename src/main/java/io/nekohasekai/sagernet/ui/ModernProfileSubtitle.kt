/*
 * Builds the one-line subtitle shown under a profile on the home screen. format makes a base text
 * and an optional ping tail from pingTail, then joins them with " · " and drops whichever part is
 * blank. Server-pointer profiles return only their server description. Type 23 uses the display
 * type alone, and other types add the address cut to 44 characters.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import moe.matsuri.nb4a.Protocols

/** Подзаголовок профиля на главном экране. */
object ModernProfileSubtitle {

    /** @param showPingWhenNotAutoBalancer false — без хвоста с пингом. */
    fun format(context: Context, entity: ProxyEntity, showPingWhenNotAutoBalancer: Boolean = true): String {
        if (entity.isSelectServerPointer()) return entity.serverDescriptionForUi()
        if (entity.type == 23) {
            val base = entity.displayTypeForUi()
            // The tail is empty for auto-balancer profiles or when the caller turns pings off, so
            // only the base is returned.
            val tail = if (entity.isAutoBalancer()) ""
            else if (!showPingWhenNotAutoBalancer) ""
            else pingTail(context, entity)
            return when {
                tail.isBlank() -> base
                base.isBlank() -> tail
                else -> "$base · $tail"
            }
        }
        // Blank parts are filtered out, so an empty type or address leaves no stray separator.
        val parts = listOf(
            entity.displayTypeForUi(),
            entity.displayAddress().take(44),
        ).filter { it.isNotBlank() }
        val base = parts.joinToString(" · ")
        val tail = if (entity.isAutoBalancer()) ""
        else if (!showPingWhenNotAutoBalancer) ""
        else pingTail(context, entity)
        // If both parts are blank, the blank base is returned.
        return when {
            tail.isBlank() -> base
            base.isBlank() -> tail
            else -> "$base · $tail"
        }
    }

    private fun pingTail(context: Context, entity: ProxyEntity): String {
        // Status 1 gives a ms suffix from entity.ping. Status 0 shows pending only while a ping
        // for this id is active. Statuses 2 and 3 give an error suffix, and anything else gives no
        // tail.
        return when (entity.status) {
            // 1 — пинг получен
            1 ->
                context.getString(R.string.modern_ping_ms_suffix, entity.ping)
            // 0 — ещё не проверен
            0 ->
                if (ModernConnectionPing.isProfilePingActive(entity.id)) {
                    context.getString(R.string.modern_ping_pending_suffix)
                } else {
                    ""
                }
            // 2, 3 — ошибка проверки
            2,
            3 -> {
                val raw = entity.error
                // The error's own text is shown only when full ping errors are enabled and the
                // error is not blank.
                var err = if (DataStore.showFullPingErrors && !raw.isNullOrBlank()) {
                    Protocols.genFriendlyMsg(raw)
                } else {
                    context.getString(R.string.ping_error_unavailable)
                }
                context.getString(R.string.modern_ping_error_suffix, err)
            }
            else -> ""
        }
    }
}
