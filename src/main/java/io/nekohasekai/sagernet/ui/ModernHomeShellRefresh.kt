/*
 * Starts a subscription update for the group of the profile with this id and shows refresh
 * feedback on the subscription button, unless that group is already updating; otherwise it shows a
 * no-subscription snackbar.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.group.GroupUpdater
import io.nekohasekai.sagernet.widget.SubscriptionRefreshFeedback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ModernHomeShellRefresh(
    private val activity: MainActivity,
    private val id: Long
) {
    suspend operator fun invoke() {
        // Despite its name, profile holds the group returned by groupDao.getById, looked up on the
        // default dispatcher; an id of zero or below gives null.
        val profile = withContext(Dispatchers.Default) {
            val profile = if (id > 0L) ProfileManager.getProfile(id) else null
            if (profile != null) SagerDatabase.groupDao.getById(profile.groupId) else null
        }

        // Group type 1 is a subscription group
        if (profile != null && profile.type == 1 && profile.subscription != null) {
            // Returning here keeps a second update from starting while this group's feedback still
            // reports Updating.
            if (SubscriptionRefreshFeedback.phase(profile.id) == SubscriptionRefreshFeedback.Phase.Updating) {
                return
            }
            GroupUpdater.startUpdate(profile, true)
            val btn = activity.binding.modernBtnRefreshSub
            if (btn != null) {
                val color = activity.getColor(R.color.modern_nav_icon_tint)
                SubscriptionRefreshFeedback.applyTo(btn, profile.id, color)
            }
        } else {
            // A null group, or a group without subscription type 1 or a subscription, ends up
            // here.
            activity.snackbar(R.string.modern_refresh_subscription_no_sub).show()
        }
    }
}
