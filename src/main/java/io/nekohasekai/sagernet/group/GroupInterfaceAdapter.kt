/*
 * Implements GroupManager's UI callbacks for a themed activity, turning confirmation and alert
 * requests into Material dialogs and reporting subscription update results. confirm and alert
 * suspend the caller until the user answers or cancels a dialog shown on the main dispatcher.
 * onUpdateSuccess runs auto-selection, refreshes MainActivity's cards and notifies on manual
 * updates. It then shows a snackbar and, one second later, a dialog listing added, changed,
 * deleted and duplicate entries. onUpdateFailure reports only user-started failures while the app
 * is in the foreground.
 */
package io.nekohasekai.sagernet.group

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher
import io.nekohasekai.sagernet.ui.MainActivity
import io.nekohasekai.sagernet.ui.ThemedActivity
import kotlinx.coroutines.delay
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class GroupInterfaceAdapter(val context: ThemedActivity) : GroupManager.Interface {

    override suspend fun confirm(message: String): Boolean {
        // The dialog callbacks resume the suspended caller: true on Yes, and false on No or when
        // the dialog is cancelled.
        return suspendCoroutine { c ->
            runOnMainDispatcher {
                MaterialAlertDialogBuilder(context).apply {
                    setTitle(R.string.confirm)
                    setMessage(message)
                    setPositiveButton(R.string.yes) { _, _ ->
                        c.resume(true)
                    }
                    setNegativeButton(R.string.no) { _, _ ->
                        c.resume(false)
                    }
                    setOnCancelListener { c.resume(false) }
                }.show()
            }
        }
    }

    override suspend fun alert(message: String) {
        // Resumes with Unit on OK or on cancel, so the caller simply waits until the dialog goes
        // away.
        suspendCoroutine { c ->
            runOnMainDispatcher {
                MaterialAlertDialogBuilder(context).apply {
                    setTitle(R.string.ooc_warning)
                    setMessage(message)
                    setPositiveButton(android.R.string.ok) { _, _ ->
                        c.resume(Unit)
                    }
                    setOnCancelListener { c.resume(Unit) }
                }.show()
            }
        }
    }

    override suspend fun onUpdateSuccess(
        group: ProxyGroup,
        changed: Int,
        added: List<String>,
        updated: Map<String, String>,
        deleted: List<String>,
        duplicate: List<String>,
        byUser: Boolean,
    ) {
        GroupManager.maybeAutoSelectProfileAfterSubscriptionUpdate(group, added, byUser)
        // Refresh the home server card and subscription UI immediately.
        if (context is MainActivity) {
            // runOnUiThread posts the view refresh to the main thread whatever thread this suspend
            // function runs on; other activities get no refresh.
            context.runOnUiThread {
                context.refreshModernServerCard()
                context.refreshModernHomeSubscriptionUi()
            }
        }
        if (byUser) {
            SubscriptionUpdateNotifier.onManualSubscriptionUpdated(context, group, changed)
        }
        runOnMainDispatcher {
            val showChangeDialog = DataStore.showSubscriptionChangeDialog
            // With nothing changed and no duplicates, there is no dialog; a snackbar appears only
            // for a manual update with the change dialog setting on.
            if (changed == 0 && duplicate.isEmpty()) {
                if (byUser && showChangeDialog) context.snackbar(
                    context.getString(R.string.group_no_difference, group.displayName())
                ).show()
                return@runOnMainDispatcher
            }
            // With the setting off, real changes produce no snackbar or dialog either.
            if (!showChangeDialog) return@runOnMainDispatcher
            context.snackbar(context.getString(R.string.group_updated, group.name, changed)).show()
            var message = ""

            if (added.isNotEmpty()) {
                // Each section ends with the "\n\n" postfix, so sections are separated by a blank
                // line; message.trim() below drops the trailing one.
                message += context.getString(R.string.group_added, added.joinToString("\n", postfix = "\n\n"))
            }

            if (updated.isNotEmpty()) {
                message += context.getString(R.string.group_changed, updated.entries.joinToString("\n", postfix = "\n\n") {
                    // An entry whose key equals its value is listed once; otherwise it shows as
                    // "key => value", e.g. "A => B".
                    if (it.key == it.value) it.key else it.key + " => " + it.value
                })
            }

            if (deleted.isNotEmpty()) {
                message += context.getString(R.string.group_deleted, deleted.joinToString("\n", postfix = "\n\n"))
            }

            if (duplicate.isNotEmpty()) {
                message += context.getString(R.string.group_duplicate, duplicate.joinToString("\n", postfix = "\n\n"))
            }
            // delay suspends rather than blocks the main thread, so the dialog opens about one
            // second after the snackbar.
            delay(1000)
            MaterialAlertDialogBuilder(context).apply {
                setTitle(context.getString(R.string.group_diff, group.displayName()))
                setMessage(message.trim())
                setPositiveButton(android.R.string.ok, null)
            }.show()
        }
    }

    override suspend fun onUpdateFailure(
        group: ProxyGroup,
        message: String,
        byUser: Boolean
    ) {
        // Automatic updates and failures while the app is in the background produce no message
        // here.
        if (!byUser) return
        if (!SubscriptionUpdateNotifier.isAppInForeground()) return
        SubscriptionUpdateNotifier.onManualSubscriptionFailed(context, group, message)
    }

}
