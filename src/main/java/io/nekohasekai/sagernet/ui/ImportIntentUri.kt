package io.nekohasekai.sagernet.ui

import android.net.Uri

suspend fun MainActivity.handleDataUri(uri: Uri) {
    // Only the "subscription" host of "sn" counts as a subscription. Every "clash" URI does too.
    // Anything else goes to profile import.
    if ((uri.scheme == "sn" && uri.host == "subscription") || uri.scheme == "clash") {
        importSubscription(uri)
    } else {
        importProfile(uri)
    }
}
