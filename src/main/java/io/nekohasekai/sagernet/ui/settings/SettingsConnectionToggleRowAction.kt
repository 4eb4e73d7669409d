/*
 * Wraps a toggle row binding and its Ref holder as a no-argument function. The function returns
 * whatever the selected static row action on SettingsConnectionBottomSheet returns.
 */
package io.nekohasekai.sagernet.ui.settings

import io.nekohasekai.sagernet.databinding.LayoutSettingsToggleItemIosBinding
import kotlin.jvm.internal.Ref

class SettingsConnectionToggleRowAction(
    val binding: LayoutSettingsToggleItemIosBinding,
    val ref: Ref.ObjectRef<*>,
    val kind: Int,
) : () -> Any? {

    // kind selects which handler of the sheet this instance forwards to
    override fun invoke(): Any? {
        // Kind 0 runs the primary action; any other value runs the secondary one.
        return when (kind) {
            0 -> SettingsConnectionBottomSheet.toggleRowPrimaryAction(binding, ref)
            else -> SettingsConnectionBottomSheet.toggleRowSecondaryAction(binding, ref)
        }
    }
}
