package io.nekohasekai.sagernet.ui.settings

import io.nekohasekai.sagernet.databinding.LayoutSettingsNavRowBinding

class SettingsConnectionNavRowAction(
    val kind: Int,
    val binding: LayoutSettingsNavRowBinding,
    val sheet: SettingsConnectionBottomSheet,
) : () -> Any? {

    // kind selects which handler of the sheet this instance forwards to
    override fun invoke(): Any? {
        // Any kind but 0 runs the secondary action. The handler's return value is passed straight
        // back.
        return when (kind) {
            0 -> SettingsConnectionBottomSheet.navRowPrimaryAction(binding, sheet)
            else -> SettingsConnectionBottomSheet.navRowSecondaryAction(binding, sheet)
        }
    }
}
