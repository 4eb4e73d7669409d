package io.nekohasekai.sagernet.ui.settings

import android.view.View

class SettingsConnectionClickListener(
    val sheet: SettingsConnectionBottomSheet,
    val kind: Int,
) : View.OnClickListener {

    // kind selects which handler of the sheet this instance forwards to
    override fun onClick(view: View) {
        // Only kinds 0 and 1 are matched. Every other value, including negatives, reaches the
        // tertiary handler.
        when (kind) {
            0 -> SettingsConnectionBottomSheet.onSheetPrimaryClick(sheet, view)
            1 -> SettingsConnectionBottomSheet.onSheetSecondaryClick(sheet, view)
            else -> SettingsConnectionBottomSheet.onSheetTertiaryClick(sheet, view)
        }
    }
}
