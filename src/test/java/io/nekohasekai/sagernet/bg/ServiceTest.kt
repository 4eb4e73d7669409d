package io.nekohasekai.sagernet.bg

import android.content.ComponentName
import android.content.Intent
import com.sun.net.httpserver.HttpServer
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.aidl.SpeedDisplayData
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ManualServersGroup
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.declineRoomInvalidationService
import io.nekohasekai.sagernet.fmt.socks.SOCKSBean
import io.nekohasekai.sagernet.waitFor
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetSocketAddress
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ServiceTest {

    private val app get() = SagerNet.application

    /**
     * The VPN starts with the selected profile and stops again; a bound client sees every state on the
     * way, and while connected the speed of what went through the core.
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
        val speeds = mutableListOf<SpeedDisplayData>()
        val connection = SagerConnection(SagerConnection.CONNECTION_ID_MAIN_ACTIVITY_FOREGROUND)
        connection.connect(app, object : SagerConnection.Callback {
            override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
                states += state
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
        server.stop(0)
        waitFor { speeds.any { it.rxRateProxy == 2L } }

        SagerNet.stopService()
        waitFor { BaseService.State.Stopped in states }
        assertEquals(
            listOf(BaseService.State.Connecting, BaseService.State.Connected, BaseService.State.Stopping, BaseService.State.Stopped),
            states,
        )
        // The session's bytes are added to the profile's traffic.
        assertEquals(2L, SagerDatabase.proxyDao.getById(profile.id)!!.rx)
        connection.disconnect(app)
    }

    /** In proxy mode the proxy service runs the core alone: it dials the profile itself. */
    @Test
    fun proxyModeRunsTheCoreAlone() {
        declineRoomInvalidationService()
        DataStore.serviceMode = "proxy"
        DataStore.selectedProxy = runBlocking {
            ProfileManager.createProfile(ManualServersGroup.ensureId(), SOCKSBean().apply {
                serverAddress = "proxy.example"
                serverPort = 1080
            })
        }.id
        SagerNet.startService()
        val started = shadowOf(app).nextStartedService
        assertEquals(ProxyService::class.java.name, started.component!!.className)
        val controller = Robolectric.buildService(ProxyService::class.java, started).create().startCommand(0, 1)
        waitFor { DataStore.serviceState == BaseService.State.Connected }
        val proxy = JSONObject(controller.get().data.proxy!!.config.config).getJSONArray("outbounds").getJSONObject(0)
        assertEquals("socks" to "proxy.example", proxy.getString("type") to proxy.getString("server"))
        SagerNet.stopService()
        waitFor { DataStore.serviceState == BaseService.State.Stopped }
    }
}
