/*
 * Deletes one profile through ProfileManager, addressed by its group id and own id.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity

suspend fun deleteProxyEntity(entity: ProxyEntity) {
    ProfileManager.deleteProfile(entity.groupId, entity.id)
}
