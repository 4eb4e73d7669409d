/*
 * Deletes a proxy group, then updates the home screen and, when allowed, the service. The database
 * work runs on Dispatchers.Default, and the card refreshes and list reload run afterwards in the
 * caller's context.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ConfirmDeleteAction(
    private val controller: ModernCompactHomeController,
    private val group: ProxyGroup,
) {

    suspend fun run() {
        withContext(Dispatchers.Default) {
            // Clear the selection if the selected proxy belongs to the group being deleted.
            val selected = DataStore.selectedProxy
            // Non-positive ids skip the lookup, and a missing profile gives null, which never
            // equals the group id.
            if (selected > 0 && SagerDatabase.proxyDao.getById(selected)?.groupId == group.id) {
                DataStore.selectedProxy = 0L
            }
            GroupManager.deleteGroup(group.id)
        }
        // These refreshes start only after the deletion block returns, so they read the updated
        // database.
        controller.activity.refreshModernServerCard()
        controller.activity.refreshModernHomeSubscriptionUi()
        controller.reload()
        // The service is reloaded only when canStop holds for the current state.
        if (DataStore.serviceState.canStop) SagerNet.reloadService()
    }
}
