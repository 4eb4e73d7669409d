/*
 * Dismisses the picker sheet, then, when the adapter has a main activity, refreshes its server
 * card and subscription UI and reloads the service if serviceState.canStop.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore

internal suspend fun refreshAfterHeaderDelete(
  sheet: ModernServerPickerBottomSheet,
  adapter: ModernServerPickerBottomSheet.PickerAdapter,
) {
  sheet.dismissAllowingStateLoss()
  adapter.main?.let { activity ->
    activity.refreshModernServerCard()
    activity.refreshModernHomeSubscriptionUi()
    if (DataStore.serviceState.canStop) {
      SagerNet.reloadService()
    }
  }
}
