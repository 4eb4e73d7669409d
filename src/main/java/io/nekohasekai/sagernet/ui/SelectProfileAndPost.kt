/*
 * Marks a profile as selected and shows its selection mark. Only when the selection really changed
 * does it post an update for the previous profile and reload a service that can be stopped.
 */
package io.nekohasekai.sagernet.ui

import androidx.core.view.isVisible
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.onMainDispatcher

suspend fun ConfigurationFragment.FlatProfileHolder.selectProfileAndPost(entity: ProxyEntity) {
    val oldId = DataStore.selectedProxy
    val changed = DataStore.selectedProxy != entity.id
    DataStore.selectedProxy = entity.id
    DataStore.rememberSubscriptionQuickTileProfile(entity.id)
    onMainDispatcher { selectedView.isVisible = true }
    // Reselecting the current profile returns here, after the mark is shown.
    if (!changed) return
    ProfileManager.postUpdate(oldId)
    if (DataStore.serviceState.canStop) {
        SagerNet.reloadService()
    }
}
