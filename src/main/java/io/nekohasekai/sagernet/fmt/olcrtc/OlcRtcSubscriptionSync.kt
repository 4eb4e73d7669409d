/*
 * Refreshes a stored olcRTC profile's encryption key from its group's subscription. refreshKey
 * normalizes the profile's bean, finds the group's subscription, downloads its body through
 * fetchSubscriptionBody, parses it and picks the matching entry. Only when that entry's key
 * differs is the bean updated and the profile written back to the database. A missing group,
 * subscription, link, parse result or match, or a failed download, returns the bean as it is.
 */
package io.nekohasekai.sagernet.fmt.olcrtc

import android.os.Build
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.SubscriptionBean
import io.nekohasekai.sagernet.ktx.ConnectDiag
import io.nekohasekai.sagernet.ktx.DEFAULT_SUBSCRIPTION_USER_AGENT
import io.nekohasekai.sagernet.ktx.readableMessage
import libcore.Libcore
import moe.matsuri.nb4a.utils.Util

object OlcRtcSubscriptionSync {

    /**
     * Every early exit returns the same bean, already normalized but otherwise unchanged, so
     * callers can always use the result.
     */
    fun refreshKey(entity: ProxyEntity): OlcRtcBean {
        val bean = entity.requireBean() as? OlcRtcBean ?: return entity.requireBean() as OlcRtcBean
        OlcRtcNormalize.normalizeOlcRtc(bean)
        val group = SagerDatabase.groupDao.getById(entity.groupId) ?: return bean
        val sub = group.subscription ?: return bean
        // The link is trimmed and checked for an http prefix, case-insensitively; a null or blank
        // link becomes empty and returns here.
        if (sub.link?.trim().orEmpty().startsWith("http", true).not()) return bean
        // Download errors are logged and swallowed, so a failed refresh never throws out of
        // refreshKey.
        val raw = runCatching { fetchSubscriptionBody(sub) }.getOrElse { err ->
            ConnectDiag.w(
                "olcrtc_key_refresh_failed",
                err.readableMessage,
                err,
            )
            return bean
        }
        val descriptors = parseOlcRtcSubscription(raw) ?: return bean
        // Only the first eight characters of each key ever reach the log messages.
        val oldKey = bean.encryptionKey.orEmpty().take(8)
        val display = entity.displayName()
        // Match by display name first, then by name, then by room and provider.
        val match = descriptors.firstOrNull { it.displayName() == display }
            ?: descriptors.firstOrNull { it.name == bean.name }
            ?: descriptors.firstOrNull { it.roomId == bean.roomId && it.provider == bean.provider }
        val fresh = match ?: return bean
        // The fresh entry is normalized too, so both keys are compared in the same form.
        OlcRtcNormalize.normalizeOlcRtc(fresh)
        val newKey = fresh.encryptionKey.orEmpty().take(8)
        // Equal keys, including both null, skip the database write and only log that the key is
        // current.
        if (fresh.encryptionKey != bean.encryptionKey) {
            bean.encryptionKey = fresh.encryptionKey
            // A blank room id from the subscription keeps the stored one.
            bean.roomId = fresh.roomId.ifBlank { bean.roomId }
            // The bean is put back into the entity before updateProxy, so the saved row carries
            // the new key.
            entity.putBean(bean)
            SagerDatabase.proxyDao.updateProxy(entity)
            ConnectDiag.w(
                "olcrtc_key_refreshed",
                "profile=$display old=${oldKey}… new=${newKey}…",
            )
        } else {
            ConnectDiag.w(
                "olcrtc_key_current",
                "profile=$display key=${newKey}…",
            )
        }
        return bean
    }

    /**
     * The request goes to the subscription link with the device id and OS, model and client
     * headers.
     */
    private fun fetchSubscriptionBody(sub: SubscriptionBean): String {
        val hwid = OlcRtcDeviceId.hwid()
        // A blank custom user agent falls back to the default one.
        val ua = sub.customUserAgent.takeIf { !it.isBlank() } ?: DEFAULT_SUBSCRIPTION_USER_AGENT
        val client = Libcore.newHttpClient()
        client.tryH3Direct()
        val request = client.newRequest()
        request.setURL(sub.link)
        request.setUserAgent(ua)
        request.setHeader("x-hwid", hwid)
        request.setHeader("accept", "application/json, text/plain;q=0.9, */*;q=0.8")
        request.setHeader("x-device-os", "android")
        request.setHeader("x-ver-os", Build.VERSION.RELEASE)
        request.setHeader("x-device-model", Build.MODEL)
        request.setHeader("x-client-platform", "android")
        request.setHeader("x-client-app", "trueslash")
        request.setHeader("x-client-type", "trueslash")
        return Util.getStringBox(request.execute().contentString)
    }
}
