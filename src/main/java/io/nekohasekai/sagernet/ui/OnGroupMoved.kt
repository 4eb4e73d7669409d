/*
 * Reloads the home view after a reorder and shows a confirmation snackbar.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R

fun ModernCompactHomeController.onGroupMoved() {
    reload()
    activity.snackbar(R.string.subscription_order_updated).show()
}
