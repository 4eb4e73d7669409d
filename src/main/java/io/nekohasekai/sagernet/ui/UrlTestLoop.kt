/*
 * Drains a shared queue of profiles and runs a URL test on each one. On success it stores the
 * latency with status 1. On failure it stores the message with status 2 for a missing plugin, or 3
 * otherwise. Each result is saved, then posted on the main thread.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.bg.proto.ProfilePing
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.plugin.PluginManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentLinkedQueue

suspend fun CoroutineScope.runUrlTestWorker(profiles: ConcurrentLinkedQueue<ProxyEntity>) {
    while (isActive) {
        // The loop ends on cancellation, or when poll finds the queue empty.
        val proxyEntity = profiles.poll() ?: break

        proxyEntity.status = 0

        try {
            val latency = ProfilePing.doTest(proxyEntity)
            proxyEntity.status = 1
            proxyEntity.ping = latency
        } catch (e: PluginManager.PluginNotFoundException) {
            proxyEntity.status = 2
            proxyEntity.error = e.readableMessage
        } catch (e: Exception) {
            proxyEntity.status = 3
            proxyEntity.error = e.readableMessage
        }

        ProfileManager.updateProfile(proxyEntity)
        withContext(Dispatchers.Main) {
            ProfileManager.postUpdate(proxyEntity)
        }
    }
}
