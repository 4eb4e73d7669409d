/*
 * Shows an exception's readable message in a snackbar on the activity.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.ktx.readableMessage

fun showImportError(activity: MainActivity, e: Exception) {
    activity.snackbar(e.readableMessage).show()
}
