/*
 * Carries two captured values into a dialog button callback. It forwards them, with the dialog and
 * which, to one of seven static handlers picked by id. The slot order is not uniform: ids 0 to 3
 * keep the owning object first and a data item second, while ids 4 and above keep an EditText
 * first and the owning screen second.
 */
package io.nekohasekai.sagernet.ui

import android.content.DialogInterface
import android.widget.EditText

import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.fmt.PluginEntry

class MainActivityLambda59(
    val `$classId`: Int,
    val `$first`: Any?,
    val `$second`: Any?,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (`$classId`) {
            0 -> MainActivity.onPluginDialogClick(
                `$first` as MainActivity,
                `$second` as PluginEntry,
                dialog,
                which
            )
            // Ids 1 and 2 both hold the activity first but differ in the second slot: id 1 needs
            // an AbstractBean and id 2 a ProxyGroup. Swapping the ids therefore fails the cast
            // when the button is clicked.
            1 -> MainActivityImportProfileCallback.onConfirmImport(
                `$first` as MainActivity,
                `$second` as AbstractBean,
                dialog,
                which
            )
            2 -> MainActivityImportSubscriptionCallback.onConfirmImport(
                `$first` as MainActivity,
                `$second` as ProxyGroup,
                dialog,
                which
            )
            // Id 3 holds the adapter rather than an activity, with a ProxyEntity second.
            3 -> ModernServerPickerBottomSheet.PickerAdapter.onProfileDialogClick(
                `$first` as ModernServerPickerBottomSheet.PickerAdapter,
                `$second` as ProxyEntity,
                dialog,
                which
            )
            // From id 4 on, the EditText itself is passed, so any text the handler reads is
            // current at click time rather than when the listener was built.
            4 -> CabinetWebActivity.onInputConfirmed(
                `$first` as EditText,
                `$second` as CabinetWebActivity,
                dialog,
                which
            )
            5 -> SettingsPreferenceFragment.onInputConfirmed(
                `$first` as EditText,
                `$second` as SettingsPreferenceFragment,
                dialog,
                which
            )
            else -> WebviewFragment.onInputConfirmed(
                `$first` as EditText,
                `$second` as WebviewFragment,
                dialog,
                which
            )
        }
    }
}
