/*
 * Deletes each profile by its group and id, then reloads the current group and refreshes the
 * activity on the main dispatcher.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.onMainDispatcher

suspend fun deleteProfilesAndReload(toClear: List<ProxyEntity>, activity: MainActivity) {
    for (profile in toClear) {
        ProfileManager.deleteProfile2(profile.groupId, profile.id)
    }
    onMainDispatcher {
        reloadGroupsAndRefresh(activity)
    }
}
