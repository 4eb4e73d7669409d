/*
 * Reloads the compact home controller, and does nothing when it is null.
 */
package io.nekohasekai.sagernet.ui

internal class ClearPersistedPingResults(private val activity: MainActivity) {
    suspend operator fun invoke() {
        activity.compactHomeController?.reload()
    }
}
