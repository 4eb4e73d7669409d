/*
 * Parses the exception's link into a Uri and passes it to the activity's subscription import.
 */
package io.nekohasekai.sagernet.ui

import android.net.Uri

import io.nekohasekai.sagernet.ktx.SubscriptionFoundException

suspend fun importSubscriptionFromLink(activity: MainActivity, e: SubscriptionFoundException) {
    activity.importSubscription(Uri.parse(e.link))
}
