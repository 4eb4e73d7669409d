/*
 * Posts a GroupManager reload for the group DataStore reports as the current one.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager

private suspend fun reloadCurrentGroupOnChange() {
    GroupManager.postReload(DataStore.currentGroupId())
}
