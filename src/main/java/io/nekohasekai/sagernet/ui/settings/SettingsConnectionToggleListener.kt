/*
 * Forwards a toggle row's checked-state changes to one of two static handlers on
 * SettingsConnectionBottomSheet. Each call passes the sheet, the row binding, a shared mutable Ref
 * holder, the button and its new checked state.
 */
package io.nekohasekai.sagernet.ui.settings

import android.widget.CompoundButton
import io.nekohasekai.sagernet.databinding.LayoutSettingsToggleItemIosBinding
import kotlin.jvm.internal.Ref

class SettingsConnectionToggleListener(
    val kind: Int,
    val binding: LayoutSettingsToggleItemIosBinding,
    val sheet: SettingsConnectionBottomSheet,
    val ref: Ref.ObjectRef<*>,
) : CompoundButton.OnCheckedChangeListener {

    // kind selects which handler of the sheet this instance forwards to
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        // Kind 0 is the primary handler; any other value is the secondary one.
        when (kind) {
            0 -> SettingsConnectionBottomSheet.onPrimaryToggleChanged(sheet, binding, ref, button, isChecked)
            else -> SettingsConnectionBottomSheet.onSecondaryToggleChanged(sheet, binding, ref, button, isChecked)
        }
    }
}
