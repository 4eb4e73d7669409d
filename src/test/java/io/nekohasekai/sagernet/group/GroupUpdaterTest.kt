package io.nekohasekai.sagernet.group

import android.content.ComponentName
import android.widget.TextView
import androidx.startup.InitializationProvider
import com.sun.net.httpserver.HttpServer
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.VpnService
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.SubscriptionBean
import io.nekohasekai.sagernet.declineRoomInvalidationService
import io.nekohasekai.sagernet.ui.MainActivity
import io.nekohasekai.sagernet.waitFor
import kotlinx.coroutines.runBlocking
import libcore.Libcore
import moe.matsuri.nb4a.utils.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.net.InetSocketAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class GroupUpdaterTest {

    /** Links of each kind, whose beans have null fields until their defaults are filled in. */
    private val kinds = listOf(
        "ss://YWVzLTI1Ni1nY206cGFzcw@1.2.3.4:8388#SS",
        "vmess://" + Util.b64EncodeUrlSafe(
            """{"v":"2","ps":"VM","add":"vm.example","port":"443","id":"b831381d-6324-4d53-ad4f-8cda48b30811","aid":"0","net":"ws","path":"/ws","tls":"tls"}""".toByteArray()
        ),
        "vless://b831381d-6324-4d53-ad4f-8cda48b30811@vl.example:443?encryption=none&security=tls&type=tcp#VL",
        "trojan://pw@tr.example:443?security=tls#TR",
        "hy2://secret@hy.example:8443/?sni=hy.example#HY",
    )

    /**
     * An update from a local server fills the group; a second one after the list changed adds and removes profiles. The
     * second runs while connected, so it goes through the core's local mixed inbound. A list of one server drops
     * the balancer and a selection on it.
     */
    @Test
    fun updateReplacesProfilesAndReadsUserinfo() = runBlocking {
        var body = Util.b64EncodeUrlSafe((listOf("socks5://10.0.0.1:1080#A", "socks5://10.0.0.2:1080#B") + kinds).joinToString("\n").toByteArray())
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
            // Two or more profiles get the group's auto-balancer profile, named after the group.
            assertEquals(1, all.count { it.isAutoBalancer })
            assertEquals("Auto balancer: Sub", all.single { it.isAutoBalancer }.displayName())
            val first = all.filterNot { it.isAutoBalancer }.associateBy { it.displayName() }
            assertEquals(setOf("A", "B", "SS", "VM", "VL", "TR", "HY"), first.keys)
            assertEquals("upload=1; download=2; total=30", SagerDatabase.groupDao.getById(group.id)!!.subscription!!.subscriptionUserinfo)

            body = "socks5://10.0.0.2:1080#B\nsocks5://10.0.0.3:1080#C"
            DataStore.mixedPort = ServerSocket(0).use { it.localPort }
            val core = Libcore.newSingBoxInstance(
                """{"inbounds":[{"type":"mixed","listen":"127.0.0.1","listen_port":${DataStore.mixedPort}}]}""", null
            )
            core.start()
            DataStore.serviceState = BaseService.State.Connected
            try {
                assertTrue(GroupUpdater.executeUpdate(group, true))
            } finally {
                DataStore.serviceState = BaseService.State.Idle
                core.close()
            }
            val second = SagerDatabase.proxyDao.getByGroup(group.id).filterNot { it.isAutoBalancer }.associateBy { it.displayName() }
            assertEquals(setOf("B", "C"), second.keys)
            assertEquals(first["B"]!!.id, second["B"]!!.id)
            val kindNames = listOf("SS", "VM", "VL", "TR", "HY")
            assertEquals(listOf(listOf("A", "B") + kindNames to emptyList(), listOf("C") to listOf("A") + kindNames), summaries)

            // A list of one server drops the group's balancer, and the selection that stood on it.
            DataStore.selectedProxy = SagerDatabase.proxyDao.getByGroup(group.id).single { it.isAutoBalancer }.id
            body = "socks5://10.0.0.3:1080#C"
            assertTrue(GroupUpdater.executeUpdate(group, false))
            assertEquals(0, SagerDatabase.proxyDao.getByGroup(group.id).count { it.isAutoBalancer })
            assertEquals(0L, DataStore.selectedProxy)
        } finally {
            GroupManager.userInterface = null
            server.stop(0)
        }
    }

    /** A manual update whose server is down shows the failure on the home screen, which is in the foreground. */
    @Test
    fun failedManualUpdateShowsItsMessage() {
        val app = SagerNet.application
        declineRoomInvalidationService()
        shadowOf(app).declareComponentUnbindable(ComponentName(app, VpnService::class.java))
        runCatching { ShadowLooper.idleMainLooper() }
        // The system installs the manifest's providers as the app starts; androidx.startup's tracks the foreground.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        DataStore.appTheme = 23 // the glass style's blur redraws on every frame, which an idle never gets past
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val port = ServerSocket(0).use { it.localPort } // nothing listens there any more
        val group = runBlocking {
            GroupManager.createGroup(ProxyGroup(type = 1, name = "Down").apply {
                subscription = SubscriptionBean().apply { link = "http://127.0.0.1:$port/sub" }
            })
        }
        assertFalse(runBlocking { GroupUpdater.executeUpdate(group, true) })
        waitFor { activity.findViewById<TextView>(R.id.subscription_failure_text) != null }
        val shown = activity.findViewById<TextView>(R.id.subscription_failure_text).text.toString()
        assertTrue(shown, shown.startsWith(app.getString(R.string.subscription_update_failed, "Down", "")))
    }
}
