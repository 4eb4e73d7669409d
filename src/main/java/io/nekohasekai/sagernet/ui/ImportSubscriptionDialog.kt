/*
 * Opens the configuration editor, then asks the user to confirm importing the subscription group,
 * naming it. Only the positive button passes the group on; cancel just dismisses.
 */
package io.nekohasekai.sagernet.ui

import androidx.appcompat.app.AlertDialog

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher

fun MainActivity.importSubscription(name: String, group: ProxyGroup): AlertDialog {
    // This runs before the dialog is built, so the editor opens whichever button is pressed.
    displayConfigurationEditor()
    return MaterialAlertDialogBuilder(this).apply {
        setTitle(R.string.subscription_import)
        setMessage(getString(R.string.subscription_import_message, name))
        setPositiveButton(R.string.yes) { _, _ ->
            runOnDefaultDispatcher {
                finishImportSubscription(group)
            }
        }
        setNegativeButton(android.R.string.cancel, null)
    }.show()
}
