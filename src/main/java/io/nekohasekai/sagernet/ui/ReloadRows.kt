package io.nekohasekai.sagernet.ui

import androidx.recyclerview.widget.RecyclerView

/**
 * Delegates entirely to buildRows and adds no behaviour of its own.
 */
suspend fun ModernCompactHomeController.reloadRows() = buildRows()

/*
 * Builds the picker rows and tabs, then passes them to the sheet's adapter, creating and attaching
 * one on first use.
 */
internal class ReloadRows(private val sheet: ModernServerPickerBottomSheet, private val activity: MainActivity, private val recyclerView: RecyclerView,

) {
    suspend fun run() {
            val rows = sheet.buildRows()
            sheet.renderTabs()
            // Consumes the pending group id once, so only this submission receives the scroll
            // hint.
            val scrollHint = sheet.pendingExpandAnimationGroupId.also { sheet.pendingExpandAnimationGroupId = null }
            val adapter = sheet.pickerAdapter
            if (adapter == null) {
                val a = sheet.PickerAdapter(activity, onPick = { row -> sheet.onRowClicked(row) })
                a.submitRows(rows, scrollHint)
                sheet.pickerAdapter = a
                recyclerView.adapter = a
                // Restores the scroll position only on first attachment, after the rows are
                // submitted.
                sheet.restoreScrollPosition()
            } else {
                adapter.submitRows(rows, scrollHint)
            }
    }
}
