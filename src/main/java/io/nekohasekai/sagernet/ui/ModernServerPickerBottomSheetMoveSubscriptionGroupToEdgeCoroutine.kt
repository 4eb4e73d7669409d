/*
 * Reloads the rows, then confirms the new order by snackbar when hosted in MainActivity.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R

internal fun ModernServerPickerBottomSheet.moveSubscriptionGroupToEdge() {
    reloadRows()
    (activity as? MainActivity)?.snackbar(R.string.subscription_order_updated)?.show()
}
