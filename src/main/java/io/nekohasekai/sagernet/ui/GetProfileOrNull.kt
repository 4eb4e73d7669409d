/*
 * Looks up a profile by id, treating zero or negative ids as having no profile.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity

internal suspend fun getProfileOrNull(id: Long): ProxyEntity? {
    return if (id > 0L) ProfileManager.getProfile(id) else null
}
