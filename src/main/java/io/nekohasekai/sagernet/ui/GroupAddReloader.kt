/*
 * Suspend entry point whose only work is reloading the home controller.
 */
package io.nekohasekai.sagernet.ui

class GroupAddReloader(
    private val controller: ModernCompactHomeController,
) {

    suspend fun run() {
        controller.reload()
    }
}
