package io.nekohasekai.sagernet.group

import com.sun.net.httpserver.HttpServer
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.SubscriptionBean
import kotlinx.coroutines.runBlocking
import moe.matsuri.nb4a.utils.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class GroupUpdaterTest {

    /** An update from a local server fills the group; a second one after the list changed adds and removes profiles. */
    @Test
    fun updateReplacesProfilesAndReadsUserinfo() = runBlocking {
        var body = Util.b64EncodeUrlSafe("socks5://10.0.0.1:1080#A\nsocks5://10.0.0.2:1080#B".toByteArray())
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/sub") { exchange ->
                val bytes = body.toByteArray()
                exchange.responseHeaders.add("Subscription-Userinfo", "upload=1; download=2; total=30")
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        val summaries = mutableListOf<Pair<List<String>, List<String>>>()
        GroupManager.userInterface = object : GroupManager.Interface {
            override suspend fun confirm(message: String) = true
            override suspend fun alert(message: String) {}
            override suspend fun onUpdateSuccess(
                group: ProxyGroup, changed: Int, added: List<String>, updated: Map<String, String>,
                deleted: List<String>, duplicate: List<String>, byUser: Boolean,
            ) {
                summaries += added to deleted
            }

            override suspend fun onUpdateFailure(group: ProxyGroup, message: String, byUser: Boolean) {
                throw AssertionError(message)
            }
        }
        try {
            val group = GroupManager.createGroup(ProxyGroup(type = 1, name = "Sub").apply {
                subscription = SubscriptionBean().apply { link = "http://127.0.0.1:${server.address.port}/sub" }
            })
            assertTrue(GroupUpdater.executeUpdate(group, false))
            val all = SagerDatabase.proxyDao.getByGroup(group.id)
            // Two or more profiles get the group's auto-balancer profile.
            assertEquals(1, all.count { it.isAutoBalancer })
            val first = all.filterNot { it.isAutoBalancer }.associateBy { it.displayName() }
            assertEquals(setOf("A", "B"), first.keys)
            assertEquals("upload=1; download=2; total=30", SagerDatabase.groupDao.getById(group.id)!!.subscription!!.subscriptionUserinfo)

            body = "socks5://10.0.0.2:1080#B\nsocks5://10.0.0.3:1080#C"
            assertTrue(GroupUpdater.executeUpdate(group, true))
            val second = SagerDatabase.proxyDao.getByGroup(group.id).filterNot { it.isAutoBalancer }.associateBy { it.displayName() }
            assertEquals(setOf("B", "C"), second.keys)
            assertEquals(first["B"]!!.id, second["B"]!!.id)
            assertEquals(listOf(listOf("A", "B") to emptyList(), listOf("C") to listOf("A")), summaries)
        } finally {
            GroupManager.userInterface = null
            server.stop(0)
        }
    }
}
