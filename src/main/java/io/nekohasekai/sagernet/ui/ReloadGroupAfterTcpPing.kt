/*
 * Posts a reload for the group's id, clears DataStore.runningTest, then passes the activity to
 * maybeRefreshModernAfterDbChange.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProxyGroup

suspend fun reloadGroupAfterTcpPing(group: ProxyGroup, activity: MainActivity) {
    GroupManager.postReload(group.id)
    DataStore.runningTest = false
    maybeRefreshModernAfterDbChange(activity)
}
