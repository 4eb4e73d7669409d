/*
 * A no-argument function that applies one of two static toggle-row updates on
 * SettingsConnectionBottomSheet, passing the binding, the shared Ref and the sheet, and returns
 * their result.
 */
package io.nekohasekai.sagernet.ui.settings

import io.nekohasekai.sagernet.databinding.LayoutSettingsToggleItemIosBinding
import kotlin.jvm.internal.Ref

class SettingsConnectionToggleRowUpdate(
    val kind: Int,
    val binding: LayoutSettingsToggleItemIosBinding,
    val sheet: SettingsConnectionBottomSheet,
    val ref: Ref.ObjectRef<*>,
) : () -> Any? {

    // kind selects which handler of the sheet this instance forwards to
    override fun invoke(): Any? {
        // Kind 0 selects the primary update; all other values select the secondary one.
        return when (kind) {
            0 -> SettingsConnectionBottomSheet.applyPrimaryToggleRow(binding, ref, sheet)
            else -> SettingsConnectionBottomSheet.applySecondaryToggleRow(binding, ref, sheet)
        }
    }
}
