/*
 * Serves as one dialog click listener for three bottom sheets. It holds three untyped captured
 * values and uses kind to pick a sheet class. It then casts the values to that kind's types and
 * forwards them, with the dialog and the clicked item index, to a static handler on that class.
 */
package io.nekohasekai.sagernet.ui.settings

import android.content.DialogInterface
import com.google.android.material.textfield.TextInputEditText
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.databinding.LayoutSettingsNavRowBinding

class SettingsDialogClickListener(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int,
) : DialogInterface.OnClickListener {

    // kind selects which sheet's handler this instance forwards to and how the captured values are typed
    @Suppress("UNCHECKED_CAST")
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Values that do not match the types expected for their kind fail with ClassCastException
        // when the dialog is clicked, not when the listener is built.
        when (kind) {
            0 -> SettingsConnectionBottomSheet.onNavRowOptionChosen(
                first as IntArray,
                second as LayoutSettingsNavRowBinding,
                third as Array<String>,
                dialog,
                which
            )
            1 -> {
                val sheet = third as SettingsAutoBalancerBottomSheet
                SettingsAutoBalancerBottomSheet.onGroupSelectionConfirmed(
                    first as ProxyGroup,
                    second as Set<*>,
                    sheet,
                    dialog,
                    which
                )
            }
            else -> {
                // Every kind other than 0 and 1 is handled as the core-params input confirmation.
                val sheet = third as SettingsCoreParamsBottomSheet
                SettingsCoreParamsBottomSheet.onNavRowInputConfirmed(
                    first as TextInputEditText,
                    second as LayoutSettingsNavRowBinding,
                    sheet,
                    dialog,
                    which
                )
            }
        }
    }
}
