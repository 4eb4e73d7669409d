package io.nekohasekai.sagernet.widget

import com.google.android.material.snackbar.Snackbar
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ui.ThemedActivity

/**
 * Holds removed items while a snackbar offers to undo: Undo hands them back, and the snackbar
 * going away any other way commits them. Removals in a row share one snackbar.
 */
class UndoSnackbarManager<T>(private val activity: ThemedActivity, private val callback: Interface<T>) {

    interface Interface<T> {
        /** Items as (position, item), the last removed first. */
        fun undo(actions: List<Pair<Int, T>>)
        fun commit(actions: List<Pair<Int, T>>)
    }

    private val recycleBin = ArrayList<Pair<Int, T>>()
    private var last: Snackbar? = null

    private val removedCallback = object : Snackbar.Callback() {
        override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
            // A newer snackbar replacing this one keeps the bin for itself.
            if (transientBottomBar !== last || event == DISMISS_EVENT_ACTION) return
            last = null
            callback.commit(recycleBin.toList())
            recycleBin.clear()
        }
    }

    fun remove(item: Pair<Int, T>) {
        recycleBin.add(item)
        val count = recycleBin.size
        last = activity.snackbar(activity.resources.getQuantityString(R.plurals.removed, count, count)).apply {
            addCallback(removedCallback)
            setAction(R.string.undo) {
                callback.undo(recycleBin.asReversed().toList())
                recycleBin.clear()
            }
            show()
        }
    }
}
