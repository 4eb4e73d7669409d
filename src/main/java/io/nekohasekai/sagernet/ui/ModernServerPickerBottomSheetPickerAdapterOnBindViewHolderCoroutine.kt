/*
 * Loads a row in the background, then refreshes the sheet's picker rows on the main thread.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.ktx.onMainDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ModernServerPickerBottomSheet.PickerAdapter.onBindViewHolderCoroutine(
    row: ModernServerPickerBottomSheet.Row,
    sheet: ModernServerPickerBottomSheet,
    adapter: ModernServerPickerBottomSheet.PickerAdapter
) {
    withContext(Dispatchers.Default) {
        row.ensureLoaded()
    }
    // This runs only after loading finishes, since withContext suspends until then.
    onMainDispatcher {
        sheet.refreshPickerRows()
    }
}
