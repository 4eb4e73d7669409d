/*
 * Passes a profile to ProfileManager.postUpdate without any user-facing feedback.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity

suspend fun updateProfileSilently(entity: ProxyEntity) {
    ProfileManager.postUpdate(entity)
}
