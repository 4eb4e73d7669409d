/*
 * Saves the chosen profile as the selection and the quick-tile profile, and reloads the service
 * when it can stop.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity

suspend fun selectProfile(profile: ProxyEntity) {
    // Read before overwriting so an update for the old profile can be posted.
    val previous = DataStore.selectedProxy
    DataStore.selectedProxy = profile.id
    DataStore.rememberSubscriptionQuickTileProfile(profile.id)
    ProfileManager.postUpdate(previous)
    if (DataStore.serviceState.canStop) SagerNet.reloadService()
}
