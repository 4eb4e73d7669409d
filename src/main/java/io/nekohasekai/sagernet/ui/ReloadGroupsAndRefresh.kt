/*
 * Posts a reload of the currently selected group, then refreshes the activity after the database
 * change.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager

suspend fun reloadGroupsAndRefresh(activity: MainActivity) {
    GroupManager.postReload(DataStore.currentGroupId())
    maybeRefreshModernAfterDbChange(activity)
}
