/*
 * Suspend action that tells the current adapter one group id changed, and does nothing when there
 * is no adapter.
 */
package io.nekohasekai.sagernet.ui

class GroupUpdatedNotifier(
    private val controller: ModernCompactHomeController,
    private val groupId: Long,
) {

    suspend fun run() {
        controller.adapter?.notifyGroupChanged(groupId)
    }
}
