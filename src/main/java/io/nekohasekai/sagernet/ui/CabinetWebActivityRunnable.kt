/*
 * Runs one of two CabinetWebActivity actions, chosen by the id fixed at construction.
 */
package io.nekohasekai.sagernet.ui

/**
 * Делегирует к действиям [CabinetWebActivity] по [runnableId].
 */
class CabinetWebActivityRunnable(private val runnableId: Int, private val classRef: CabinetWebActivity) : Runnable {
    override fun run() {
        when (runnableId) {
            // Only 0 reloads the page; every other id runs the direct fallback.
            0 -> CabinetWebActivity.reloadPage(classRef)
            else -> CabinetWebActivity.runDirectFallback(classRef)
        }
    }
}
