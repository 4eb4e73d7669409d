/*
 * Rebuilds every row of the picker sheet through its reloadRows call.
 */
package io.nekohasekai.sagernet.ui

internal class ProfileAddedRefresh(private val sheet: ModernServerPickerBottomSheet,

) {
    suspend fun run() {
            sheet.reloadRows()
    }
}
