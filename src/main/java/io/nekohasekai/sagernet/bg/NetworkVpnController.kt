/*
 * Watches connectivity and starts, stops or switches the VPN service according to the physical
 * transport in use and the network-VPN settings in DataStore. start registers a network callback,
 * and both its events and refresh go through scheduleApply, which debounces and then runs applyNow
 * under a mutex. applyNow classifies the transport with currentTransport; on cellular it resolves
 * a profile (the kept one, the chosen node or a responding auto-balancer), and on Wi‑Fi it runs
 * the home profile or stops a session it started. networkVpnSession marks a service started by
 * this controller, and lastAppliedTransport limits cellular re-resolution to entering cellular or
 * a forced refresh.
 */
package io.nekohasekai.sagernet.bg

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.getSystemService
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.proto.ProfilePing
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.sortedForConfigurationDisplay
import io.nekohasekai.sagernet.ktx.Logs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object NetworkVpnController {

    enum class Transport {
        NONE,
        CELLULAR,
        WIFI,
        /** Any other transport — policy does not change VPN. */
        OTHER,
    }

    /**
     * Events closer together than this collapse into one apply, because each scheduleApply cancels
     * a job that is still waiting in its delay.
     */
    private const val APPLY_DEBOUNCE_MS = 1_500L

    /**
     * SupervisorJob keeps one failed apply from cancelling the scope, so later events still get
     * scheduled.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Network callbacks are delivered on the main thread; they only schedule work onto scope.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val applyLock = Mutex()

    /**
     * Non-null once start has run; its presence makes later start calls return early.
     */
    private var callback: ConnectivityManager.NetworkCallback? = null
    /**
     * Only the newest job is kept. Cancelling it takes effect only during the debounce delay.
     */
    private var applyJob: Job? = null

    /**
     * Written and read from Default-dispatcher threads across successive applies. It holds only
     * NONE, CELLULAR or WIFI.
     */
    @Volatile
    private var lastAppliedTransport: Transport = Transport.NONE

    private fun Context.connectivityManager(): ConnectivityManager? =
        getSystemService<ConnectivityManager>()

    /**
     * Which physical transport to treat as "underlying for VPN policy".
     *
     * Wi‑Fi and Ethernet both count as Wi‑Fi.
     * Priority: validated Wi‑Fi → cellular → any Wi‑Fi → other.
     * VPN networks and networks without internet capability are skipped.
     */
    fun currentTransport(context: Context): Transport {
        // With no connectivity service the result is NONE, and applyNow then leaves the VPN alone.
        val cm = context.connectivityManager() ?: return Transport.NONE

        // Candidates: the underlying network, the active network, then all networks.
        val candidates = linkedSetOf<Network>()
        SagerNet.underlyingNetwork?.let(candidates::add)
        cm.activeNetwork?.let(candidates::add)
        // If listing all networks throws, the two candidates already added are still checked.
        runCatching { cm.allNetworks }.getOrNull()?.forEach(candidates::add)

        var hasValidatedWifi = false
        var hasWifi = false
        var hasCell = false
        var hasOther = false

        for (network in candidates) {
            // A network can disappear between listing and querying, which leaves no capabilities
            // to read.
            val caps = cm.getNetworkCapabilities(network) ?: continue
            // This skips VPN networks, including this app's own tunnel, so they are never
            // classified as a transport.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue

            val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                    if (validated) hasValidatedWifi = true else hasWifi = true
                }
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                    hasCell = true
                }
                else -> hasOther = true
            }
        }

        // Example: unvalidated Wi‑Fi plus cellular gives CELLULAR, validated Wi‑Fi plus cellular
        // gives WIFI, and a network that is neither Wi‑Fi, Ethernet nor cellular gives OTHER.
        return when {
            hasValidatedWifi -> Transport.WIFI
            hasCell -> Transport.CELLULAR
            hasWifi -> Transport.WIFI
            hasOther -> Transport.OTHER
            else -> Transport.NONE
        }
    }

    fun profileLabel(context: Context, profileId: Long): String {
        // A non-positive id is how auto mode is stored. An id with no row gets the missing label.
        if (profileId <= 0L) return context.getString(R.string.network_vpn_mobile_auto)
        return SagerDatabase.proxyDao.getById(profileId)?.displayName()
            ?: context.getString(R.string.network_vpn_profile_missing)
    }

    /**
     * Resolve which profile to use when cellular is the active transport.
     *
     * - Auto: first responding auto-balancer in list order, else the first auto-balancer.
     * - Specific: that node; if fallback-on-failure is enabled and the node does not respond,
     *   an auto-balancer, preferring the node's own group.
     */
    private suspend fun resolveMobileProfileId(fromTransportChange: Boolean): Long? {
        val data = DataStore

        // On a non-forced apply while this controller's session is running, the current selection
        // is kept if it still exists, so a refresh does not switch nodes.
        if (!fromTransportChange && data.networkVpnSession && data.serviceState.started) {
            val kept = data.selectedProxy
            if (kept > 0L && SagerDatabase.proxyDao.getById(kept) != null) {
                return kept
            }
        }

        val manual = data.networkVpnMobileProfileId

        // A non-positive manual id selects auto mode. The result is null when no group has an
        // auto-balancer.
        if (manual <= 0L) {
            // Auto mode — first responding auto-balancer, else the first one listed.
            return findWorkingAutoBalancer(null)
                ?: firstAutoBalancerId()
        }

        // If the chosen node was deleted, the auto-mode search is used instead.
        val profile = SagerDatabase.proxyDao.getById(manual)
            ?: return findWorkingAutoBalancer(null)
                ?: firstAutoBalancerId()

        if (!data.networkVpnMobileFallbackAuto) {
            // User picked a node explicitly and disabled auto-failover.
            return manual
        }

        // The node is already running, so it is kept without a probe.
        if (data.serviceState.started && data.selectedProxy == manual) {
            return manual
        }

        if (pingOk(profile)) {
            return manual
        }

        // Fallback order: a responding balancer (own group first, then others), then a responding
        // balancer outside the own group, then the own group's first balancer unprobed, then the
        // first balancer anywhere, and finally the node itself.
        return findWorkingAutoBalancer(profile.groupId)
            ?: findWorkingAutoBalancer(null, excludeGroupId = profile.groupId)
            ?: SagerDatabase.proxyDao.getByGroup(profile.groupId).firstOrNull { it.isAutoBalancer }?.id
            ?: firstAutoBalancerId()
            ?: manual
    }

    /**
     * Collect auto-balancers (the preferred group's first, then the other groups in display order)
     * and return the first one that responds.
     */
    private suspend fun findWorkingAutoBalancer(
        preferGroupId: Long?,
        excludeGroupId: Long? = null,
    ): Long? {
        val order = mutableListOf<ProxyEntity>()
        // The preferred group's balancers are probed first.
        if (preferGroupId != null && preferGroupId > 0L) {
            SagerDatabase.proxyDao.getByGroup(preferGroupId).let { preferred ->
                order.addAll(preferred.filter { it.isAutoBalancer })
            }
        }

        val groups = SagerDatabase.groupDao.allGroups()
        val ordered = sortedForConfigurationDisplay(groups)
        for (group in ordered) {
            if (excludeGroupId != null && group.id == excludeGroupId) continue
            // The preferred group was already added above, so its balancers are not probed twice.
            if (preferGroupId != null && group.id == preferGroupId) continue
            val entities = SagerDatabase.proxyDao.getByGroup(group.id)
            order.addAll(entities.filter { it.isAutoBalancer })
        }

        // Probes run one after another, and the first success wins. The result is null if there
        // are no candidates or none respond.
        for (candidate in order) {
            if (pingOk(candidate)) {
                return candidate.id
            }
        }
        return null
    }

    /**
     * Unlike findWorkingAutoBalancer, this picks the first balancer in display order without
     * probing it.
     */
    private fun firstAutoBalancerId(): Long? {
        val groups = sortedForConfigurationDisplay(SagerDatabase.groupDao.allGroups())
        for (group in groups) {
            val profile = SagerDatabase.proxyDao.getByGroup(group.id)
                .firstOrNull { it.isAutoBalancer } ?: continue
            return profile.id
        }
        return null
    }

    /**
     * A profile counts as responding if either call returns without throwing; the returned value
     * is not inspected.
     */
    private suspend fun pingOk(profile: ProxyEntity): Boolean = withContext(Dispatchers.IO) {
        runCatching { ProfilePing.tcpProbe(profile) }.isSuccess ||
            runCatching { ProfilePing.doTest(profile) }.isSuccess
    }

    private suspend fun applyMobile(fromTransportChange: Boolean) {
        // With no resolvable profile, the service and the session flag are left unchanged.
        val targetId = resolveMobileProfileId(fromTransportChange) ?: return
        ensureVpnWithProfile(targetId)
        DataStore.networkVpnSession = true
    }

    private suspend fun applyWifi() {
        val data = DataStore
        val homeId = data.networkVpnHomeProfileId
        val canStopOnWifi = data.networkVpnHomeWifiEnabled && homeId > 0L &&
            SagerDatabase.proxyDao.getById(homeId) != null

        // A configured, existing home profile keeps the VPN running on Wi‑Fi. Otherwise the
        // service is stopped only if this controller started it and it is running, so a manually
        // started service survives.
        if (canStopOnWifi) {
            ensureVpnWithProfile(homeId)
            DataStore.networkVpnSession = true
        } else if (data.networkVpnSession && data.serviceState.started) {
            data.networkVpnSession = false
            SagerNet.stopService()
        } else {
            data.networkVpnSession = false
        }
    }

    private suspend fun ensureVpnWithProfile(profileId: Long) {
        val data = DataStore
        // Switching profiles writes both selectedProxy and currentProfile, then reloads a running
        // service or starts a stopped one. If the profile is unchanged, the service is only
        // started when it is stopped.
        if (data.selectedProxy != profileId) {
            data.selectedProxy = profileId
            data.currentProfile = profileId
            if (data.serviceState.started) {
                SagerNet.reloadService()
            } else {
                SagerNet.startService()
            }
        } else if (!data.serviceState.started) {
            SagerNet.startService()
        }
    }

    private suspend fun applyNow(context: Context, mobileTransportJustActivated: Boolean) {
        val data = DataStore
        // When the feature is disabled, only a controller-started session is stopped. Resetting to
        // NONE makes the next enabled apply on cellular count as a transport change.
        if (!data.networkVpnAutoEnabled) {
            if (data.networkVpnSession && data.serviceState.started) {
                data.networkVpnSession = false
                SagerNet.stopService()
            } else {
                data.networkVpnSession = false
            }
            lastAppliedTransport = Transport.NONE
            return
        }

        val transport = currentTransport(context)
        when (transport) {
            Transport.CELLULAR -> {
                // Re-resolve the profile when entering cellular or when forced.
                val mobileChanged = lastAppliedTransport != Transport.CELLULAR
                // Example: a capabilities change on the same cellular network, with the session
                // running and a profile selected, returns here without probing anything.
                if (!mobileTransportJustActivated &&
                    !mobileChanged &&
                    data.networkVpnSession &&
                    data.serviceState.started &&
                    data.selectedProxy > 0L
                ) {
                    return
                }
                // Passing true bypasses the keep-current shortcut in resolveMobileProfileId.
                applyMobile(mobileChanged || mobileTransportJustActivated)
            }
            Transport.WIFI -> applyWifi()
            // Do not touch VPN on other transports.
            else -> return
        }

        // This is recorded only after the apply finishes; if applyMobile throws, the old value
        // stays and the next event re-resolves.
        lastAppliedTransport = when (transport) {
            Transport.CELLULAR -> Transport.CELLULAR
            Transport.WIFI -> Transport.WIFI
            else -> lastAppliedTransport
        }
    }

    private fun scheduleApply(context: Context, skipDebounce: Boolean = false) {
        applyJob?.cancel()
        applyJob = scope.launch {
            // skipDebounce runs the apply immediately and is also passed as applyNow's force flag.
            if (!skipDebounce) delay(APPLY_DEBOUNCE_MS)
            // The lock serializes applies, so two jobs never start, stop or reload the service at
            // the same time. Once past the debounce, an apply runs to completion.
            withContext(NonCancellable) {
                applyLock.withLock {
                    try {
                        // Failures are logged and swallowed so the lock is released and later
                        // applies still run.
                        applyNow(context, skipDebounce)
                    } catch (t: Throwable) {
                        Logs.w(t)
                    }
                }
            }
        }
    }

    fun refresh(context: Context) {
        // Uses the application context so the long-lived job holds no activity, and forces
        // cellular re-resolution.
        scheduleApply(context.applicationContext, skipDebounce = true)
    }

    fun start(context: Context) {
        if (callback != null) return
        val app = context.applicationContext
        val cm = app.connectivityManager() ?: return
        // Each event only schedules an apply, and the state is re-read through currentTransport.
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                scheduleApply(app)
            }

            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                scheduleApply(app)
            }

            override fun onLost(network: Network) {
                scheduleApply(app)
            }
        }
        callback = cb

        // All networks with internet capability.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        runCatching {
            // API 31 and later provide the best-matching callback registration; older versions use
            // the plain network callback.
            if (Build.VERSION.SDK_INT >= 31) {
                cm.registerBestMatchingNetworkCallback(request, cb, mainHandler)
            } else {
                cm.registerNetworkCallback(request, cb, mainHandler)
            }
        }.onFailure { t ->
            Logs.w(t)
            // Minimal fallback: default network callback (best-effort).
            runCatching { cm.registerDefaultNetworkCallback(cb) }
        }

        // The initial apply is debounced like an event, so the policy takes effect about 1.5 s
        // after start.
        scheduleApply(app)
    }
}
