package io.nekohasekai.sagernet.database

/**
 * Writes groups to the database and tells the listeners what changed; userInterface answers the
 * questions and shows the results of subscription updates.
 */
object GroupManager {

    interface Listener {
        suspend fun groupAdd(group: ProxyGroup)
        suspend fun groupUpdated(group: ProxyGroup)
        suspend fun groupUpdated(groupId: Long)
        suspend fun groupRemoved(groupId: Long)
    }

    interface Interface {
        suspend fun confirm(message: String): Boolean
        suspend fun alert(message: String)
        suspend fun onUpdateSuccess(
            group: ProxyGroup,
            changed: Int,
            added: List<String>,
            updated: Map<String, String>,
            deleted: List<String>,
            duplicate: List<String>,
            byUser: Boolean,
        )

        suspend fun onUpdateFailure(group: ProxyGroup, message: String, byUser: Boolean)
    }

    private val listeners = ArrayList<Listener>()
    var userInterface: Interface? = null

    private suspend fun iterator(what: suspend Listener.() -> Unit) {
        synchronized(listeners) { listeners.toList() }.forEach { it.what() }
    }

    fun addListener(listener: Listener) = synchronized(listeners) { listeners.add(listener) }

    fun removeListener(listener: Listener) = synchronized(listeners) { listeners.remove(listener) }

    suspend fun postReload(groupId: Long) = iterator { groupUpdated(groupId) }

    suspend fun createGroup(group: ProxyGroup): ProxyGroup {
        group.userOrder = SagerDatabase.groupDao.nextOrder() ?: 1L
        group.id = SagerDatabase.groupDao.createGroup(group)
        iterator { groupAdd(group) }
        return group
    }

    suspend fun updateGroup(group: ProxyGroup) {
        SagerDatabase.groupDao.updateGroup(group)
        iterator { groupUpdated(group) }
    }

    suspend fun deleteGroup(groupId: Long) {
        SagerDatabase.groupDao.deleteById(groupId)
        SagerDatabase.proxyDao.deleteByGroup(groupId)
        iterator { groupRemoved(groupId) }
    }

    /** After an update, a selection that points at no profile moves to the group's first one. */
    suspend fun maybeAutoSelectProfileAfterSubscriptionUpdate(
        group: ProxyGroup, added: List<String>, byUser: Boolean,
    ) {
        if (ProfileManager.getProfile(DataStore.selectedProxy) != null) return
        val first = sortedProfilesForGroup(SagerDatabase.proxyDao.getByGroup(group.id), group)
            .firstOrNull { !it.isSelectServerPointer } ?: return
        ProfileManager.selectProfile(first)
    }

    /**
     * Moves the selection off a loopback SOCKS profile or a select-server pointer, to the first
     * other profile of its group (or to none); true when it moved.
     */
    fun sanitizeSelectedProxyIfUnselectable(): Boolean {
        val selected = ProfileManager.getProfile(DataStore.selectedProxy) ?: return false
        fun unselectable(it: ProxyEntity) = it.isLoopbackSocksProfile || it.isSelectServerPointer
        if (!unselectable(selected)) return false
        DataStore.selectedProxy = SagerDatabase.proxyDao.getByGroup(selected.groupId)
            .firstOrNull { !unselectable(it) }?.id ?: 0L
        return true
    }
}
