/*
 * Turns a shared link into either a subscription group or a single proxy profile, and hands it to
 * the activity. Returns false when nothing could be imported.
 */
package io.nekohasekai.sagernet.ui

import android.net.Uri

import io.nekohasekai.sagernet.ktx.parseProxies

suspend fun importLinkTask(link: String, activity: MainActivity): Boolean {
    val uri = Uri.parse(link)
    if (uri.scheme == "sn" && uri.host == "subscription" || uri.scheme == "clash") {
        val group = activity.parseSubscriptionUri(uri) ?: return false
        activity.finishImportSubscription(group)
        return true
    }

    val proxies = try {
        parseProxies(uri.toString())
    } catch (e: Exception) {
        // Parse errors count as a failed import rather than being thrown.
        return false
    }
    // Only the first parsed proxy is imported. An empty list returns false.
    val bean = proxies.getOrNull(0) ?: return false
    activity.finishImportProfile(bean)
    return true
}
