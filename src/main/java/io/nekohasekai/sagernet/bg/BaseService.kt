/*
 * Runs the lifecycle that the VPN and proxy-only services share. onStartCommand builds a
 * BoxInstance for the selected profile, registers the close, reload and screen-on receiver and the
 * default-network callback, then starts the core in a coroutine kept in connectingJob. Data holds
 * each service's state, and every state change goes through changeState, which stores it in
 * DataStore, refreshes the widget and tells bound clients through Binder. stopRunner is the one
 * teardown path: it cancels a pending start, stores traffic, closes the core, undoes the
 * registrations and the notification, then restarts or stops the service. While Connected with
 * traffic statistics on, Binder runs a stats loop once a second.
 */
package io.nekohasekai.sagernet.bg

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.IBinder
import android.os.PowerManager
import android.os.RemoteCallbackList
import androidx.core.content.ContextCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.aidl.ISagerNetServiceCallback
import io.nekohasekai.sagernet.aidl.SpeedDisplayData
import io.nekohasekai.sagernet.aidl.TrafficData
import io.nekohasekai.sagernet.bg.proto.BoxInstance
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher
import io.nekohasekai.sagernet.plugin.PluginManager
import io.nekohasekai.sagernet.widget.VpnHomeWidget
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import libcore.Libcore

/** What the VPN and the proxy-only service share: their state, the binder their clients talk to, start and stop. */
object BaseService {

    /** The order is the wire form: clients read the ordinal from ISagerNetService.getState(). */
    enum class State(
        val canStop: Boolean = false,
        val started: Boolean = false,
        val connected: Boolean = false,
    ) {
        /** No service bound (clients only). */
        Idle,
        /**
         * Connecting and Connected are the only states that are started and can be stopped; reload
         * uses canStop to choose a restart over a fresh start.
         */
        Connecting(true, true, false),
        Connected(true, true, true),
        Stopping,
        Stopped,
    }

