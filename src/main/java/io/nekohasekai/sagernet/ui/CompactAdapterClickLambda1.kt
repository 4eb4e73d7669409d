/*
 * Click listener that keeps a proxy group and its image button, then passes each click, with the
 * clicked view, to one of two CompactAdapter handlers chosen by classId.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import android.widget.ImageButton
import io.nekohasekai.sagernet.database.ProxyGroup

class CompactAdapterClickLambda1(
    private val group: ProxyGroup,
    private val button: ImageButton,
    private val controller: ModernCompactHomeController,
    private val classId: Int,
) : View.OnClickListener {

    /**
     * A classId of 0 goes to onGroupOptionClick, and any other value, such as 1, goes to
     * onGroupMenuClick.
     */
    override fun onClick(view: View) = when (classId) {
        0 -> ModernCompactHomeController.CompactAdapter.onGroupOptionClick(
            group, button, controller, view,
        )
        else -> ModernCompactHomeController.CompactAdapter.onGroupMenuClick(
            group, button, controller, view,
        )
    }
}
