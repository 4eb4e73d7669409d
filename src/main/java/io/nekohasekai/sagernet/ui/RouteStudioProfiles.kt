/*
 * Loads every proxy profile from the database, drops select-server pointers, auto balancers and
 * loopback SOCKS profiles, and sorts the rest by display name, ignoring case.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import java.util.Locale

internal suspend fun RouteFragment.loadProfiles(): List<ProxyEntity> =
    SagerDatabase.proxyDao.getAll().filter {
        !it.isSelectServerPointer && !it.isAutoBalancer && !it.isLoopbackSocksProfile
    }.sortedBy { it.displayName().lowercase(Locale.ROOT) }
