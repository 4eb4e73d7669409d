package io.nekohasekai.sagernet.ktx

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens the link in the browser; without one, the failure is logged. */
fun Context.launchCustomTab(intent: Intent) = try {
    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
} catch (e: ActivityNotFoundException) {
    Logs.w(e)
}

fun Context.launchCustomTab(link: String) = launchCustomTab(Intent(Intent.ACTION_VIEW, Uri.parse(link)))

// Some callers pass the context as an argument; Java sees the extension above as launchCustomTab(Context, String).
@JvmName("launchCustomTabWith")
fun launchCustomTab(context: Context, link: String) = context.launchCustomTab(link)
