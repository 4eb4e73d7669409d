package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager

// Reloads the currently selected group.
suspend fun reloadGroups() {
    // Posts a reload for one group id only; nothing refreshes the activity here.
    GroupManager.postReload(DataStore.currentGroupId())
}
