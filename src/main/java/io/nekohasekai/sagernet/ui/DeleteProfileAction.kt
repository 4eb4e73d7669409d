/*
 * Deletes a profile on Dispatchers.Default, then on the main dispatcher refreshes the server card
 * and subscription UI and reloads the service if serviceState.canStop.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.onMainDispatcher

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ModernServerPickerBottomSheet.PickerAdapter.deletePickerProfile(profile: ProxyEntity) {
  withContext(Dispatchers.Default) {
    ProfileManager.deleteProfile(profile.groupId, profile.id)
  }
  onMainDispatcher {
    // A null main skips the refresh and reload; the deletion has already run.
    main?.let {
      it.refreshModernServerCard()
      it.refreshModernHomeSubscriptionUi()
      if (DataStore.serviceState.canStop) {
        SagerNet.reloadService()
      }
    }
  }
}
