/*
 * Compares an old and new picker row list for DiffUtil, matching rows by identity first and then
 * by equality.
 */
package io.nekohasekai.sagernet.ui

import androidx.recyclerview.widget.DiffUtil

private class ModernServerPickerBottomSheetPickerAdapterSubmitRowsDiff(
    private val oldRows: List<ModernServerPickerBottomSheet.Row>,
    private val newRows: List<ModernServerPickerBottomSheet.Row>,
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldRows.size
    override fun getNewListSize(): Int = newRows.size

    // Rows are the same item when they share a kind and, for headers and profiles, the id.
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // An AutoPick row has no id checked here, so every AutoPick matches every other; rows of
        // different kinds never match.
        return when (val oldRow = oldRows[oldItemPosition]) {
            is ModernServerPickerBottomSheet.Row.AutoPick -> newRows[newItemPosition] is ModernServerPickerBottomSheet.Row.AutoPick
            is ModernServerPickerBottomSheet.Row.Header -> {
                val item = newRows[newItemPosition]
                // A header now at that spot with a different group id, or a non-header row, counts
                // as a different item.
                item is ModernServerPickerBottomSheet.Row.Header && item.group.id == oldRow.group.id
            }
            is ModernServerPickerBottomSheet.Row.Profile -> {
                val item = newRows[newItemPosition]
                item is ModernServerPickerBottomSheet.Row.Profile && item.entity.id == oldRow.entity.id
            }
        }
    }

    /**
     * Once identity matches, equals decides whether DiffUtil reports the row as changed so it gets
     * rebound.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldRows[oldItemPosition] == newRows[newItemPosition]
    }
}
