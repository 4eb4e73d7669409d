/*
 * Fetches the profile for an id that may be null from ProfileManager; the result may be null.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity

private suspend fun loadProfileById(id: Long?): ProxyEntity? {
    return ProfileManager.getProfile(id)
}
