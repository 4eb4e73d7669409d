/*
 * Asks the user to confirm deleting a list of profiles, showing a prompt followed by their names.
 * Only the Yes button starts deletion, which runs through deleteProfilesAndReload on the default
 * dispatcher.
 */
package io.nekohasekai.sagernet.ui

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher

fun confirmDeleteProfiles(activity: MainActivity, toClear: List<ProxyEntity>) {
    MaterialAlertDialogBuilder(activity).apply {
        setTitle(R.string.confirm)
        setMessage(
            buildString {
                append(activity.getString(R.string.delete_confirm_prompt))
                append('\n')
                // List at most 20 names, followed by an ellipsis line.
                append(toClear.mapIndexedNotNull { index, entity ->
                    when {
                        index < 20 -> entity.displayName()
                        // With 25 profiles, indices 0 to 19 give names, index 20 gives this line,
                        // and 21 to 24 are dropped; with exactly 20 profiles no ellipsis appears.
                        index == 20 -> "......"
                        else -> null
                    }
                }.joinToString("\n"))
            },
        )
        setPositiveButton(R.string.yes) { _, _ ->
            runOnDefaultDispatcher {
                deleteProfilesAndReload(toClear, activity)
            }
        }
        setNegativeButton(R.string.no, null)
        show()
    }
}
