/*
 * Keeps one auto-balancer profile per subscription group, or one shared profile in the first
 * ordered subscription group when unified mode is on. Both public entry points lock on the object,
 * then read, delete, insert and update proxy rows through the proxy DAO. Duplicate balancers are
 * reduced to the one with the lowest id. The balancer is dropped when fewer than two member
 * profiles remain; otherwise it is pinned at userOrder 0 and members are renumbered from 1. When a
 * deleted balancer was the selected proxy, the DataStore selection is redirected or reset.
 */
package io.nekohasekai.sagernet.group

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.sortedForConfigurationDisplay
import io.nekohasekai.sagernet.fmt.internal.AutoBalancerBean
import io.nekohasekai.sagernet.ktx.app

/**
 * Keeps an auto-balancer profile for subscription groups (not ungrouped): one per group, or a single
 * one across all subscription groups in unified mode, as long as at least two member profiles exist.
 */
object SubscriptionAutoBalancer {

    private fun isSubscriptionLike(group: ProxyGroup): Boolean {
        // A group counts if its type is 1 or it has any subscription set, so either condition
        // alone is enough.
        return group.type == 1 || group.subscription != null
    }

    private fun orderedSubscriptionGroups(): List<ProxyGroup> {
        // Ungrouped groups are left out, and the display order decides which group comes first and
        // so becomes canonical in unified mode.
        return sortedForConfigurationDisplay(
            SagerDatabase.groupDao.allGroups().filter { isSubscriptionLike(it) && !it.ungrouped },
        )
    }

    private fun syncSingleSubscriptionGroup(group: ProxyGroup) {
        val groupId = group.id
        var servers = SagerDatabase.proxyDao.getByGroup(groupId)
        val autoExisting = servers.filter { it.isAutoBalancer() }
        // With balancers of ids 7 and 12, row 12 is deleted, and if it was selected, the selection
        // and quick-tile memory move to 7.
        if (autoExisting.size > 1) {
            val canonical = autoExisting.minBy { it.id }
            autoExisting.forEach { entity ->
                if (entity.id != canonical.id) {
                    if (DataStore.selectedProxy == entity.id) {
                        DataStore.selectedProxy = canonical.id
                        DataStore.currentProfile = canonical.id
                        DataStore.rememberSubscriptionQuickTileProfile(canonical.id)
                    }
                    SagerDatabase.proxyDao.deleteById(entity.id)
                }
            }
            // Re-read so the member filter and balancer lookup below see only surviving rows.
            servers = SagerDatabase.proxyDao.getByGroup(groupId)
        }
        val memberServers = servers.filter { !it.isAutoBalancer() }
        var auto = servers.find { it.isAutoBalancer() }

        // Zero or one member leaves nothing to balance, so the balancer is deleted, and only
        // selectedProxy and currentProfile are reset to 0 if they pointed at it.
        if (memberServers.size < 2) {
            if (auto != null) {
                if (DataStore.selectedProxy == auto.id) {
                    DataStore.selectedProxy = 0
                    DataStore.currentProfile = 0
                }
                SagerDatabase.proxyDao.deleteById(auto.id)
            }
            return
        }

        // The label embeds the group's display name, and an existing balancer is rewritten only
        // when its stored name differs.
        val name = app.getString(R.string.auto_balancer_with_group, group.displayName())
        if (auto == null) {
            auto = ProxyEntity(groupId = groupId)
            auto.putBean(AutoBalancerBean().apply { this.name = name })
            // The id returned by addProxy is stored back so the userOrder update below writes this
            // same row.
            auto.id = SagerDatabase.proxyDao.addProxy(auto)
        } else {
            val bean = auto.requireBean() as AutoBalancerBean
            if (bean.name != name) {
                bean.name = name
                auto.putBean(bean)
                SagerDatabase.proxyDao.updateProxy(auto)
            }
        }

        // Members keep their relative order but are renumbered from 1: userOrder 5, 2, 9 become 2,
        // 3, 1 in that order, while the balancer always sits at 0; only changed members are
        // written.
        val memberOrdered = memberServers.sortedBy { it.userOrder }
        auto.userOrder = 0L
        SagerDatabase.proxyDao.updateProxy(auto)
        memberOrdered.forEachIndexed { index, entity ->
            val newOrder = (index + 1).toLong()
            if (entity.userOrder != newOrder) {
                entity.userOrder = newOrder
                SagerDatabase.proxyDao.updateProxy(entity)
            }
        }
    }

