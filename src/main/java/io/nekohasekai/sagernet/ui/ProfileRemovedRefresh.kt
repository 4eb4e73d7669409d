/*
 * Does the same full rebuild of the picker sheet's rows via reloadRows.
 */
package io.nekohasekai.sagernet.ui

internal class ProfileRemovedRefresh(private val sheet: ModernServerPickerBottomSheet,

) {
    suspend fun run() {
            sheet.reloadRows()
    }
}
