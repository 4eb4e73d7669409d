/*
 * Reacts to a group being removed by calling reloadRows on the sheet.
 */
package io.nekohasekai.sagernet.ui

internal fun ModernServerPickerBottomSheet.groupRemoved() {
    reloadRows()
}
