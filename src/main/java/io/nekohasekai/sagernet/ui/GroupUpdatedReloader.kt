/*
 * Suspend entry point that only triggers a full reload on the controller.
 */
package io.nekohasekai.sagernet.ui

class GroupUpdatedReloader(
    private val controller: ModernCompactHomeController,
) {

    suspend fun run() {
        controller.reload()
    }
}
