/*
 * Asks GroupManager to post a reload for the group's id.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProxyGroup

suspend fun postReloadGroup(group: ProxyGroup) {
    GroupManager.postReload(group.id)
}
