package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.SagerDatabase

// True when the group holds at least one profile that is not itself an auto balancer.
internal suspend fun hasServers(groupId: Long): Boolean =
    SagerDatabase.proxyDao.getByGroup(groupId).any { !it.isAutoBalancer }
