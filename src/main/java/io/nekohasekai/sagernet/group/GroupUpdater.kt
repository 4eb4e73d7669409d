package io.nekohasekai.sagernet.group

import android.os.Build
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.fmt.KryoConverters
import io.nekohasekai.sagernet.fmt.olcrtc.OlcRtcDeviceId
import io.nekohasekai.sagernet.fmt.trsl.TrslSubscription
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.USER_AGENT
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import kotlinx.coroutines.CancellationException
import moe.matsuri.nb4a.Protocols
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.InterruptedIOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.Collections
import java.util.concurrent.TimeUnit

/**
 * Fetches a subscription link (share links one a line, or their base64, with a
 * Subscription-Userinfo header) and keeps the group's profiles in step with it.
 */
object GroupUpdater {

    /** Ids of the groups being updated now. */
    val updating: MutableSet<Long> = Collections.synchronizedSet(HashSet())

    fun startUpdate(proxyGroup: ProxyGroup, byUser: Boolean) {
        runOnDefaultDispatcher { executeUpdate(proxyGroup, byUser) }
    }

    /** True when the group was updated; a failure goes to GroupManager.userInterface. */
    suspend fun executeUpdate(proxyGroup: ProxyGroup, byUser: Boolean): Boolean {
        if (!updating.add(proxyGroup.id)) return false
        GroupManager.postReload(proxyGroup.id)
        return try {
            doUpdate(SagerDatabase.groupDao.getById(proxyGroup.id) ?: proxyGroup, byUser)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logs.w(e)
            GroupManager.userInterface?.onUpdateFailure(proxyGroup, e.readableMessage, byUser)
            false
        } finally {
            updating.remove(proxyGroup.id)
            GroupManager.postReload(proxyGroup.id)
        }
    }

    private suspend fun doUpdate(group: ProxyGroup, byUser: Boolean) {
        val subscription = group.subscription ?: error(app.getString(R.string.group_not_subscription))
        val link = subscription.link.trim()
        val hint = ClientHint(subscription.customUserAgent.ifBlank { USER_AGENT })
        val hwid = OlcRtcDeviceId.hwid()
        // While the VPN runs the link is fetched through its local SOCKS port.
        val viaLocalSocks = DataStore.serviceState.connected
        val response = try {
            fetch(link, hint, hwid, viaLocalSocks)
        } catch (e: InterruptedIOException) {
            if (!viaLocalSocks || !DataStore.subscriptionTimeoutBypass) throw e
            Logs.w("subscription via local SOCKS failed, retry direct: ${e.readableMessage}")
            fetch(link, hint, hwid, false)
        }
        var proxies = RawUpdater.parseRaw(response.contentString)
            ?: error(app.getString(R.string.no_proxies_found))
        val panel = response.getHeader(TrslSubscription.HEADER)
        if (panel.isNotBlank()) {
            proxies = TrslSubscription.merge(
                proxies, panel, link, hwid, group.id, viaLocalSocks, subscription.lastUpdated == 0
            )
        }

        val duplicate = ArrayList<String>()
        val seen = HashSet<Protocols.Deduplication>()
        val beans = proxies.filter { bean ->
            // The Kryo clone of the comparison needs the defaults of the null boxed fields.
            bean.initializeDefaultValues()
            seen.add(Protocols.Deduplication(bean, ProxyEntity().putBean(bean).displayType())).also {
                if (!it) duplicate.add(bean.displayName())
            }
        }

        // Profiles are matched by name; the auto-balancer profile belongs to SubscriptionAutoBalancer.
        val old = SagerDatabase.proxyDao.getByGroup(group.id).filterNot { it.isAutoBalancer }.toMutableList()
        val added = ArrayList<String>()
        val updated = LinkedHashMap<String, String>()
        val ordered = ArrayList<ProxyEntity>()
        for (bean in beans) {
            val name = bean.displayName()
            val entity = old.firstOrNull { it.displayName() == name }
            if (entity == null) {
                ordered.add(ProfileManager.createProfile(group.id, bean))
                added.add(name)
                continue
            }
            old.remove(entity)
            if (!KryoConverters.serialize(entity.requireBean()).contentEquals(KryoConverters.serialize(bean))) {
                entity.putBean(bean)
                ProfileManager.updateProfile(entity)
                updated[name] = name
            }
            ordered.add(entity)
        }
        val deleted = old.map { it.displayName() }
        ProfileManager.deleteProfiles(old)
        ordered.forEachIndexed { index, entity -> entity.userOrder = index + 1L }
        SagerDatabase.proxyDao.updateProxy(ordered)

        subscription.subscriptionUserinfo = response.getHeader("Subscription-Userinfo")
        subscription.lastUpdated = (System.currentTimeMillis() / 1000).toInt()
        group.subscription = subscription
        GroupManager.updateGroup(group)
        SubscriptionAutoBalancer.syncAfterSubscriptionUpdate(group)

        val changed = added.size + updated.size + deleted.size
        GroupManager.userInterface?.onUpdateSuccess(group, changed, added, updated, deleted, duplicate, byUser)
            ?: GroupManager.maybeAutoSelectProfileAfterSubscriptionUpdate(group, added, byUser)
        SubscriptionUpdateNotifier.onSubscriptionUpdated(group, changed, byUser)
    }

    private suspend fun fetch(
        link: String, hint: ClientHint, hwid: String, viaLocalSocks: Boolean,
    ): SubscriptionResponse {
        val client = OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).apply {
            if (viaLocalSocks) {
                proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", DataStore.mixedPort)))
            } else if (DataStore.serviceState.connected) {
                // Around the VPN, on the network underneath it.
                SagerNet.underlyingNetwork?.let { network ->
                    proxy(Proxy.NO_PROXY)
                    socketFactory(network.socketFactory)
                    dns(object : Dns {
                        override fun lookup(hostname: String) = network.getAllByName(hostname).toList()
                    })
                }
            }
        }.build()
        val request = Request.Builder().url(link)
            .header("User-Agent", hint.userAgent)
            .header("x-hwid", hwid)
            .header("x-device-os", "android")
            .header("x-ver-os", Build.VERSION.RELEASE ?: "")
            .header("x-device-model", Build.MODEL ?: "")
            .header("x-client-platform", "android")
            .build()
        return try {
            client.newCall(request).awaitSubscription()
        } finally {
            client.connectionPool.evictAll()
            client.dispatcher.executorService.shutdown()
        }
    }
}
