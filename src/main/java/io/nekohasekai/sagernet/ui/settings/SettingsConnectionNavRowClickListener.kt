/*
 * Turns a View click into a call to one of four static nav-row handlers on
 * SettingsConnectionBottomSheet. Each call passes the sheet, the row binding and the clicked view.
 */
package io.nekohasekai.sagernet.ui.settings

import android.view.View
import io.nekohasekai.sagernet.databinding.LayoutSettingsNavRowBinding

class SettingsConnectionNavRowClickListener(
    val kind: Int,
    val binding: LayoutSettingsNavRowBinding,
    val sheet: SettingsConnectionBottomSheet,
) : View.OnClickListener {

    // kind selects which handler of the sheet this instance forwards to
    override fun onClick(view: View) {
        when (kind) {
            0 -> SettingsConnectionBottomSheet.onNavRowPrimaryClick(sheet, binding, view)
            1 -> SettingsConnectionBottomSheet.onNavRowSecondaryClick(sheet, binding, view)
            // Any kind other than 0, 1 or 2, including negative values, goes to the quaternary
            // handler.
            2 -> SettingsConnectionBottomSheet.onNavRowTertiaryClick(sheet, binding, view)
            else -> SettingsConnectionBottomSheet.onNavRowQuaternaryClick(sheet, binding, view)
        }
    }
}
