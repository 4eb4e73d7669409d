/*
 * Looks up a profile and its group by id, then on the main dispatcher makes the view clickable
 * again and, if the profile allows the modern edit button, opens its settings screen.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.onMainDispatcher

internal class ModernHomeShellLoadSettings(
    private val id: Long,
    private val view: View,
    private val activity: MainActivity
) {
    suspend operator fun invoke() {
        val profile = ProfileManager.getProfile(id)
        val group = if (profile != null) {
            SagerDatabase.groupDao.getById(profile.groupId)
        } else {
            null
        }

        onMainDispatcher {
            // Clickability is restored through view.post even when the profile is missing, because
            // the early return comes after this line.
            view.post { restoreClickable(view) }
            val p = profile ?: return@onMainDispatcher
            if (p.canShowModernEditButton(group)) {
                val intent = p.settingIntent(
                    activity,
                    group?.type == 1
                )
                activity.startActivity(intent)
            }
        }
    }

    companion object {
        fun restoreClickable(view: View) {
            view.isClickable = true
        }
    }
}
