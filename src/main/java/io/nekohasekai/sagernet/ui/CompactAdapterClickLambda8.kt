/*
 * Click listener bound to one proxy entity that passes clicks to CompactAdapter's entity click
 * handler or entity menu handler.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import io.nekohasekai.sagernet.database.ProxyEntity

class CompactAdapterClickLambda8(
    private val controller: ModernCompactHomeController,
    private val entity: ProxyEntity,
    private val classId: Int,
) : View.OnClickListener {

    /**
     * A classId of 0 selects onEntityClick, and every other value selects onEntityMenuClick.
     */
    override fun onClick(view: View) = when (classId) {
        0 -> ModernCompactHomeController.CompactAdapter.onEntityClick(controller, entity, view)
        else -> ModernCompactHomeController.CompactAdapter.onEntityMenuClick(
            controller, entity, view,
        )
    }
}
