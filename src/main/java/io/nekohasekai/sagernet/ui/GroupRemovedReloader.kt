/*
 * Suspend entry point that just calls reload on the home controller.
 */
package io.nekohasekai.sagernet.ui

class GroupRemovedReloader(
    private val controller: ModernCompactHomeController,
) {

    suspend fun run() {
        controller.reload()
    }
}
