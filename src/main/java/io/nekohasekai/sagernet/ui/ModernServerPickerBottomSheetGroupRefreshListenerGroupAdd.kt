/*
 * Reacts to a group being added by calling reloadRows on the sheet.
 */
package io.nekohasekai.sagernet.ui

internal fun ModernServerPickerBottomSheet.groupAdd() {
    reloadRows()
}
