/*
 * Reads the selected profile and its group for the home server card, but only after the
 * subscription auto-balancer sync has finished.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.group.SubscriptionAutoBalancer

/**
 * Sync subscription auto-balancing, then read selection + group.
 */
internal suspend fun loadModernServerCardSelection(): Pair<ProxyEntity?, ProxyGroup?> {
    SubscriptionAutoBalancer.syncAllSubscriptionGroups()
    // A selectedProxy of zero or less means nothing is selected, so p is null and g then is null
    // as well.
    val p = DataStore.selectedProxy.takeIf { it > 0L }?.let { ProfileManager.getProfile(it) }
    val g = p?.let { SagerDatabase.groupDao.getById(it.groupId) }
    return p to g
}
