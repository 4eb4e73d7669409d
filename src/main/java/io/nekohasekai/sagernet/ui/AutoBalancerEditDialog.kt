/*
 * Opens the auto balancer edit dialog for a group only if the group has servers, checking the
 * database on a background dispatcher and showing the dialog on the main dispatcher.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.ktx.onMainDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ModernServerPickerBottomSheet.showAutoBalancerEditDialogIfNeeded(groupId: Long) {
    val groupHasServers = withContext(Dispatchers.Default) {
        hasServers(groupId)
    }
    if (!groupHasServers) return

    onMainDispatcher { showAutoBalancerEditDialogOnMain(groupId) }
}
