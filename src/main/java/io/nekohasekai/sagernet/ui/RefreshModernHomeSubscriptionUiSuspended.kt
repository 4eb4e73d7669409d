/*
 * Rebuilds the modern home screen's announce row, its subscription refresh buttons, the
 * subscription details card and the troubleshoot link from the given group and profile. The
 * announce row takes one of three interaction modes, and that mode decides the fade setting, the
 * click handling and whether the more link shows. The details card shows expiry, last-updated and
 * traffic rows only for subscription-type groups, and it hides itself when none of them apply. The
 * function ends by placing the cabinet button, refreshing its badge and asking the root view to
 * reapply insets.
 */
package io.nekohasekai.sagernet.ui

import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup

import androidx.core.view.ViewCompat

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SubscriptionUserinfoParse
import io.nekohasekai.sagernet.utils.Theme
import io.nekohasekai.sagernet.widget.AnnounceFade
import io.nekohasekai.sagernet.widget.SubscriptionRefreshFeedback

import moe.matsuri.nb4a.utils.toBytesString

import kotlin.math.ceil

internal suspend fun refreshModernHomeSubscriptionUiSuspended(
    activity: MainActivity,
    group: ProxyGroup?,
    hasAnyServers: Boolean,
    p: ProxyEntity?,
) {
    val b = activity.binding
    val announceView = b.modernAnnounceText
    val refreshBtn = b.modernAnnounceRefresh
    val m = group?.subscription
    // Group type 1 is a subscription group
    val announceFromSub = if (group?.type == 1) {
        // Blank or missing announce text becomes null, so the row falls back to one of the other
        // two modes.
        SubscriptionUserinfoParse.extractAnnounce(m?.subscriptionUserinfo)?.takeIf { it.isNotBlank() }
    } else {
        null
    }
    // Each branch assigns this exactly once, in priority order: subscription announce first, then
    // the no-servers prompt, then the connection-test prompt.
    val interaction: MainActivity.ModernAnnounceInteraction
    if (announceFromSub != null) {
        interaction = MainActivity.ModernAnnounceInteraction.SUBSCRIPTION_PLAIN
        announceView.text = announceFromSub
        activity.lastAnnounceFullText = announceFromSub
    } else if (!hasAnyServers) {
        interaction = MainActivity.ModernAnnounceInteraction.NO_SERVERS_OPEN_ADD_MENU
        announceView.text = activity.getString(R.string.modern_no_servers_tap_to_add)
        activity.lastAnnounceFullText = announceView.text
    } else {
        interaction = MainActivity.ModernAnnounceInteraction.TAP_CONNECTION_TEST
        announceView.text = activity.getString(R.string.modern_tap_connection_test)
        activity.lastAnnounceFullText = announceView.text
    }
    activity.applyModernAnnounceRowInteraction(announceView, interaction)

    if (interaction == MainActivity.ModernAnnounceInteraction.SUBSCRIPTION_PLAIN) {
        val body = announceFromSub.orEmpty()
        val title = group?.displayName()
        val ui = m?.subscriptionUserinfo
        // The web link prefers the profile-web-page-url key from the userinfo. It falls back to
        // the subscription link only when that link starts with http in any letter case. helpUrl
        // has no fallback and may be null.
        val webUrl = SubscriptionUserinfoParse.extractUrl(ui, "profile-web-page-url")
            ?: m?.link?.takeIf { it.startsWith("http", ignoreCase = true) }
        val helpUrl = SubscriptionUserinfoParse.extractUrl(ui, "support-url")
        // AnnounceFade gets 3 in this branch and Int.MAX_VALUE in the other branch.
        AnnounceFade.apply(announceView, 3)
        announceView.isClickable = true
        announceView.isFocusable = true
        // Resolves the theme's selectableItemBackground attribute to a drawable id, so the
        // now-clickable text shows standard touch feedback.
        val outTv = TypedValue()
        activity.theme.resolveAttribute(android.R.attr.selectableItemBackground, outTv, true)
        announceView.setBackgroundResource(outTv.resourceId)
        // The text and the more link share one listener, so both open the same sheet with the same
        // title, body and links.
        val openSubSheet = View.OnClickListener {
            ModernAnnounceSheet.show(activity, title, body, webUrl, helpUrl)
        }
        announceView.setOnClickListener(openSubSheet)
        b.modernAnnounceMore?.let { moreLink ->
            moreLink.text = activity.getString(R.string.announce_open_full)
            moreLink.setTextColor(Theme.resolveColor(activity, R.color.modern_speed_up))
            moreLink.visibility = View.VISIBLE
            moreLink.setOnClickListener(openSubSheet)
        }
    } else {
        AnnounceFade.apply(announceView, Int.MAX_VALUE)
        // Hides the more link and clears its listener, so it cannot open a subscription sheet
        // while another mode is active.
        b.modernAnnounceMore?.let {
            it.visibility = View.GONE
            it.setOnClickListener(null)
        }
    }
    val announceScrollRow = b.modernAnnounceScroll
    // Resets the height to wrap content on every refresh, so the row sizes itself to the current
    // text.
    announceScrollRow.layoutParams = announceScrollRow.layoutParams.apply {
        height = ViewGroup.LayoutParams.WRAP_CONTENT
    }

    // This is true only for a subscription-type group that also has subscription data, and it
    // gates both refresh buttons.
    val modernSubCat =
        group?.type == 1 && group.subscription != null
    refreshBtn.visibility =
        if (!SagerNet.isTv && modernSubCat) View.VISIBLE else View.GONE

    val accent = activity.getColor(R.color.modern_nav_icon_tint)
    // A visible button implies modernSubCat held; in every other case the button is unbound from
    // SubscriptionRefreshFeedback.
    if (refreshBtn.visibility == View.VISIBLE && group != null) {
        SubscriptionRefreshFeedback.applyTo(refreshBtn, group.id, accent, false)
    } else {
        SubscriptionRefreshFeedback.unbind(refreshBtn)
    }

    b.modernBtnRefreshSub?.apply {
        if (modernSubCat && group != null) {
            SubscriptionRefreshFeedback.applyTo(this, group.id, accent, false)
        } else {
            // After unbinding, the icon, tint, rotation, alpha, scale and enabled state are reset
            // by hand, so values left from earlier feedback are cleared.
            SubscriptionRefreshFeedback.unbind(this)
            setImageResource(R.drawable.ic_baseline_refresh_24)
            imageTintList = ColorStateList.valueOf(accent)
            rotation = 0f
            alpha = 1f
            scaleX = 1f
            scaleY = 1f
            isEnabled = true
            isClickable = true
        }
    }

    if (SagerNet.isTv) {
        activity.applyTvHomeBrandTitle()
    }

    val subWrap = b.modernSubscriptionWrap
    val subTitle = b.modernSubscriptionTitle
    val subDetailsScroll = b.modernSubscriptionDetailsScroll
    val subDetails = b.modernSubscriptionDetails
    val subLastUpdated = b.modernSubscriptionLastUpdated
    val trafficWrap = b.modernTrafficBarContainer
    val trafficProgress = b.modernTrafficBar
    val trafficText = b.modernTrafficBarText
    val trouble = b.modernTroubleshoot

    // The details card needs both a group and a selected profile; otherwise every part of it is
    // hidden and cleared.
    if (group != null && p != null) {
        subWrap.visibility = View.VISIBLE
        subTitle.text = group.displayName()
        val billingLines = mutableListOf<String>()
        if (group.type == 1) {
            val ui = m?.subscriptionUserinfo
            val expiryStr = SubscriptionUserinfoParse.formatSubscriptionExpireDate(ui)
            if (expiryStr != null) {
                // The expiry value is multiplied by 1000 below to compare it with milliseconds. A
                // null parse becomes 0, which always lands in the expired case.
                val expireUnix = SubscriptionUserinfoParse.parseExpireFromUserinfo(ui) ?: 0L
                val nowMs = System.currentTimeMillis()
                // Days are rounded up: an expiry 36 hours ahead gives ceil(1.5) = 2, while a past
                // or current expiry gives 0 or less.
                val daysLeft =
                    ceil((expireUnix * 1000.0 - nowMs) / 86_400_000.0).toInt()
                val daysPart = if (daysLeft <= 0) {
                    activity.getString(R.string.subscription_expired_short)
                } else {
                    // Russian plural form of "day" for the number of days left
                    val lastTwo = daysLeft % 100
                    val lastOne = daysLeft % 10
                    var daysWord = "дней"
                    // Numbers ending in 11 to 19 keep дней; otherwise a final 1 gives день and a
                    // final 2 to 4 gives дня. For example, 21 gives день, 23 gives дня and 12
                    // gives дней.
                    if (lastTwo < 11 || lastTwo >= 20) {
                        if (lastOne == 1) {
                            daysWord = "день"
                        } else if (lastOne in 2..4) {
                            daysWord = "дня"
                        }
                    }
                    activity.getString(
                        R.string.subscription_days_left_fmt,
                        daysLeft,
                        daysWord,
                    )
                }
                val validLine =
                    activity.getString(R.string.subscription_valid_until, expiryStr)
                billingLines.add("$daysPart · $validLine")
            }
        }
        // Empty billing lines hide both the text and its scroll container, and the old text is
        // cleared.
        if (billingLines.isEmpty()) {
            subDetails.visibility = View.GONE
            subDetails.text = ""
            subDetailsScroll.visibility = View.GONE
        } else {
            subDetails.visibility = View.VISIBLE
            subDetailsScroll.visibility = View.VISIBLE
            subDetails.text = billingLines.joinToString("\n")
        }
        val lastUpdSec = m?.lastUpdated ?: 0
        // A zero or missing lastUpdated value hides the row, and non-subscription groups never
        // show it.
        val lastUpdStr = if (group.type == 1 && lastUpdSec > 0) {
            activity.formatModernSubscriptionLastUpdated(lastUpdSec)
        } else {
            ""
        }
        val hasLastUpdated = lastUpdStr.isNotEmpty()
        if (hasLastUpdated) {
            subLastUpdated.visibility = View.VISIBLE
            subLastUpdated.text =
                activity.getString(R.string.subscription_last_updated, lastUpdStr)
        } else {
            subLastUpdated.visibility = View.GONE
            subLastUpdated.text = ""
        }
        // This returns a used/total pair or null, and null hides the traffic bar.
        val traffic = activity.subscriptionTrafficBytesForBar(m)
        val showTraffic = group.type == 1 && traffic != null
        if (showTraffic) {
            val (used, total) = traffic!!
            trafficWrap.visibility = View.VISIBLE
            activity.applyModernTrafficBarTint(trafficProgress)
            // A total of zero or less is shown as unlimited: the bar fills to 100 and only the
            // used bytes are printed.
            if (total <= 0L) {
                trafficProgress.progress = 100
                trafficText.text = activity.getString(
                    R.string.subscription_traffic_unlimited,
                    used.toBytesString(),
                )
            } else {
                // The percentage is truncated and then clamped. For example, 1.5 of 2 GB gives 75,
                // and 3 of 2 GB gives 150, which is clamped to 100.
                val pct = (100.0 * used.toDouble() / total.toDouble()).toInt()
                    .coerceIn(0, 100)
                trafficProgress.progress = pct
                trafficText.text = "${used.toBytesString()} / ${total.toBytesString()}"
            }
        } else {
            trafficWrap.visibility = View.GONE
        }
        // This overrides the VISIBLE set above. Billing lines are only added for subscription
        // groups, so a non-subscription group always ends up with the card hidden.
        val subWrapGone = if (group.type == 1) {
            !hasLastUpdated && !showTraffic && billingLines.isEmpty()
        } else {
            billingLines.isEmpty()
        }
        subWrap.visibility = if (subWrapGone) View.GONE else View.VISIBLE
    } else {
        subWrap.visibility = View.GONE
        subTitle.text = ""
        subDetails.text = ""
        subDetailsScroll.visibility = View.GONE
        subLastUpdated.visibility = View.GONE
        subLastUpdated.text = ""
        trafficWrap.visibility = View.GONE
    }

    // The troubleshoot link is hidden only for a subscription group with no announce; it stays
    // visible when no group is given.
    trouble.visibility =
        if (group?.type == 1 && announceFromSub == null) {
            View.GONE
        } else {
            View.VISIBLE
        }

    activity.applyCabinetButtonPlacement()

    activity.refreshCabinetNotifyBadge()

    // Insets are reapplied after all the visibility changes above, so inset handling sees the
    // final layout.
    ViewCompat.requestApplyInsets(b.root)
}
