/*
 * Asks the user to confirm importing the given profile, naming it in the message. Only the
 * positive button starts the import; cancel just dismisses. The dialog is shown before it is
 * returned.
 */
package io.nekohasekai.sagernet.ui

import androidx.appcompat.app.AlertDialog

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher

fun MainActivity.importProfileDialog(profile: AbstractBean): AlertDialog {
    return MaterialAlertDialogBuilder(this).apply {
        setTitle(R.string.profile_import)
        setMessage(getString(R.string.profile_import_message, profile.displayName()))
        setPositiveButton(R.string.yes) { _, _ ->
            runOnDefaultDispatcher {
                finishImportProfile(profile)
            }
        }
        setNegativeButton(android.R.string.cancel, null)
    }.show()
}
