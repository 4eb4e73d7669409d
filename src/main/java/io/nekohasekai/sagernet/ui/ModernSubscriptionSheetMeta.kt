/*
 * Builds a text summary of a subscription group's expiry date and traffic, one fact per line.
 * format returns an empty string for groups that are not subscriptions, and otherwise adds an
 * expiry line and a traffic line, skipping either one when it is not available. trafficLine uses
 * the stored byte counters first and parses subscriptionUserinfo only when both are zero or
 * missing.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SubscriptionBean
import io.nekohasekai.sagernet.database.SubscriptionUserinfoParse
import moe.matsuri.nb4a.utils.toBytesString
import kotlin.ranges.coerceAtLeast

object ModernSubscriptionSheetMeta {

    private fun trafficLine(context: Context, sub: SubscriptionBean): String? {
        // Missing counters count as zero, so a subscription with neither counter set falls through
        // to parsing the userinfo string.
        val used = sub.bytesUsed ?: 0L
        val remaining = sub.bytesRemaining ?: 0L
        if (used > 0L || remaining > 0L) {
            // When remaining is known, show used and remaining; when only used is positive, show
            // used alone.
            return if (remaining > 0L) {
                context.getString(
                    R.string.subscription_traffic,
                    used.toBytesString(),
                    remaining.toBytesString()
                )
            } else {
                context.getString(R.string.subscription_used, used.toBytesString())
            }
        }
        // If parsing gives nothing, there is no traffic line.
        val (up, total) = SubscriptionUserinfoParse.parseSubscriptionTraffic(sub.subscriptionUserinfo)
            ?: return null
        return if (total > 0L) {
            // Clamped at zero, so up 12 GB against total 10 GB shows 0 left instead of a negative
            // value.
            val left = (total - up).coerceAtLeast(0L)
            context.getString(
                R.string.subscription_traffic,
                up.toBytesString(),
                left.toBytesString()
            )
        } else {
            context.getString(R.string.subscription_used, up.toBytesString())
        }
    }

    fun format(context: Context, group: ProxyGroup): String {
        // Only subscription groups (type 1) carry traffic and expiry info
        if (group.type != 1) return ""
        val sub = group.subscription ?: return ""

        val lines = buildList {
            SubscriptionUserinfoParse.formatSubscriptionExpireDate(sub.subscriptionUserinfo)?.let {
                add(context.getString(R.string.subscription_valid_until, it))
            }
            trafficLine(context, sub)?.let(::add)
        }

        // Empty when neither line is available.
        return lines.joinToString("\n")
    }
}