    /**
     * All member rows across subscription groups, single auto_balancer in [groups[0]].
     */
    private fun syncUnifiedAcrossSubscriptions(groups: List<ProxyGroup>) {
        if (groups.isEmpty()) return
        val canonicalGroup = groups[0]
        val canonicalGroupId = canonicalGroup.id
        // Set when any deleted balancer was the selected proxy, so the selection can be moved to
        // the surviving balancer at the end.
        var removedAutoBalancer = false

        // Remove all auto_balancer from non-canonical groups
        groups.drop(1).forEach { group ->
            val groupServers = SagerDatabase.proxyDao.getByGroup(group.id)
            groupServers.filter { it.isAutoBalancer() }.forEach { entity ->
                if (DataStore.selectedProxy == entity.id) removedAutoBalancer = true
                SagerDatabase.proxyDao.deleteById(entity.id)
            }
        }

        // Ensure exactly one auto_balancer in canonical group
        var servers = SagerDatabase.proxyDao.getByGroup(canonicalGroupId)
        val autoExisting = servers.filter { it.isAutoBalancer() }
        // Null when the canonical group has none; otherwise the lowest id is the one kept.
        var auto = autoExisting.minByOrNull { it.id }
        if (autoExisting.size > 1) {
            autoExisting.forEach { entity ->
                if (entity.id == auto?.id) return@forEach
                if (DataStore.selectedProxy == entity.id) removedAutoBalancer = true
                SagerDatabase.proxyDao.deleteById(entity.id)
            }
            servers = SagerDatabase.proxyDao.getByGroup(canonicalGroupId)
            auto = servers.find { it.isAutoBalancer() }
        }

        // Collect all member servers across all groups
        val allMemberServers = mutableListOf<ProxyEntity>()
        // Members are counted across every group, so one member in each of two groups is enough to
        // keep the balancer.
        groups.forEach { group ->
            allMemberServers.addAll(
                SagerDatabase.proxyDao.getByGroup(group.id).filter { !it.isAutoBalancer() },
            )
        }

        // Returning here skips the removedAutoBalancer handling below, so a deleted selected
        // balancer from another group leaves the selection as it was.
        if (allMemberServers.size < 2) {
            if (auto != null) {
                if (DataStore.selectedProxy == auto.id) {
                    DataStore.selectedProxy = 0
                    DataStore.currentProfile = 0
                }
                SagerDatabase.proxyDao.deleteById(auto.id)
            }
            return
        }

        // Unified mode uses one fixed label that is not tied to any group name.
        val name = app.getString(R.string.auto_balancer_all_subscriptions)
        if (auto == null) {
            auto = ProxyEntity(groupId = canonicalGroupId)
            auto.putBean(AutoBalancerBean().apply { this.name = name })
            auto.id = SagerDatabase.proxyDao.addProxy(auto)
        } else {
            val bean = auto.requireBean() as AutoBalancerBean
            if (bean.name != name) {
                bean.name = name
                auto.putBean(bean)
                SagerDatabase.proxyDao.updateProxy(auto)
            }
        }
        // Ensure autoUserOrder is 0
        auto.userOrder = 0L
        SagerDatabase.proxyDao.updateProxy(auto)

        // Reorder member servers in canonical group so autoBalancer is first
        val canonicalServers = servers
            .filter { !it.isAutoBalancer() }
            .sortedBy { it.userOrder }
        canonicalServers.forEachIndexed { index, entity ->
            val newOrder = (index + 1).toLong()
            if (entity.userOrder != newOrder) {
                entity.userOrder = newOrder
                SagerDatabase.proxyDao.updateProxy(entity)
            }
        }

        // selectedGroup is also set because the removed balancer may have lived in a different
        // group.
        if (removedAutoBalancer) {
            DataStore.selectedProxy = auto.id
            DataStore.currentProfile = auto.id
            DataStore.selectedGroup = canonicalGroupId
            DataStore.rememberSubscriptionQuickTileProfile(auto.id)
        }
    }

    fun syncAfterSubscriptionUpdate(group: ProxyGroup) {
        // The lock is shared with syncAllSubscriptionGroups, so two syncs never interleave their
        // deletes and inserts.
        synchronized(this) {
            // Non-subscription groups are ignored even when unified mode is on.
            if (!isSubscriptionLike(group)) return
            if (DataStore.subscriptionUnifiedAutoSelect) {
                syncUnifiedAcrossSubscriptions(orderedSubscriptionGroups())
            } else {
                syncSingleSubscriptionGroup(group)
            }
        }
    }

    fun syncAllSubscriptionGroups() {
        // The group list is read before taking the lock, and an empty list skips both modes.
        val groups = orderedSubscriptionGroups()
        if (groups.isEmpty()) return
        synchronized(this) {
            if (DataStore.subscriptionUnifiedAutoSelect) {
                syncUnifiedAcrossSubscriptions(groups)
            } else {
                // In per-group mode, each group is synced independently in display order.
                groups.forEach { syncSingleSubscriptionGroup(it) }
            }
        }
    }
}
