/*
 * Reacts to a group update by calling reloadRows on the whole sheet.
 */
package io.nekohasekai.sagernet.ui

internal fun ModernServerPickerBottomSheet.groupUpdated() {
    reloadRows()
}
