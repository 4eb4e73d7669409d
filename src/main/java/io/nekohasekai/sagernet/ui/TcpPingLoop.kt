/*
 * Drains a shared queue of profiles, pinging each one by ICMP or TCP and recording either its
 * latency or a status code with an error message. Several workers can share one
 * ConcurrentLinkedQueue, since poll removes each profile for one caller only. Each result is
 * saved, then posted on the main thread.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.proto.ProfilePing
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.readableMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentLinkedQueue

suspend fun CoroutineScope.runTcpPingWorker(
    profiles: ConcurrentLinkedQueue<ProxyEntity>,
    icmpPing: Boolean,
    activity: MainActivity,
) {
    while (isActive) {
        // Poll returns null on an empty queue instead of blocking, which ends the worker.
        val proxyEntity = profiles.poll() ?: break

        // Status is reset to 0 before the test. It ends as 1 on success, 2 on a recognized
        // failure, or 3 on any other failure.
        proxyEntity.status = 0

        try {
            val latency = if (icmpPing) {
                ProfilePing.doIcmpTest(proxyEntity)
            } else {
                ProfilePing.doTcpTest(proxyEntity)
            }
            // Once the scope is cancelled, the worker exits without recording or saving a result
            // for this profile.
            if (!isActive) break
            proxyEntity.status = 1
            proxyEntity.ping = latency
            proxyEntity.error = null
        } catch (e: Exception) {
            if (!isActive) break
            var status = e.readableMessage
            proxyEntity.status = 2
            // Known network failures get a localized message; anything else is a generic error
            when {
                status.contains("domain", true) -> {
                    status = activity.getString(R.string.connection_test_domain_not_found)
                }
                status.contains("timeout", true) -> {
                    status = activity.getString(R.string.connection_test_timeout)
                }
                status.contains("refused", true) -> {
                    status = activity.getString(R.string.connection_test_refused)
                }
                status.contains("unreach", true) -> {
                    status = activity.getString(R.string.connection_test_unreachable)
                }
                else -> {
                    // An unmatched failure keeps its raw message as the error.
                    proxyEntity.status = 3
                }
            }
            proxyEntity.error = status
        }
        // The result is saved first, then the update is posted from Dispatchers.Main.
        ProfileManager.updateProfile(proxyEntity)
        withContext(Dispatchers.Main) {
            ProfileManager.postUpdate(proxyEntity)
        }
    }
}
