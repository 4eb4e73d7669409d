package io.nekohasekai.sagernet.bg

import android.content.ComponentName
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.sun.net.httpserver.HttpServer
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.aidl.SpeedDisplayData
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ManualServersGroup
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.RuleEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.declineRoomInvalidationService
import io.nekohasekai.sagernet.fmt.buildConfig
import io.nekohasekai.sagernet.fmt.internal.AutoBalancerBean
import io.nekohasekai.sagernet.fmt.internal.ChainBean
import io.nekohasekai.sagernet.fmt.socks.SOCKSBean
import io.nekohasekai.sagernet.ktx.parseProxies
import io.nekohasekai.sagernet.waitFor
import moe.matsuri.nb4a.proxy.config.ConfigBean
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetSocketAddress
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowVpnService
import standin.ShadowLibcore
import standin.ShadowVpnBuilder

@RunWith(RobolectricTestRunner::class)
class ServiceTest {

    private val app get() = SagerNet.application

    /**
     * The VPN starts with the selected profile and stops again; a bound client sees every state on the
     * way, and while connected the speed of what went through the core, both ways. A profile that the
     * core can't run stops it again with the plain reason, which the client words itself.
     */
    @Test
    fun vpnStartsWithTheSelectedProfileAndStops() {
        declineRoomInvalidationService()
        val profile = runBlocking {
            ProfileManager.createProfile(ManualServersGroup.ensureId(), SOCKSBean().apply {
                serverAddress = "proxy.example"
                serverPort = 1080
            })
        }
        DataStore.serviceMode = "vpn"
        DataStore.selectedProxy = profile.id

        // The system's part: the user has allowed the VPN; the system creates the service and hands its
        // binder to the clients that bind.
        ShadowVpnService.setPrepareResult(null)
        val controller = Robolectric.buildService(VpnService::class.java).create()
        val service = controller.get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, VpnService::class.java), service.onBind(Intent(BaseService.Action.SERVICE)),
        )
        val states = mutableListOf<BaseService.State>()
        val messages = mutableListOf<String?>()
        val speeds = mutableListOf<SpeedDisplayData>()
        val connection = SagerConnection(SagerConnection.CONNECTION_ID_MAIN_ACTIVITY_FOREGROUND)
        connection.connect(app, object : SagerConnection.Callback {
            override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
                states += state
                messages += msg
            }

            override fun onServiceConnected(service: ISagerNetService) {}

            override fun cbSpeedUpdate(stats: SpeedDisplayData) {
                speeds += stats
            }
        })
        waitFor { connection.service != null }

        SagerNet.startService()
        val started = shadowOf(app).nextStartedService
        assertEquals(VpnService::class.java.name, started.component!!.className)
        controller.withIntent(started).startCommand(0, 1)
        waitFor { BaseService.State.Connected in states }
        // The sidecar runs the profile.
        assertTrue(service.data.proxy!!.config.xraySidecarJson!!.contains("\"proxy.example\""))

        // A URL test through the running core: its bytes show as speed on the next tick.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(200, 2); it.responseBody.use { body -> body.write("ok".toByteArray()) } }
        server.start()
        DataStore.connectionTestURL = "http://127.0.0.1:${server.address.port}/"
        assertTrue(connection.service!!.urlTest() >= 0)
        waitFor { speeds.any { it.rxRateProxy == 2L && it.txRateProxy > 0L } }
        // The profile's stored traffic is current while connected: cleared (as the list's Clear traffic
        // statistics does), it counts on from zero.
        waitFor { SagerDatabase.proxyDao.getById(profile.id)!!.rx == 2L }
        runBlocking { ProfileManager.updateProfile(listOf(SagerDatabase.proxyDao.getById(profile.id)!!.apply { tx = 0; rx = 0 })) }
        assertTrue(connection.service!!.urlTest() >= 0)
        server.stop(0)
        waitFor { speeds.count { it.rxRateProxy == 2L } == 2 }

        SagerNet.stopService()
        waitFor { BaseService.State.Stopped in states }
        assertEquals(
            listOf(BaseService.State.Connecting, BaseService.State.Connected, BaseService.State.Stopping, BaseService.State.Stopped),
            states,
        )
        assertEquals(2L, SagerDatabase.proxyDao.getById(profile.id)!!.rx)

        DataStore.selectedProxy = runBlocking { ProfileManager.createProfile(ManualServersGroup.ensureId(), ChainBean()) }.id
        SagerNet.startService()
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        waitFor { states.size == 7 }
        assertEquals(app.getString(R.string.xray_only_json_outbound), messages.last())
        connection.disconnect(app)
    }

    /**
     * The connection settings: the tunnel leaves LAN out, is metered and announces the HTTP proxy; the service
     * holds a wake lock and keeps its notification out of the status bar; another network and the wake reset the core's connections.
     * The notification turned back on shows at the next start: the system never raises a channel's importance.
     */
    @Test
    fun connectionSettingsReachTheTunnelAndTheService() {
        declineRoomInvalidationService()
        DataStore.serviceMode = "vpn"
        DataStore.selectedProxy = runBlocking {
            ProfileManager.createProfile(ManualServersGroup.ensureId(), SOCKSBean().apply { serverAddress = "proxy.example" })
        }.id
        DataStore.bypassLan = true
        DataStore.bypassLanInCore = false
        DataStore.meteredNetwork = true
        DataStore.appendHttpProxy = true
        DataStore.acquireWakeLock = true
        DataStore.showVpnServiceNotification = false
        ShadowVpnService.setPrepareResult(null)
        val service = Robolectric.buildService(VpnService::class.java).create().startCommand(0, 1).get()
        waitFor { DataStore.serviceState == BaseService.State.Connected }
        val tunnel = ShadowVpnBuilder.established!!
        val lan = tunnel.getJSONArray("excludedRoutes")
        assertEquals(listOf("10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "169.254.0.0/16"), List(lan.length(), lan::getString))
        assertEquals(true to "127.0.0.1:2080", tunnel.getBoolean("metered") to tunnel.getString("httpProxy"))
        assertEquals(Notification.PRIORITY_MIN, shadowOf(service).lastForegroundNotification.priority)
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)

        // The device moves to Wi-Fi.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val resets = ShadowLibcore.connectionResets
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        waitFor { ShadowLibcore.connectionResets == resets + 1 }
        // The screen comes on: with the setting, so does a reset.
        DataStore.wakeResetConnections = true
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        waitFor { ShadowLibcore.connectionResets == resets + 2 }
        SagerNet.stopService()
        waitFor { DataStore.serviceState == BaseService.State.Stopped }
        assertFalse(wakeLock.isHeld)

        DataStore.showVpnServiceNotification = true
        service.onStartCommand(null, 0, 2)
        waitFor { DataStore.serviceState == BaseService.State.Connected }
        val channel = shadowOf(service).lastForegroundNotification.channelId
        assertEquals(NotificationManager.IMPORTANCE_LOW, app.getSystemService(NotificationManager::class.java).getNotificationChannel(channel).importance)
        SagerNet.stopService()
        waitFor { DataStore.serviceState == BaseService.State.Stopped }
    }

    /** With auto-connect the device's start connects; when that start fails, the group's auto balancer takes over. */
    @Test
    fun bootConnectsAndFallsBackToTheAutoBalancer() {
        declineRoomInvalidationService()
        DataStore.serviceMode = "proxy"
        val group = ManualServersGroup.ensureId()
        // A chain of no servers can't start.
        DataStore.selectedProxy = runBlocking { ProfileManager.createProfile(group, ChainBean()) }.id
        runBlocking { ProfileManager.createProfile(group, AutoBalancerBean()) }
        DataStore.persistAcrossReboot = true
        DataStore.bootAutoBalancerOnFail = true
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitFor { shadowOf(app).peekNextStartedService() != null }
        Robolectric.buildService(ProxyService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitFor { shadowOf(app).peekNextStartedService() != null }
        // A balancer of the group (earlier tests of this class may have left one there too).
        assertTrue(SagerDatabase.proxyDao.getById(DataStore.selectedProxy)!!.let { it.isAutoBalancer() && it.groupId == group })
    }

    /**
     * The tunnel and core settings shape the config the VPN runs, and an auto balancer leaves out the
     * servers excluded on its sheet, the fastest too. DNS routing takes every rule's domains and apps; a
     * link's insecure TLS reaches the sidecar only where insecure on request is allowed. A chain's first
     * server dials through the next, also where both JSON outbounds carry the same tag.
     */
    @Test
    fun settingsShapeTheVpnConfig() {
        declineRoomInvalidationService()
        DataStore.serviceMode = "vpn"
        val groupId = ManualServersGroup.ensureId()
        val (fast, slow, balancer) = runBlocking {
            ProfileManager.createRule(
                RuleEntity(enabled = true, packages = setOf("com.example.app"), domains = "both.example", outbound = -1L)
            )
            ProfileManager.createRule(RuleEntity(enabled = true, domains = "only.example", outbound = -1L))
            listOf("fast.example", "slow.example").map { SOCKSBean().apply { serverAddress = it; serverPort = 1080 } }
                .plus(AutoBalancerBean()).map { ProfileManager.createProfile(groupId, it) }
        }
        fast.ping = 10
        slow.ping = 90
        SagerDatabase.proxyDao.updateProxy(fast)
        SagerDatabase.proxyDao.updateProxy(slow)
        DataStore.tunImplementation = 1
        DataStore.trafficSniffing = 2
        DataStore.resolveDestination = true
        DataStore.bypassLan = true
        DataStore.bypassLanInCore = true
        DataStore.profileTrafficStatistics = true
        DataStore.showDirectSpeed = false
        DataStore.enableClashAPI = true
        DataStore.autoBalancerEnabled = true
        DataStore.setAutoBalancerExcludedProfiles(groupId, setOf(fast.id))

        val built = balancer.buildConfig()
        assertEquals(slow.id, built.mainEntId)
        val config = JSONObject(built.config)
        val tun = config.getJSONArray("inbounds").getJSONObject(0)
        assertEquals("system true prefer_ipv4", "${tun["stack"]} ${tun["sniff_override_destination"]} ${tun["domain_strategy"]}")
        assertEquals(
            """[{"package_name":["com.example.app"],"domain_suffix":["both.example"],"server":"dns-direct"},""" +
                """{"domain_suffix":["only.example"],"server":"dns-direct"},{"inbound":["tun-in"],"query_type":["A","AAAA"],"server":"dns-fake"}]""",
            config.getJSONObject("dns").getJSONArray("rules").toString(),
        )
        assertEquals("""{"ip_is_private":true,"outbound":"direct"}""", config.getJSONObject("route").getJSONArray("rules")[1].toString())
        assertEquals(
            """{"clash_api":{"external_controller":"127.0.0.1:9090","external_ui":"ui"},"v2ray_api":{"stats":{"enabled":true,"outbounds":["proxy"]}}}""",
            config.getJSONObject("experimental").toString(),
        )

        DataStore.enableDnsRouting = false
        DataStore.enableFakeDns = false
        DataStore.profileTrafficStatistics = false
        val plain = JSONObject(balancer.buildConfig().config)
        assertEquals(0, plain.getJSONObject("dns").getJSONArray("rules").length())
        assertFalse(plain.getJSONObject("experimental").has("v2ray_api"))

        val link = "vless://11111111-2222-3333-4444-555555555555@tls.example:443?security=tls&allowInsecure=1"
        val insecure = runBlocking { ProfileManager.createProfile(groupId, parseProxies(link).single()) }
        assertFalse(insecure.buildConfig().xraySidecarJson!!.contains("allowInsecure"))
        DataStore.allowInsecureOnRequest = true
        assertTrue(insecure.buildConfig().xraySidecarJson!!.contains("allowInsecure"))

        val members = listOf("a.example", "b.example").map { address ->
            runBlocking {
                ProfileManager.createProfile(groupId, ConfigBean().apply {
                    type = 1
                    this.config = """{"protocol":"socks","tag":"proxy","settings":{"servers":[{"address":"$address","port":1080}]}}"""
                })
            }
        }
        val chain = runBlocking { ProfileManager.createProfile(groupId, ChainBean().apply { proxies = members.map { it.id } }) }
        val outbounds = JSONObject(chain.buildConfig().xraySidecarJson!!).getJSONArray("outbounds")
        val byAddress = (0 until outbounds.length()).map { outbounds.getJSONObject(it) }.filter { it["protocol"] == "socks" }
            .associateBy { it.getJSONObject("settings").getJSONArray("servers").getJSONObject(0)["address"] }
        assertEquals(
            byAddress["b.example"]!!["tag"],
            byAddress["a.example"]!!.getJSONObject("streamSettings").getJSONObject("sockopt")["dialerProxy"],
        )
    }

    /**
     * In proxy mode the proxy service runs the core alone: it dials the profile itself. A server that a
     * rule routes to has no selector to be picked in: the core restarts on it, and what goes through counts for it;
     * with traffic statistics off nothing does.
     */
    @Test
    fun proxyModeRunsTheCoreAlone() {
        declineRoomInvalidationService()
        DataStore.serviceMode = "proxy"
        val (first, second) = listOf("proxy.example", "proxy2.example").map { address ->
            runBlocking {
                ProfileManager.createProfile(ManualServersGroup.ensureId(), SOCKSBean().apply {
                    serverAddress = address
                    serverPort = 1080
                })
            }
        }
        runBlocking { ProfileManager.createRule(RuleEntity(enabled = true, domains = "domain:example.org", outbound = second.id)) }
        DataStore.selectedProxy = first.id
        SagerNet.startService()
        val started = shadowOf(app).nextStartedService
        assertEquals(ProxyService::class.java.name, started.component!!.className)
        val controller = Robolectric.buildService(ProxyService::class.java, started).create().startCommand(0, 1)
        waitFor { DataStore.serviceState == BaseService.State.Connected }
        val proxy = JSONObject(controller.get().data.proxy!!.config.config).getJSONArray("outbounds").getJSONObject(0)
        assertEquals("socks" to "proxy.example", proxy.getString("type") to proxy.getString("server"))

        DataStore.selectedProxy = second.id
        SagerNet.reloadService()
        waitFor { shadowOf(app).peekNextStartedService() != null }
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        waitFor { DataStore.serviceState == BaseService.State.Connected && DataStore.currentProfile == second.id }
        val restarted = JSONObject(controller.get().data.proxy!!.config.config).getJSONArray("outbounds").getJSONObject(0)
        assertEquals("proxy2.example", restarted.getString("server"))
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(200, 2); it.responseBody.use { body -> body.write("ok".toByteArray()) } }
        server.start()
        DataStore.connectionTestURL = "http://127.0.0.1:${server.address.port}/"
        controller.get().data.binder.urlTest()
        waitFor { SagerDatabase.proxyDao.getById(second.id)!!.rx == 2L }
        SagerNet.stopService()
        waitFor { DataStore.serviceState == BaseService.State.Stopped }

        // With traffic statistics off the core counts nothing.
        DataStore.profileTrafficStatistics = false
        SagerNet.startService()
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        waitFor { DataStore.serviceState == BaseService.State.Connected }
        controller.get().data.binder.urlTest()
        server.stop(0)
        assertEquals(0L, controller.get().data.proxy!!.queryStats("downlink"))
        SagerNet.stopService()
        waitFor { DataStore.serviceState == BaseService.State.Stopped }
        DataStore.profileTrafficStatistics = true
    }
}
