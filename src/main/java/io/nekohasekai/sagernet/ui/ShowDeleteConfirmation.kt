/*
 * Asks for confirmation, and only on yes deletes the given profiles off the main thread, then
 * reports back on the main thread.
 */
package io.nekohasekai.sagernet.ui

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher

fun showDeleteConfirmation(activity: MainActivity, toClear: List<ProxyEntity>) {
    MaterialAlertDialogBuilder(activity)
        .setTitle(R.string.confirm)
        .setMessage(R.string.delete_confirm_prompt)
        .setPositiveButton(R.string.yes) { _, _ ->
            runOnDefaultDispatcher {
                // Deletes profiles one by one by group id and profile id; an empty list still
                // reaches the report.
                toClear.forEach {
                    ProfileManager.deleteProfile2(it.groupId, it.id)
                }
                // Switches back to main, where the UI may be touched.
                onMainDispatcher {
                    activity.showProfilesCleared()
                }
            }
        }
        .setNegativeButton(R.string.no, null)
        .show()
}
