/*
 * Redraws only the row for id, and does nothing when the sheet has no adapter yet.
 */
package io.nekohasekai.sagernet.ui

internal class ProfileUpdatedRefresh(private val sheet: ModernServerPickerBottomSheet, private val id: Long,

) {
    suspend fun run() {
            sheet.pickerAdapter?.notifyProfileRowChanged(id)
    }
}
