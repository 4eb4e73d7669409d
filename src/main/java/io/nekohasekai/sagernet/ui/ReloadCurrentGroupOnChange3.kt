/*
 * Asks GroupManager to reload the group whose id DataStore currently holds.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager

private suspend fun reloadCurrentGroupOnChange() {
    GroupManager.postReload(DataStore.currentGroupId())
}
