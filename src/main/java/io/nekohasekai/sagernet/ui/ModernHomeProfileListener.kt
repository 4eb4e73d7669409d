/*
 * Keeps the modern home screen in step with profile changes. Adding, editing or removing a profile
 * refreshes that profile's server card. Adding or removing a profile also refreshes the
 * subscription UI on the main dispatcher, but only while the modern home style is active.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.aidl.TrafficData
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.utils.Theme

internal class ModernHomeProfileListener(
    private val activity: MainActivity,
) : ProfileManager.Listener {
    override suspend fun onAdd(profile: ProxyEntity) {
        activity.maybeRefreshModernServerCardFor(profile.id)
        if (Theme.isModernHomeStyle()) onMainDispatcher {
            activity.refreshModernHomeSubscriptionUi()
        }
    }

    /**
     * Traffic updates change nothing on this screen, so the method is left empty.
     */
    override suspend fun onUpdated(data: TrafficData) {}

    override suspend fun onUpdated(profile: ProxyEntity, rewriteId: Boolean) {
        activity.maybeRefreshModernServerCardFor(profile.id)
    }

    override suspend fun onRemoved(groupId: Long, profileId: Long) {
        activity.maybeRefreshModernServerCardFor(profileId)
        if (Theme.isModernHomeStyle()) onMainDispatcher {
            activity.refreshModernHomeSubscriptionUi()
        }
    }
}
