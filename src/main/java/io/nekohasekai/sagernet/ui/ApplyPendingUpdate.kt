/*
 * Reads the stored pending update and hands it to the activity, with or without a prompt dialog.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.update.AppUpdateChecker

suspend fun applyPendingUpdate(activity: MainActivity, promptDialog: Boolean) {
    activity.applyAppUpdateResult(AppUpdateChecker.loadPendingUpdate(), promptDialog)
}
