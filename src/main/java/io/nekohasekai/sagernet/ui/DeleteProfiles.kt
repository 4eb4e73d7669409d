/*
 * Deletes each given profile in list order, one ProfileManager call at a time.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity

suspend fun deleteProfiles(profiles: List<ProxyEntity>) {
    for (entity in profiles) {
        ProfileManager.deleteProfile(entity.groupId, entity.id)
    }
}
