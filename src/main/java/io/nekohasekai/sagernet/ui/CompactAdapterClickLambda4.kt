/*
 * Click listener for a proxy group that passes each click to CompactAdapter's onGroupClick or
 * onGroupLongClick, depending on which constructor built it.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import io.nekohasekai.sagernet.database.ProxyGroup

class CompactAdapterClickLambda4(
    private val group: ProxyGroup,
    private val controller: ModernCompactHomeController,
) : View.OnClickListener {

    /**
     * Stays 0 when the primary constructor is used, so onGroupClick runs by default.
     */
    private var classId: Int = 0

    // The swapped argument order selects the second click action.
    constructor(controller: ModernCompactHomeController, group: ProxyGroup) :
        this(group, controller) {
        classId = 1
    }

    /**
     * Every classId other than 0 selects onGroupLongClick.
     */
    override fun onClick(view: View) = when (classId) {
        0 -> ModernCompactHomeController.CompactAdapter.onGroupClick(group, controller, view)
        else -> ModernCompactHomeController.CompactAdapter.onGroupLongClick(group, controller, view)
    }
}
