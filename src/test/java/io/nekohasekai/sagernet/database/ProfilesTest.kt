package io.nekohasekai.sagernet.database

import androidx.room.Room
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.fmt.trsl.TrslBean
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfilesTest {

    private fun trsl(name: String) = TrslBean().apply { this.name = name }

    /** Groups, profiles with their bean, and rules written through the managers are read back by a new database instance. */
    @Test
    fun groupsProfilesAndRulesSurviveRestart() = runBlocking {
        val group = GroupManager.createGroup(ProxyGroup(type = 1, name = "Sub").apply {
            subscription = SubscriptionBean().apply { link = "https://sub.example/a" }
        })
        val profile = ProfileManager.createProfile(group.id, trsl("Node").apply { username = "user" })
        ProfileManager.createRule(RuleEntity(enabled = true, outbound = -1L, packages = setOf("com.example.app")))
        // A second instance over the same file reads what the app's instance wrote, as after a restart.
        val file = SagerDatabase.instance.openHelper.writableDatabase.path!!
        val reopened = Room.databaseBuilder(SagerNet.application, SagerDatabase::class.java, file)
            .allowMainThreadQueries().build()
        assertEquals("https://sub.example/a", reopened.groupDao().getById(group.id)!!.subscription!!.link)
        val stored = reopened.proxyDao().getByGroup(group.id).single()
        assertEquals(profile.id, stored.id)
        assertEquals("Node", stored.displayName())
        assertEquals("user", (stored.requireBean() as TrslBean).username)
        assertEquals(mapOf("com.example.app" to -1L), wholeApplicationRoutes(reopened.rulesDao().enabledRules()))
        reopened.close()
    }

    /** Selecting stores the new profile and asks the listeners to redraw the one selected before. */
    @Test
    fun selectingAProfile() = runBlocking {
        val groupId = ManualServersGroup.ensureId()
        val first = ProfileManager.createProfile(groupId, trsl("first"))
        val second = ProfileManager.createProfile(groupId, trsl("second"))
        ProfileManager.selectProfile(first)
        val redrawn = mutableListOf<Long>()
        val listener = object : ProfileManager.Listener {
            override suspend fun onAdd(profile: ProxyEntity) {}
            override suspend fun onUpdated(profile: ProxyEntity, noTraffic: Boolean) {
                redrawn += profile.id
            }

            override suspend fun onRemoved(groupId: Long, profileId: Long) {}
        }
        ProfileManager.addListener(listener)
        ProfileManager.selectProfile(second)
        ProfileManager.removeListener(listener)
        assertEquals(second.id, DataStore.selectedProxy)
        assertEquals(listOf(first.id), redrawn)
    }

    /** Manual group first, subscriptions by priority (unset last), then others; profiles by the group's order. */
    @Test
    fun listsSortInDisplayOrder() {
        val groups = listOf(
            ProxyGroup(id = 4),
            ProxyGroup(id = 2, type = 1, userOrder = 1),
            ProxyGroup(id = 3, type = 1, userOrder = 5, subscriptionListPriority = 2),
            ProxyGroup(id = 1, ungrouped = true),
        )
        assertEquals(listOf(1L, 3L, 2L, 4L), groups.sortedForConfigurationDisplay().map { it.id })

        val profiles = listOf(
            ProxyEntity(id = 1, status = 1, ping = 120, userOrder = 3).putBean(trsl("a")),
            ProxyEntity(id = 2, status = 1, ping = 40, userOrder = 2).putBean(trsl("B")),
            ProxyEntity(id = 3, status = 0, ping = 5, userOrder = 1).putBean(trsl("c")),
        )
        assertEquals(listOf(3L, 2L, 1L), profiles.sortedProfilesForGroup(ProxyGroup(type = 1, order = 1)).map { it.id })
        assertEquals(listOf(1L, 2L, 3L), sortedProfilesForGroup(profiles, ProxyGroup(order = 1)).map { it.id })
        assertEquals(listOf(2L, 1L, 3L), sortedProfilesForGroup(profiles, ProxyGroup(order = 2)).map { it.id })
    }

    /** The Subscription-Userinfo header gives the cards their traffic, expiry and links. */
    @Test
    fun subscriptionUserinfoParsing() {
        val info = "upload=100; download=400; total=1000; expire=1767225600; support-url=https://t.me/help?start=1"
        assertEquals(500L to 1000L, SubscriptionUserinfoParse.parseSubscriptionTraffic(info))
        assertEquals(1767225600L, SubscriptionUserinfoParse.parseExpireFromUserinfo(info))
        assertEquals("https://t.me/help?start=1", SubscriptionUserinfoParse.extractUrl(info, "support-url"))
        assertEquals(null, SubscriptionUserinfoParse.parseSubscriptionTraffic("expire=0"))
    }
}
