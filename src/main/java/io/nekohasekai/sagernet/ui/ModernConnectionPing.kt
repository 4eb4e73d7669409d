/*
 * Runs latency tests on proxy profiles, either every profile of a group or a single profile, and
 * writes each result's status, ping and error back through ProfileManager before notifying the UI
 * on the main dispatcher. Two concurrent id sets record which profiles still have a test in
 * flight, and isProfilePingActive checks both. Group tests are gated by the shared
 * DataStore.runningTest flag, while single tests are deduplicated per profile id.
 */
package io.nekohasekai.sagernet.ui

import android.widget.Toast
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.proto.ProfilePing
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.plugin.PluginManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object ModernConnectionPing {

    /**
     * Holds a profile id from entry to pingProfile until its result is saved, or until the finally
     * block removes it.
     */
    private val activeSingleProfilePingIds = ConcurrentHashMap.newKeySet<Long>()
    /**
     * Holds the ids of group profiles that have been reset to status 0 but have not yet been
     * tested.
     */
    private val pendingGroupPingIds = ConcurrentHashMap.newKeySet<Long>()

    fun isProfilePingActive(profileId: Long): Boolean {
        return profileId in activeSingleProfilePingIds || profileId in pendingGroupPingIds
    }

    fun pingGroup(groupId: Long, onSkip: () -> Unit = {}) {
        // A second group test while the flag is set only calls onSkip.
        if (DataStore.runningTest) {
            onSkip()
            return
        }

        // An unknown group returns before the flag is set, so there is nothing to undo.
        val group = SagerDatabase.groupDao.getById(groupId) ?: return
        DataStore.runningTest = true
        runOnDefaultDispatcher {
            try {
                val allProfiles = SagerDatabase.proxyDao.getByGroup(group.id)
                allProfiles.forEach {
                    // Auto-balancer profiles are neither reset nor tested, and the filter below
                    // skips them again.
                    if (it.isAutoBalancer) return@forEach
                    it.status = 0
                    ProfileManager.updateProfile(it)
                    pendingGroupPingIds.add(it.id)
                }

                // The reload runs after every status is reset, so the list shows all profiles as
                // pending before any result arrives.
                onMainDispatcher {
                    GroupManager.postReload(group.id)
                }

                val proxies = allProfiles
                    .filterNot { it.isAutoBalancer }
                    .let { ConcurrentLinkedQueue(it) }

                val jobs = mutableListOf<Job>()
                // Only one worker drains the queue, so profiles are tested one at a time in the
                // order stored. Because poll is thread-safe, further workers could share the same
                // queue.
                jobs.add(launch(Dispatchers.IO) {
                    while (isActive) {
                        // An empty queue makes poll return null, which ends the loop.
                        val proxy = proxies.poll() ?: break
                        proxy.status = 0
                        // status: 1 = success, 2 = missing plugin, 3 = other failure
                        try {
                            val value = ProfilePing.doTest(proxy)
                            proxy.status = 1
                            proxy.ping = value
                            proxy.error = null
                        } catch (e: PluginManager.PluginNotFoundException) {
                            proxy.status = 2
                            proxy.error = e.readableMessage
                        } catch (e: Exception) {
                            proxy.status = 3
                            proxy.error = e.readableMessage
                        }
                        ProfileManager.updateProfile(proxy)
                        // The id is removed only after the database write, so isProfilePingActive
                        // stays true until the saved result exists.
                        pendingGroupPingIds.remove(proxy.id)
                        withContext(Dispatchers.Main.immediate) {
                            ProfileManager.postUpdate(proxy)
                        }
                    }
                })
                // Waiting here keeps the finally block from clearing the flag while the worker is
                // still testing.
                jobs.joinAll()
            } finally {
                DataStore.runningTest = false
                // Re-reading the group clears any ids left pending when the worker stopped early
                // through cancellation or an exception.
                val remainingProfiles = SagerDatabase.proxyDao.getByGroup(group.id)
                remainingProfiles.forEach { pendingGroupPingIds.remove(it.id) }
                onMainDispatcher {
                    GroupManager.postReload(group.id)
                }
            }
        }
    }

    fun pingProfile(
        profileId: Long,
        onSkip: () -> Unit = {},
        onComplete: ((Int?, String?) -> Unit)? = null,
    ) {
        // add returns false when the id is already present, which turns a duplicate request into
        // onSkip.
        if (!activeSingleProfilePingIds.add(profileId)) {
            onSkip()
            return
        }
        runOnDefaultDispatcher {
            var completed = false
            try {
                val ent = SagerDatabase.proxyDao.getById(profileId)
                if (ent == null) {
                    onMainDispatcher {
                        onComplete?.invoke(
                            null,
                            SagerNet.application.getString(R.string.modern_ping_profile_missing),
                        )
                    }
                    // An early return leaves completed false, so the finally block removes the id.
                    return@runOnDefaultDispatcher
                }

                ent.status = 0
                ProfileManager.updateProfile(ent)
                onMainDispatcher {
                    ProfileManager.postUpdate(ent, true)
                }

                // status: 1 = success, 2 = missing plugin, 3 = other failure
                try {
                    val ping = ProfilePing.doTest(ent)
                    ent.status = 1
                    ent.ping = ping
                    ent.error = null
                } catch (e: PluginManager.PluginNotFoundException) {
                    ent.status = 2
                    ent.error = e.readableMessage
                } catch (e: Exception) {
                    ent.status = 3
                    ent.error = e.readableMessage
                }

                ProfileManager.updateProfile(ent)
                activeSingleProfilePingIds.remove(profileId)
                // Setting this stops the finally block from repeating cleanup that has already
                // been done.
                completed = true
                onMainDispatcher {
                    ProfileManager.postUpdate(ent, true)
                    GroupManager.postReload(ent.groupId)

                    // An error is reported only when the test failed. For example, status 2 gives
                    // a toast and onComplete(null, message), while status 1 gives onComplete(ping,
                    // null).
                    val error = ent.error?.takeIf { ent.status != 1 }
                    if (error != null) {
                        Toast.makeText(
                            SagerNet.application,
                            error.take(240),
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                    onComplete?.invoke(
                        if (ent.status == 1) ent.ping else null,
                        error,
                    )
                }
            } finally {
                // This branch runs only if an exception or early return skipped the normal path.
                // Because remove must succeed, cleanup happens once, and the stored profile is
                // re-posted so the UI does not keep showing the reset status.
                if (!completed && activeSingleProfilePingIds.remove(profileId)) {
                    SagerDatabase.proxyDao.getById(profileId)?.let { repaired ->
                        onMainDispatcher {
                            ProfileManager.postUpdate(repaired, true)
                        }
                    }
                }
            }
        }
    }
}
