/*
 * Rebuilds the adapter's flat list of group headers and profile rows from the database, then
 * publishes it on the main dispatcher. Groups are filtered and ordered for display, and each
 * group's profiles are filtered and sorted before being appended under its header.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ManualServersGroup
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.sortedForConfigurationDisplay
import io.nekohasekai.sagernet.database.sortedProfilesForGroup
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ui.ConfigurationFragment.FlatItem

suspend fun ConfigurationFragment.FlatListAdapter.reloadFlatItems() {
    DataStore.mergeLegacyManualGroupCollapsed()
    // When no group exists, one is created and the groups re-read, so the list starts nonempty
    // unless the filter hides it.
    val groups = SagerDatabase.groupDao.allGroups().ifEmpty {
        // No groups yet: create the default ungrouped group
        SagerDatabase.groupDao.createGroup(ProxyGroup(0L, 0L, true))
        SagerDatabase.groupDao.allGroups()
    }.filter { ManualServersGroup.shouldShowInLists(it) }.sortedForConfigurationDisplay()
    val builtFlatList = ArrayList<FlatItem>()
    groups.forEach { group ->
        val profiles = SagerDatabase.proxyDao.getByGroup(group.id).filter {
            DataStore.showLegacyAutoBalancer || !it.isAutoBalancer
        }
        // A group whose profiles were all filtered out gets no header.
        if (profiles.isNotEmpty()) {
            builtFlatList.add(FlatItem.GroupHeader(group))
            profiles.sortedProfilesForGroup(group)
                .forEach { builtFlatList.add(FlatItem.ProfileItem(it)) }
        }
    }
    // The list swap and the full refresh happen together on the main thread.
    onMainDispatcher {
        flatList = builtFlatList
        notifyDataSetChanged()
    }
}
