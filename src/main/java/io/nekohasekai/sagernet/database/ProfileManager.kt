/*
 * Keeps the proxy and rule tables and their observers in step. Each create, update or delete goes
 * to a DAO of SagerDatabase first, and only after that are the registered listeners called, one
 * after another in registration order. There are two listener lists, one for profiles and one for
 * rules, and each is guarded by synchronizing on the list itself. New rows get a userOrder one
 * above the current maximum, so they land at the end. The postUpdate calls reach listeners without
 * touching the database.
 */
package io.nekohasekai.sagernet.database

import io.nekohasekai.sagernet.aidl.TrafficData
import io.nekohasekai.sagernet.fmt.AbstractBean

/**
 * Writes profiles and rules to the database and tells the listeners what changed.
 */
object ProfileManager {

    interface Listener {
        suspend fun onAdd(profile: ProxyEntity)
        suspend fun onUpdated(profile: ProxyEntity, noTraffic: Boolean)
        suspend fun onRemoved(groupId: Long, profileId: Long)

        /** The running profile's traffic, each second while a screen in front listens. */
        suspend fun onUpdated(data: TrafficData) {}
    }

    interface RuleListener {
        suspend fun onAdd(rule: RuleEntity)
        suspend fun onUpdated(rule: RuleEntity)
        suspend fun onRemoved(ruleId: Long)
        suspend fun onCleared()
    }

    private val listeners = ArrayList<Listener>()
    private val ruleListeners = ArrayList<RuleListener>()

    /**
     * Copies the list under its lock and calls the listeners outside it. A callback may therefore
     * suspend, or add and remove listeners, without holding the monitor or causing a
     * ConcurrentModificationException. A listener added during a round is first called on the next
     * round.
     */
    private suspend fun <T> ArrayList<T>.each(what: suspend T.() -> Unit) {
        synchronized(this) { toList() }.forEach { it.what() }
    }

    fun addListener(listener: Listener) = synchronized(listeners) { listeners.add(listener) }

    fun removeListener(listener: Listener) = synchronized(listeners) { listeners.remove(listener) }

    fun addListener(listener: RuleListener) = synchronized(ruleListeners) { ruleListeners.add(listener) }

    fun removeListener(listener: RuleListener) = synchronized(ruleListeners) { ruleListeners.remove(listener) }

    /**
     * A null id returns null without running a query.
     */
    fun getProfile(profileId: Long?) = profileId?.let { SagerDatabase.proxyDao.getById(it) }

    const val PROFILE_TYPE_PROXY = 0
    const val PROFILE_TYPE_CHAIN = 1

    /** Which kind of editor a profile type needs: a chain or a single proxy. */
    fun getProfileType(type: Int) = if (type == ProxyEntity.TYPE_CHAIN) PROFILE_TYPE_CHAIN else PROFILE_TYPE_PROXY

    suspend fun createProfile(groupId: Long, bean: AbstractBean): ProxyEntity {
        bean.initializeDefaultValues()
        val profile = ProxyEntity(groupId = groupId).putBean(bean)
        // MAX(userOrder) + 1 is null for an empty group, so the first profile gets 1; existing
        // orders 1, 2 and 5 give 6.
        profile.userOrder = SagerDatabase.proxyDao.nextOrder(groupId) ?: 1L
        // The id from the insert is set before the listeners run, so they see the saved row's id.
        profile.id = SagerDatabase.proxyDao.addProxy(profile)
        listeners.each { onAdd(profile) }
        return profile
    }

    suspend fun updateProfile(profile: ProxyEntity) {
        SagerDatabase.proxyDao.updateProxy(profile)
        listeners.each { onUpdated(profile, false) }
    }

    suspend fun updateProfile(profiles: List<ProxyEntity>) {
        SagerDatabase.proxyDao.updateProxy(profiles)
        // One batch write, then one onUpdated for each profile, in list order.
        profiles.forEach { profile -> listeners.each { onUpdated(profile, false) } }
    }

    suspend fun deleteProfile(groupId: Long, profileId: Long) {
        // deleteById returns the number of rows removed; 0 means the profile was already gone, and
        // then no listener hears about it.
        if (SagerDatabase.proxyDao.deleteById(profileId) == 0) return
        listeners.each { onRemoved(groupId, profileId) }
    }

    suspend fun deleteProfile(profile: ProxyEntity) = deleteProfile(profile.groupId, profile.id)

    suspend fun deleteProfile2(groupId: Long, profileId: Long) = deleteProfile(groupId, profileId)

    /**
     * Each profile gets its own delete and its own onRemoved, not one batch.
     */
    suspend fun deleteProfiles(profiles: List<ProxyEntity>) = profiles.forEach { deleteProfile(it) }

    suspend fun postUpdate(profileId: Long, noTraffic: Boolean = false) {
        // An unknown id returns quietly, with no listener call.
        postUpdate(getProfile(profileId) ?: return, noTraffic)
    }

    suspend fun postUpdate(profile: ProxyEntity, noTraffic: Boolean = false) {
        listeners.each { onUpdated(profile, noTraffic) }
    }

    suspend fun postUpdate(data: TrafficData) {
        listeners.each { onUpdated(data) }
    }

    // ui/SelectProfile.kt holds the body, with the reload of a running service.
    suspend fun selectProfile(profile: ProxyEntity) = io.nekohasekai.sagernet.ui.selectProfile(profile)

    fun getRules() = SagerDatabase.rulesDao.allRules()

    suspend fun createRule(rule: RuleEntity): RuleEntity {
        // Same ordering rule as for profiles, but over the whole rules table; an empty table gives
        // 1.
        rule.userOrder = SagerDatabase.rulesDao.nextOrder() ?: 1L
        rule.id = SagerDatabase.rulesDao.createRule(rule)
        ruleListeners.each { onAdd(rule) }
        return rule
    }

    suspend fun updateRule(rule: RuleEntity) {
        SagerDatabase.rulesDao.updateRule(rule)
        ruleListeners.each { onUpdated(rule) }
    }

    suspend fun deleteRule(ruleId: Long) {
        SagerDatabase.rulesDao.deleteById(ruleId)
        // Unlike deleteProfile, onRemoved is sent whether or not a row matched.
        ruleListeners.each { onRemoved(ruleId) }
    }

    suspend fun deleteRules(rules: List<RuleEntity>) {
        SagerDatabase.rulesDao.deleteRules(rules)
        rules.forEach { rule -> ruleListeners.each { onRemoved(rule.id) } }
    }
}