    /**
     * The state of one service instance, shared with its Binder, which reads it until close clears
     * the reference.
     */
    class Data(internal val service: Interface) {
        // A service that is bound but was never started reports Stopped.
        @Volatile
        var state = State.Stopped
        /**
         * The core of the current run. onStartCommand sets it and killProcesses clears it before
         * closing it, so readers that find null act as if nothing runs.
         */
        var proxy: BoxInstance? = null
        var notification: ServiceNotification? = null
        /**
         * The start coroutine. stopRunner cancels it and joins it, so teardown does not overlap a
         * start that is halfway through init.
         */
        var connectingJob: Job? = null
        /**
         * Wall-clock milliseconds when the core came up; stopRunner resets it to 0.
         */
        var connectedSince = 0L
        /**
         * Makes the receiver and the network callback register once per run, and unregister only
         * when they were registered; unregistering a receiver that is not registered throws.
         */
        var receiverRegistered = false

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The filter holds only CLOSE, RELOAD and SCREEN_ON, so the else branch handles
                // CLOSE.
                when (intent.action) {
                    Action.RELOAD -> service.reload()
                    // The device wakes: connections that slept through their peers' timeouts are stale.
                    Intent.ACTION_SCREEN_ON -> if (DataStore.wakeResetConnections) Libcore.resetAllConnections(true)
                    else -> service.stopRunner()
                }
            }
        }

        /** The default network and whether it is mobile data: on another one the core's connections are stale. */
        var network: Pair<Network, Boolean>? = null
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // Example: Wi-Fi network A, then cellular network B, gives a different pair, so
                // connections are reset if that setting is on. A capability change on A with the
                // same cellular flag gives an equal pair, so nothing is reset. The first report
                // after start only records the network, because the stored value is null.
                val now = network to caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                if (this@Data.network.let { it != null && it != now } && DataStore.networkChangeResetConnections) {
                    Libcore.resetAllConnections(true)
                }
                this@Data.network = now
            }
        }

        val binder = Binder(this)

        /**
         * Skips a repeat of the same state unless it carries a message, so an error message still
         * reaches clients on a service that is already Stopped. The field, DataStore, the widget
         * and the clients are updated in that order, on the calling thread.
         */
        fun changeState(s: State, msg: String? = null) {
            if (state == s && msg == null) return
            state = s
            DataStore.serviceState = s
            VpnHomeWidget.update(app)
            binder.stateChanged(s, msg)
        }
    }

    /**
     * Runs on the main thread's immediate dispatcher with a Job of its own, so cancelling that Job
     * in close ends any stats loop. data is nullable because close detaches it.
     */
    class Binder(private var data: Data?) : ISagerNetService.Stub(), CoroutineScope {
        override val coroutineContext = Dispatchers.Main.immediate + Job()

        // The cookie of each callback is the connection id its client gave.
        private val callbacks = RemoteCallbackList<ISagerNetServiceCallback>()
        private var looper: Job? = null

        /**
         * Without data, after close, this reports Idle; clients turn the ordinal back into a State
         * with State.values().
         */
        override fun getState() = (data?.state ?: State.Idle).ordinal
        override fun getProfileName() = data?.proxy?.profile?.displayName() ?: "Idle"
        override fun getConnectedSince() = data?.connectedSince ?: 0L

        /** A URL test of DataStore.connectionTestURL through the running core. */
        override fun urlTest(): Int {
            // Throws IllegalStateException unless a core exists and the state is Connected.
            val proxy = data?.proxy?.takeIf { data?.state == State.Connected } ?: error("not started")
            return proxy.urlTest(DataStore.connectionTestURL, 5000)
        }

        override fun registerCallback(cb: ISagerNetServiceCallback, id: Int) {
            // Unregistering first makes a repeat call replace the earlier entry, so the client's
            // new id becomes its cookie.
            callbacks.unregister(cb)
            callbacks.register(cb, id)
        }

        override fun unregisterCallback(cb: ISagerNetServiceCallback) {
            callbacks.unregister(cb)
        }

        /**
         * beginBroadcast allows only one broadcast at a time, hence the lock. With foregroundOnly
         * set, callbacks whose cookie is not the foreground main-screen id are skipped. A callback
         * that throws is logged, and the rest still run.
         */
        private fun broadcast(foregroundOnly: Boolean = false, work: (ISagerNetServiceCallback) -> Unit) =
            synchronized(callbacks) {
                repeat(callbacks.beginBroadcast()) {
                    if (foregroundOnly && callbacks.getBroadcastCookie(it) != SagerConnection.CONNECTION_ID_MAIN_ACTIVITY_FOREGROUND) {
                        return@repeat
                    }
                    try {
                        work(callbacks.getBroadcastItem(it))
                    } catch (e: Exception) {
                        Logs.w(e)
                    }
                }
                // finishBroadcast must follow every beginBroadcast, or the next broadcast fails.
                callbacks.finishBroadcast()
            }

        fun stateChanged(s: State, msg: String?) {
            // Read once, so every client gets the same name.
            val profileName = profileName
            broadcast { it.stateChanged(s.ordinal, profileName, msg) }
            // Any state change ends the previous stats loop. A new loop starts only on Connected,
            // and only with traffic statistics on.
            looper?.cancel()
            if (s == State.Connected && DataStore.profileTrafficStatistics) looper = launch { statsLoop() }
        }

        fun autoBalancerResolved(id: Long) = broadcast { it.cbAutoBalancerResolved(id) }

        fun selectorUpdate(id: Long) = broadcast { it.cbSelectorUpdate(id) }

        fun missingPlugin(profileName: String, pluginName: String) = broadcast { it.missingPlugin(profileName, pluginName) }

        /** Each second while connected: the speed of the last second and the profile's traffic, to the foreground client. */
        private suspend fun statsLoop() {
            // Both start at zero, so the first tick's rate is the whole count since the core
            // started.
            var lastTx = 0L
            var lastRx = 0L
            while (isActive) {
                delay(1000L)
                // The loop ends once the core is gone.
                val proxy = data?.proxy ?: return
                val tx = proxy.queryStats("uplink")
                val rx = proxy.queryStats("downlink")
                // The rate is the difference between consecutive totals one second apart. For
                // example, 10,000 and then 12,500 uplink bytes give 2,500 per second.
                val speed = SpeedDisplayData(tx - lastTx, rx - lastRx, tx, rx)
                // The stored traffic stays current, so that a clear of it while connected holds.
                val profile = data?.service?.persistStats()
                lastTx = tx
                lastRx = rx
                broadcast(true) {
                    it.cbSpeedUpdate(speed)
                    if (profile != null) it.cbTrafficUpdate(TrafficData(profile.id, profile.tx, profile.rx))
                }
            }
        }

        /**
         * Kills the registered callbacks, cancels the scope and detaches data; from then on
         * getState reports Idle.
         */
        fun close() {
            callbacks.kill()
            coroutineContext[Job]!!.cancel()
            data = null
        }
    }

    /**
     * The Service classes implement this themselves, which is why the default methods cast this to
     * Context or Service.
     */
    interface Interface {
        val data: Data
        val tag: String
        fun createNotification(profileName: String): ServiceNotification
        var wakeLock: PowerManager.WakeLock?
        fun acquireWakeLock()

        /**
         * Only a bind with the SERVICE action gets the binder; any other bind gets null.
         */
        fun onBind(intent: Intent): IBinder? = if (intent.action == Action.SERVICE) data.binder else null

        /** Only a profile switch within the running config is done in place; anything else restarts the core. */
        fun canReloadSelector(): Boolean {
            // Example: connected on profile 5, with a config that maps 5 and 7 to tags. Selecting
            // 7 switches in place. Selecting 9, which is not in profileTagMap, needs a restart,
            // and so does selecting 5 again.
            val proxy = data.proxy ?: return false
            return data.state == State.Connected && DataStore.selectedProxy != proxy.profile.id &&
                proxy.config.profileTagMap.containsKey(DataStore.selectedProxy)
        }

        fun reload() {
            if (canReloadSelector()) {
                val proxy = data.proxy!!
                // If the core refuses the outbound switch, this falls through to a full restart.
                if (proxy.selectOutbound(proxy.config.profileTagMap.getValue(DataStore.selectedProxy))) {
                    DataStore.currentProfile = DataStore.selectedProxy
                    data.binder.selectorUpdate(DataStore.selectedProxy)
                    return
                }
            }
            // Connecting or Connected stops and then starts again through restart; any other state
            // just starts.
            if (data.state.canStop) stopRunner(true) else startRunner()
        }

        /**
         * A hook that runs before the core is built; it does nothing here.
         */
        suspend fun preInit() {}

        /** Launches the external endpoints, the Xray sidecar and the core of the config that init built. */
        suspend fun startProcesses() {
            // Runs after proxy.init, so data.proxy is set.
            data.proxy!!.launch()
        }

        suspend fun lateInit() {
            val proxy = data.proxy!!
            // An auto balancer runs one of its group's profiles: clients show which.
            if (proxy.config.mainEntId != proxy.profile.id) data.binder.autoBalancerResolved(proxy.config.mainEntId)
        }

        /**
         * Starts this service class in the foreground. onStartCommand then starts the core only if
         * the state is Stopped.
         */
        fun startRunner() {
            this as Context
            ContextCompat.startForegroundService(this, Intent(this, javaClass))
        }

        /** Adds the bytes of this session not stored yet to the profile's stored traffic (with traffic statistics on); the profile as stored. */
        fun persistStats(): ProxyEntity? {
            // Returns null, and stores nothing, when statistics are off, no core runs, or the
            // profile was deleted.
            val proxy = data.proxy?.takeIf { DataStore.profileTrafficStatistics } ?: return null
            val profile = SagerDatabase.proxyDao.getById(proxy.profile.id) ?: return null
            val tx = proxy.queryStats("uplink")
            val rx = proxy.queryStats("downlink")
            // storedTx and storedRx hold the session counts already added, so each call adds only
            // what is new. Example: stored 1,000 and now 1,800 adds 800 to profile.tx, and 1,800
            // becomes the stored count.
            profile.tx += tx - proxy.storedTx
            profile.rx += rx - proxy.storedRx
            proxy.storedTx = tx
            proxy.storedRx = rx
            // A failed database write is only logged, and the profile is still returned.
            runCatching { SagerDatabase.proxyDao.updateProxy(profile) }.onFailure(Logs::w)
            return profile
        }

        /**
         * Traffic is stored while the core still exists. data.proxy is cleared before close, so
         * the stats loop and binder calls find no core.
         */
        fun killProcesses() {
            val proxy = data.proxy ?: return
            persistStats()
            data.proxy = null
            runCatching { proxy.close() }.onFailure(Logs::w)
        }

        fun stopRunner(restart: Boolean = false, msg: String? = null) {
            // A second stop during one in progress is ignored.
            if (data.state == State.Stopping) return
            data.changeState(State.Stopping)
            runOnMainDispatcher {
                // Waits for a pending start to end, so it does not change the state or the proxy
                // after teardown has begun.
                data.connectingJob?.cancelAndJoin()
                val service = this@Interface as Service
                // Closing the core runs off the main thread.
                withContext(Dispatchers.IO) { killProcesses() }
                if (data.receiverRegistered) {
                    service.unregisterReceiver(data.receiver)
                    SagerNet.connectivity.unregisterNetworkCallback(data.networkCallback)
                    data.network = null
                    data.receiverRegistered = false
                }
                data.notification?.destroy()
                data.notification = null
                // Releases the wake lock only while it is held.
                wakeLock?.apply { if (isHeld) release() }
                wakeLock = null
                data.connectedSince = 0L
                // The message, such as a start error, reaches clients together with the Stopped
                // state.
                data.changeState(State.Stopped, msg)
                CabinetNotifyWorker.onVpnDisconnected()
                // A restart goes back through startRunner into onStartCommand, which now sees
                // Stopped.
                if (restart) startRunner() else service.stopSelf()
            }
        }

        fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
            val data = data
            // A start while running or stopping is ignored. START_NOT_STICKY keeps the system from
            // restarting a killed service on its own.
            if (data.state != State.Stopped) return Service.START_NOT_STICKY
            this as Service
            val profile = SagerDatabase.proxyDao.getById(DataStore.selectedProxy)
            // The notification comes before the profile check, because a service started with
            // startForegroundService must call startForeground soon, even if it then stops at
            // once.
            data.notification = createNotification(profile?.displayName().orEmpty())
            if (DataStore.acquireWakeLock) acquireWakeLock()
            if (profile == null) {
                // The selected profile does not exist, so the service stops with a message instead
                // of starting.
                stopRunner(false, getString(R.string.profile_empty))
                return Service.START_NOT_STICKY
            }
            val proxy = BoxInstance(profile)
            data.proxy = proxy
            // Registration happens once per run; stopRunner undoes it and resets the flag.
            if (!data.receiverRegistered) {
                ContextCompat.registerReceiver(this, data.receiver, IntentFilter().apply {
                    addAction(Action.CLOSE)
                    addAction(Action.RELOAD)
                    addAction(Intent.ACTION_SCREEN_ON)
                }, ContextCompat.RECEIVER_NOT_EXPORTED)
                // The callback then reports every change of the default network; the stored
                // network lets it detect a switch.
                SagerNet.connectivity.registerDefaultNetworkCallback(data.networkCallback)
                // The network the service starts on, before any change is heard.
                SagerNet.connectivity.activeNetwork?.let { network ->
                    SagerNet.connectivity.getNetworkCapabilities(network)?.let { data.networkCallback.onCapabilitiesChanged(network, it) }
                }
                data.receiverRegistered = true
            }
            // The state becomes Connecting before the job starts, so a stop during init finds
            // canStop true and cancels connectingJob.
            data.changeState(State.Connecting)
            data.connectingJob = runOnDefaultDispatcher {
                try {
                    preInit()
                    // A failure reported by the process pool stops the service with its message.
                    proxy.processes = GuardedProcessPool { stopRunner(false, it.readableMessage) }
                    proxy.init()
                    // currentProfile is set only after init succeeds.
                    DataStore.currentProfile = profile.id
                    startProcesses()
                    // connectedSince is set before Connected, so clients that read it on the state
                    // change get the time.
                    data.connectedSince = System.currentTimeMillis()
                    data.changeState(State.Connected)
                    CabinetNotifyWorker.onVpnConnected()
                    lateInit()
                } catch (_: CancellationException) {
                } catch (e: PluginManager.PluginNotFoundException) {
                    // Clients offer the plugin's download.
                    Logs.w(e)
                    // Clients hear missingPlugin before the Stopped state.
                    data.binder.missingPlugin(profile.displayName(), e.plugin)
                    stopRunner()
                } catch (e: Throwable) {
                    Logs.w(e)
                    stopRunner(false, e.readableMessage)
                } finally {
                    // Cleared however the start ends.
                    data.connectingJob = null
                }
            }
            return Service.START_NOT_STICKY
        }
    }

    object Action {
        /** The intent action clients bind with (SagerConnection). */
        const val SERVICE = "io.nekohasekai.sagernet.SERVICE"

        /** Broadcasts, to this package only, that stop or reload the running service (SagerNet.stopService/reloadService). */
        const val CLOSE = "io.nekohasekai.sagernet.CLOSE"
        const val RELOAD = "io.nekohasekai.sagernet.RELOAD"
    }
}
