/*
 * Handles the reorder request by calling reloadRows on the sheet, nothing more.
 */
package io.nekohasekai.sagernet.ui

internal fun ModernServerPickerBottomSheet.collapseAllSubscriptionGroupsForReorder() {
    reloadRows()
}
