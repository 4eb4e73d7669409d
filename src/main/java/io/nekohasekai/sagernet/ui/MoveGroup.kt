/*
 * Moves one subscription group, skipping the ungrouped one, to the front or back of the display
 * order, renumbers priorities from 1, then notifies the controller on the main thread.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.sortedForConfigurationDisplay
import io.nekohasekai.sagernet.ktx.onMainDispatcher

suspend fun ModernCompactHomeController.moveGroup(toFirst: Boolean, groupId: Long) {
    val groups = SagerDatabase.groupDao.subscriptions()
        .filterNot { it.ungrouped }
        .sortedForConfigurationDisplay()
        .toMutableList()
    val index = groups.indexOfFirst { it.id == groupId }
    // Nothing changes when the group is not in the list or fewer than two groups exist.
    if (index < 0 || groups.size < 2) return
    val group = groups.removeAt(index)
    if (toFirst) groups.add(0, group) else groups.add(group)
    groups.forEachIndexed { itemIndex, item ->
        val position = itemIndex + 1
        // Only changed groups are saved; moving C first in A,B,C gives C=1, A=2, B=3.
        if (item.subscriptionListPriority != position) {
            item.subscriptionListPriority = position
            SagerDatabase.groupDao.updateGroup(item)
        }
    }
    onMainDispatcher { onGroupMoved() }
}
