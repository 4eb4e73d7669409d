/*
 * Reloads the service when its state allows stopping, then refreshes the server card, and for the
 * modern home style also refreshes the subscription UI.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.utils.Theme

internal suspend fun repairSelectedLoopbackState(activity: MainActivity) {
    if (DataStore.serviceState.canStop) {
        SagerNet.reloadService()
    }
    activity.refreshModernServerCard()
    if (Theme.isModernHomeStyle) {
        activity.refreshModernHomeSubscriptionUi()
    }
}
