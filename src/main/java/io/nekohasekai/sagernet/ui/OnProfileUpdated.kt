/*
 * Tells the adapter, if one exists, that this profile's row changed.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.ProxyEntity

fun ModernCompactHomeController.onProfileUpdated(profile: ProxyEntity) {
    adapter?.notifyProfileChanged(profile.id)
}
