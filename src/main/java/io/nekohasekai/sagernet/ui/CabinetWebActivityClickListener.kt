/*
 * Routes each view click to one of two static CabinetWebActivity handlers, chosen by the id fixed
 * at construction.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

/**
 * Делегирует нажатия к обработчикам [CabinetWebActivity] по [listenerId].
 */
class CabinetWebActivityClickListener(private val listenerId: Int, private val classRef: CabinetWebActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        when (listenerId) {
            // Only 0 selects the first handler; every other id selects the second.
            0 -> CabinetWebActivity.onFirstButtonClick(classRef, view)
            else -> CabinetWebActivity.onSecondButtonClick(classRef, view)
        }
    }
}
