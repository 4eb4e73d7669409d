package io.nekohasekai.sagernet.bg

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.IpPrefix
import android.net.ProxyInfo
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ui.VpnRequestActivity
import java.net.InetAddress
import android.net.VpnService as BaseVpnService

/** The VPN: the tunnel that the core's tun inbound reads, set up before the core starts. */
class VpnService : BaseVpnService(), BaseService.Interface {

    override val data = BaseService.Data(this)
    override val tag = "SagerNetVpnService"
    override fun createNotification(profileName: String) =
        ServiceNotification(this, profileName, "service-vpn", DataStore.showVpnServiceNotification)

    override var wakeLock: PowerManager.WakeLock? = null

    /** The tunnel while it is up; olcRTC asks for it to protect its sockets. */
    var conn: ParcelFileDescriptor? = null

    @SuppressLint("WakelockTimeout")
    override fun acquireWakeLock() {
        wakeLock = SagerNet.power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sagernet:vpn").apply { acquire() }
    }

    override fun onBind(intent: Intent): IBinder? =
        if (intent.action == SERVICE_INTERFACE) super<BaseVpnService>.onBind(intent) else super<BaseService.Interface>.onBind(intent)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        DataStore.vpnService = this
        // Without the user's consent no tunnel can be made: ask for it, and start again from there.
        if (prepare(this) != null) {
            startActivity(Intent(this, VpnRequestActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            stopSelf()
            return START_NOT_STICKY
        }
        return super<BaseService.Interface>.onStartCommand(intent, flags, startId)
    }

    override suspend fun startProcesses() {
        conn = Builder().apply {
            setSession(data.proxy!!.profile.displayName())
            setMtu(DataStore.mtu)
            addAddress(InetAddress.getByName(VPN_ADDRESS), 30)
            addRoute(InetAddress.getByName("0.0.0.0"), 0)
            // LAN addresses go around the tunnel, unless the core's rules send them direct.
            if (DataStore.bypassLan && !DataStore.bypassLanInCore && Build.VERSION.SDK_INT >= 33) for (lan in LAN_ROUTES) {
                excludeRoute(IpPrefix(InetAddress.getByName(lan.substringBefore('/')), lan.substringAfter('/').toInt()))
            }
            addDnsServer(InetAddress.getByName(VPN_DNS))
            // The app's own sockets (the core, the sidecar) go around the tunnel.
            if (DataStore.proxyApps) {
                val apps = DataStore.individual.lines().map { it.trim() }.filter { it.isNotBlank() && it != packageName }
                for (app in apps) try {
                    if (DataStore.bypass) addDisallowedApplication(app) else addAllowedApplication(app)
                } catch (e: PackageManager.NameNotFoundException) {
                    Logs.w(e)
                }
                if (DataStore.bypass) addDisallowedApplication(packageName)
            } else {
                addDisallowedApplication(packageName)
            }
            SagerNet.underlyingNetwork?.let { setUnderlyingNetworks(arrayOf(it)) }
            if (Build.VERSION.SDK_INT >= 29) {
                setMetered(DataStore.meteredNetwork)
                // Apps that read the system proxy reach the core's mixed inbound directly.
                if (DataStore.appendHttpProxy) setHttpProxy(ProxyInfo.buildDirectProxy("127.0.0.1", DataStore.mixedPort))
            }
        }.establish() ?: error("VPN permission revoked")
        super.startProcesses()
    }

    override fun killProcesses() {
        super.killProcesses()
        conn?.close()
        conn = null
    }

    override fun onRevoke() = stopRunner()

    override fun onDestroy() {
        if (DataStore.vpnService == this) DataStore.vpnService = null
        data.binder.close()
        super.onDestroy()
    }

    companion object {
        const val VPN_ADDRESS = "172.19.0.1"
        const val VPN_DNS = "172.19.0.2"
        private val LAN_ROUTES = listOf("10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "169.254.0.0/16")
    }
}
