/*
 * Moves one subscription group to the top or bottom of the picker's display order. It renumbers
 * the stored priorities to match that order, then reloads the sheet's rows on the main thread.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.sortedForConfigurationDisplay
import io.nekohasekai.sagernet.ktx.onMainDispatcher

internal class MoveSubscriptionGroupToEdge(private val toFirst: Boolean, private val groupId: Long, private val sheet: ModernServerPickerBottomSheet,

) {
    suspend fun run() {
            val all = SagerDatabase.groupDao.subscriptions().filterNot { it.ungrouped }
            val sorted = all.sortedForConfigurationDisplay().toMutableList()
            val fromIndex = sorted.indexOfFirst { it.id == groupId }
            // Returns early if the group is missing, which includes an ungrouped one filtered out
            // above, or if fewer than two groups exist.
            if (fromIndex < 0 || sorted.size < 2) return
            val moving = sorted.removeAt(fromIndex)
            // For example, with the order A, B, C and B moving to the first slot, the result is B,
            // A, C, so B gets priority 1.
            if (toFirst) sorted.add(0, moving) else sorted.add(moving)
            val groupDao = SagerDatabase.groupDao
            // Renumber priorities from 1 in the new order, saving only changed groups
            sorted.forEachIndexed { index, group ->
                val target = index + 1
                if (group.subscriptionListPriority != target) {
                    group.subscriptionListPriority = target
                    groupDao.updateGroup(group)
                }
            }
            onMainDispatcher {
                sheet.moveSubscriptionGroupToEdge()
            }
    }
}
