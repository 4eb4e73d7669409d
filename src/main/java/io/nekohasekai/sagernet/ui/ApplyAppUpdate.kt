/*
 * Passes an update result that was already fetched to the activity, along with the flag that
 * decides whether a prompt dialog is shown.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.update.AppUpdateChecker

suspend fun applyAppUpdate(activity: MainActivity, update: AppUpdateChecker.Result, promptDialog: Boolean) {
    activity.applyAppUpdateResult(update, promptDialog)
}
