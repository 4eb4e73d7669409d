/*
 * Forwards one group id to the adapter's header refresh, skipped when no adapter exists.
 */
package io.nekohasekai.sagernet.ui

internal fun ModernServerPickerBottomSheet.groupUpdatedHeader(groupId: Long) {
    pickerAdapter?.notifyGroupHeaderChanged(groupId)
}
