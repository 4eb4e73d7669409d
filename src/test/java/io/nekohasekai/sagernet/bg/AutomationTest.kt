/*
 * Exercises the automation around the service: starting and stopping the VPN as apps come to the
 * front, switching profiles with the network type, and running hotspot commands through su. Each
 * test first writes the DataStore settings and state it needs, then triggers the controller, and
 * finally checks the effect through the shadowed application. It reads the effect from the
 * started-service queue, the sent broadcasts and the scheduled alarms, or, for su, from a log
 * file. DataStore values outlive a test, so most tests reset the flags they turned on at the end.
 */
package io.nekohasekai.sagernet.bg

import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Process
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ManualServersGroup
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.RuleEntity
import io.nekohasekai.sagernet.declineRoomInvalidationService
import io.nekohasekai.sagernet.fmt.trsl.TrslBean
import io.nekohasekai.sagernet.utils.SamsungHotspot5Ghz
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/**
 * Robolectric gives each test an application, and every test reaches it through
 * SagerNet.application.
 */
@RunWith(RobolectricTestRunner::class)
class AutomationTest {

    @Before
    fun setUp() {
        // This runs before every test, so no test binds Room's invalidation service of the
        // settings database.
        declineRoomInvalidationService()
    }

    /**
     * Polls what every 50 ms and returns its first non-null result, so a lambda can both find and
     * return the matching intent. Unlike the package-level waitFor, it only sleeps and never
     * advances the main looper's clock.
     */
    private fun <T> waitFor(what: () -> T?): T {
        val until = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < until) {
            what()?.let { return it }
            Thread.sleep(50)
        }
        // Reached once 5 s pass without a non-null result.
        throw AssertionError("timed out")
    }

    /** The VPN starts while a watched app is in front and stops when another app comes to the front. */
    @Test
    fun vpnFollowsTheWatchedApp() {
        val app = SagerNet.application
        // The usage-stats app op is allowed for this app's own uid and package before the
        // controller is restarted.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        DataStore.autoVpnByAppPackages = "com.example.watched"
        DataStore.autoVpnByAppEnabled = true
        // The loop of an earlier test's application would watch that application's usage stats.
        AutoVpnByAppController.restart(app)
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))

        usage.addEvent("com.example.watched", System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED)
        // nextStartedService removes the head of the queue on each call. A start of some other
        // service is therefore dropped, not looked at again, and polling continues until the
        // service class comes up.
        waitFor { shadowOf(app).nextStartedService?.takeIf { it.component!!.className == SagerNet.serviceClass.name } }
        assertTrue(DataStore.autoVpnByAppStartedSession)

        // No service is created here, so the Connected state is written directly before the other
        // app comes to the front.
        DataStore.serviceState = BaseService.State.Connected
        usage.addEvent("com.example.other", System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED)
        // The stop shows up only as a CLOSE broadcast.
        waitFor { shadowOf(app).broadcastIntents.firstOrNull { it.action == BaseService.Action.CLOSE } }
        assertFalse(DataStore.autoVpnByAppStartedSession)
        // Stops the controller and sets the state back to Idle so later tests don't start against
        // a running loop or a Connected state.
        AutoVpnByAppController.stop()
        DataStore.serviceState = BaseService.State.Idle
    }

    /** Hotspot rules an earlier run left behind are removed through su with the undo script it stored. */
    @Test
    fun orphanHotspotRulesAreUndoneThroughSu() {
        // Commands sent to su must appear in the log file named below; the assertions read only
        // that file.
        System.setProperty("sagernet.su", File("stubs/su/su").absolutePath)
        // The process id in the name keeps concurrent test JVMs from sharing a log. The file is
        // deleted first, so text from an earlier run can't satisfy the check.
        val log = File(System.getenv("TMPDIR") ?: "/tmp", "su-standin-${ProcessHandle.current().pid()}.log")
        log.delete()
        // The service is down and this process applied nothing.
        DataStore.serviceState = BaseService.State.Idle
        // These four values describe rules left applied by an earlier run: mode flags on, the
        // stored undo script, and the pending flag.
        DataStore.modemMode = true
        DataStore.modemRootHotspotForward = true
        DataStore.modemRootHotspotCleanupScript = "iptables -w -D FORWARD -j ts_hotspot_fwd\n"
        DataStore.modemRootHotspotRulesPendingCleanup = true

        // The call is synchronous, so the checks follow with no wait.
        ModemVpnHotspotForwarder.cleanupOrphanRules(SagerNet.application)

        assertTrue(log.readText().contains("iptables -w -D FORWARD -j ts_hotspot_fwd"))
        // After a successful cleanup the stored script is emptied and the pending flag is cleared,
        // so a second call has nothing left to undo.
        assertEquals("", DataStore.modemRootHotspotCleanupScript)
        assertFalse(DataStore.modemRootHotspotRulesPendingCleanup)
        log.delete()
    }

    /** On home Wi-Fi the home server is connected; on mobile data the service switches to the mobile server. */
    @Test
    fun profileFollowsTheNetworkType() = runBlocking {
        val app = SagerNet.application
        val groupId = ManualServersGroup.ensureId()
        val home = ProfileManager.createProfile(groupId, TrslBean().apply { name = "home" })
        val mobile = ProfileManager.createProfile(groupId, TrslBean().apply { name = "mobile" })
        DataStore.networkVpnHomeProfileId = home.id
        DataStore.networkVpnHomeWifiEnabled = true
        DataStore.networkVpnMobileProfileId = mobile.id
        // With automatic mobile fallback off, the configured mobile profile is the one expected on
        // cellular.
        DataStore.networkVpnMobileFallbackAuto = false
        DataStore.networkVpnAutoEnabled = true
        DataStore.serviceState = BaseService.State.Idle
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Only the network created below exists, and no old active NetworkInfo remains.
        cm.clearAllNetworks()
        cm.setActiveNetworkInfo(null)
        val network = ShadowNetwork.newInstance(7)
        SagerNet.underlyingNetwork = network
        // Each call replaces the network's capabilities with exactly one transport plus INTERNET
        // and VALIDATED.
        fun on(transport: Int) = cm.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(transport)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })

        on(NetworkCapabilities.TRANSPORT_WIFI)
        // refresh is called after each change to capabilities.
        NetworkVpnController.refresh(app)
        waitFor { shadowOf(app).nextStartedService?.takeIf { it.component!!.className == SagerNet.serviceClass.name } }
        assertEquals(home.id, DataStore.selectedProxy)

        // With the state Connected, the switch to the mobile profile shows as a RELOAD broadcast,
        // not as a new service start.
        DataStore.serviceState = BaseService.State.Connected
        on(NetworkCapabilities.TRANSPORT_CELLULAR)
        NetworkVpnController.refresh(app)
        waitFor { shadowOf(app).broadcastIntents.firstOrNull { it.action == BaseService.Action.RELOAD } }
        assertEquals(mobile.id, DataStore.selectedProxy)
        // Automatic switching, service state and underlying network are reset for later tests.
        DataStore.networkVpnAutoEnabled = false
        DataStore.serviceState = BaseService.State.Idle
        SagerNet.underlyingNetwork = null
    }

    /** A bypass app in front stops the VPN and arms the recovery alarm; leaving it starts the VPN again. */
    @Test
    fun vpnPausesWhileABypassAppIsInFront() = runBlocking {
        val app = SagerNet.application
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        // A rule with outbound -1L that lists com.example.bank is what makes that package a bypass
        // app here.
        ProfileManager.createRule(RuleEntity(enabled = true, outbound = -1L, packages = setOf("com.example.bank")))
        DataStore.autoDisableVpnOnRuBypassApp = true
        AutoVpnByAppController.restart(app)
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))

        usage.addEvent("com.example.bank", System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED)
        waitFor { shadowOf(app).broadcastIntents.firstOrNull { it.action == BaseService.Action.CLOSE } }
        assertTrue(DataStore.autoDisableVpnByRuAppStartedSession)
        // peekNextScheduledAlarm leaves the alarm scheduled. The !! fails the test when no alarm
        // is set.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        assertEquals(AutoVpnByAppController.ACTION_RU_BYPASS_RECOVERY, shadowOf(alarm.operation).savedIntent.action)

        // Any other package coming to the front ends the pause: the service is started and the
        // session flag cleared.
        usage.addEvent("com.example.other", System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED)
        waitFor { shadowOf(app).nextStartedService?.takeIf { it.component!!.className == SagerNet.serviceClass.name } }
        assertFalse(DataStore.autoDisableVpnByRuAppStartedSession)
        AutoVpnByAppController.stop()
        DataStore.autoDisableVpnOnRuBypassApp = false
    }

    /** On a Samsung phone with the 5 GHz option on, a hotspot coming up gets the 5 GHz band forced through su. */
    @Test
    fun samsungHotspotIsForcedTo5Ghz() {
        System.setProperty("sagernet.su", File("stubs/su/su").absolutePath)
        val log = File(System.getenv("TMPDIR") ?: "/tmp", "su-standin-${ProcessHandle.current().pid()}.log")
        log.delete()
        // The manufacturer and the 5 GHz setting are both set before the receiver is registered.
        ShadowBuild.setManufacturer("samsung")
        DataStore.modemSamsungHotspot5Ghz = true
        val app = SagerNet.application
        SamsungHotspot5Ghz.registerApStateReceiver(app)

        app.sendBroadcast(Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13))
        // Broadcast delivery runs on the main looper, so the receiver sees the hotspot state only
        // after it is idled.
        ShadowLooper.idleMainLooper()
        // Returns the log once it exists and holds the band command.
        waitFor { log.takeIf { it.exists() && it.readText().contains("cmd wifi force-softap-band enabled 5") } }
        // The receiver is unregistered and the setting turned off so later broadcasts in the
        // process don't run su.
        SamsungHotspot5Ghz.unregisterApStateReceiver()
        DataStore.modemSamsungHotspot5Ghz = false
        log.delete()
    }
}
