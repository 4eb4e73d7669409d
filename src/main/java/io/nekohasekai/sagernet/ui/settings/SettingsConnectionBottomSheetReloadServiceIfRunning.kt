/*
 * Runs the conditional service reload on the Default dispatcher and suspends the caller until it
 * finishes.
 */
package io.nekohasekai.sagernet.ui.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SettingsConnectionBottomSheet.reloadServiceIfRunning() {
    withContext(Dispatchers.Default) {
        reloadServiceIfStoppable()
    }
}
