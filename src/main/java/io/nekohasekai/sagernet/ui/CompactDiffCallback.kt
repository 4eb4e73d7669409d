/*
 * DiffUtil callback that compares an old list and a new list of Rows, so RecyclerView updates only
 * the rows that changed. Two rows are the same item only when they are the same kind and have the
 * same database id. Content equality then checks just the fields the compact list shows. A Group
 * row and a Profile row never match, even when their ids are equal.
 */
package io.nekohasekai.sagernet.ui

import androidx.recyclerview.widget.DiffUtil
import io.nekohasekai.sagernet.ui.ModernCompactHomeController.Row

class CompactDiffCallback(
    private val old: List<Row>,
    private val newRows: List<Row>,
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = old.size

    override fun getNewListSize(): Int = newRows.size

    /**
     * Two rows match only when both are Group rows or both are Profile rows with equal ids. For
     * example, Group id 3 against Profile id 3 gives false.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldRow = old[oldItemPosition]
        val newRow = newRows[newItemPosition]
        return when {
            oldRow is Row.Group && newRow is Row.Group -> oldRow.group.id == newRow.group.id
            oldRow is Row.Profile && newRow is Row.Profile -> oldRow.entity.id == newRow.entity.id
            else -> false
        }
    }

    /**
     * DiffUtil calls this only for pairs that areItemsTheSame accepted. Any difference found here
     * reports a change, so that row is rebound.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldRow = old[oldItemPosition]
        val newRow = newRows[newItemPosition]
        return when {
            // A group row has changed when its display name, collapsed flag, subscription
            // lastUpdated or subscription user info differs. When both subscriptions are null,
            // they compare equal.
            oldRow is Row.Group && newRow is Row.Group ->
                oldRow.group.displayName() == newRow.group.displayName() &&
                    oldRow.collapsed == newRow.collapsed &&
                    oldRow.group.subscription?.lastUpdated == newRow.group.subscription?.lastUpdated &&
                    oldRow.group.subscription?.subscriptionUserinfo == newRow.group.subscription?.subscriptionUserinfo
            // Profile rows also compare selection, status, ping, error, display name and the
            // select-server pointer flag.
            oldRow is Row.Profile && newRow is Row.Profile ->
                oldRow.entity.id == newRow.entity.id &&
                    oldRow.selected == newRow.selected &&
                    oldRow.entity.status == newRow.entity.status &&
                    oldRow.entity.ping == newRow.entity.ping &&
                    oldRow.entity.error == newRow.entity.error &&
                    oldRow.entity.displayName() == newRow.entity.displayName() &&
                    oldRow.entity.isSelectServerPointer == newRow.entity.isSelectServerPointer
            else -> false
        }
    }
}
