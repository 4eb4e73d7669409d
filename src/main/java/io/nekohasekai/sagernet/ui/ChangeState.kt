/*
 * Loads the profile for pid and then, on the main thread, either animates the auto-balancer
 * disconnect title or refreshes the modern server card.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.ProfileManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ChangeState(
    private val pid: Long,
    private val activity: MainActivity
) {
    suspend operator fun invoke() {
        // A pid of zero or below skips the lookup, so it falls through to the server-card refresh.
        val profile = if (pid > 0L) {
            ProfileManager.getProfile(pid)
        } else {
            null
        }
        if (profile != null && profile.isAutoBalancer()) {
            withContext(Dispatchers.Main) {
                activity.animateAutoBalancerDisconnectTitle()
            }
        } else {
            withContext(Dispatchers.Main) {
                activity.refreshModernServerCard()
            }
        }
    }
}
