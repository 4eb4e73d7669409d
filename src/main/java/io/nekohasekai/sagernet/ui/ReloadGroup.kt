/*
 * Asks GroupManager to reload a group, passing only the group's id.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProxyGroup

suspend fun reloadGroup(group: ProxyGroup) {
    GroupManager.postReload(group.id)
}
