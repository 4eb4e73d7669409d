package io.nekohasekai.sagernet.ktx

import android.content.Context
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ui.ThemedActivity
import java.net.Inet6Address
import java.net.InetAddress
import java.net.ServerSocket

val app get() = SagerNet.application

// XrayLib calls the getter form.
@JvmName("requireApp")
fun getApp() = app

val Throwable.readableMessage: String get() = localizedMessage?.takeIf { it.isNotBlank() } ?: javaClass.simpleName

// Some callers use the getter form.
@JvmName("readableMessageOf")
fun Throwable.getReadableMessage() = readableMessage

/** Sent with subscription requests whose own user agent is blank. */
val DEFAULT_SUBSCRIPTION_USER_AGENT get() = "${app.getString(R.string.app_name)}/${SagerNet.appVersionNameForDisplay}"

/** The user agent set in About, or the default when none is set. */
val USER_AGENT get() = DataStore.globalUserAgent.ifBlank { DEFAULT_SUBSCRIPTION_USER_AGENT }

class SubscriptionFoundException(val link: String) : RuntimeException(link)

fun String.isIpAddress() = isIpAddressV6() || split('.').let { parts ->
    parts.size == 4 && parts.all { it.length in 1..3 && it.all(Char::isDigit) && it.toInt() <= 255 }
}

// Only hex digits, colons and dots are parsed, so a host name is never looked up.
fun String.isIpAddressV6() = contains(':') && all { it == ':' || it == '.' || Character.digit(it, 16) >= 0 } &&
    runCatching { InetAddress.getByName(this) is Inet6Address }.getOrDefault(false)

/** A local TCP port that is free right now. */
fun mkPort() = ServerSocket(0).use { it.localPort }

fun Context.alert(text: CharSequence) = MaterialAlertDialogBuilder(this).setTitle(R.string.error_title)
    .setMessage(text).setPositiveButton(android.R.string.ok, null)

fun DialogFragment.showAllowingStateLoss(fragmentManager: FragmentManager, tag: String? = null) {
    fragmentManager.beginTransaction().add(this, tag).commitAllowingStateLoss()
}

fun Fragment.snackbar(@StringRes textId: Int) = (requireActivity() as ThemedActivity).snackbar(textId)

/** After a change the running service only picks up on a reload, offers to reload it. */
fun Fragment.needReload() {
    if (!DataStore.serviceState.canStop) return
    val host = activity as? ThemedActivity ?: return
    host.snackbar(R.string.need_reload).setAction(R.string.apply) { SagerNet.reloadService() }.show()
}

/** Opens the home screen anew in a fresh task, for changes that a recreate of one screen can't apply (the compact style). */
fun triggerFullRestart(context: Context) {
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
    context.startActivity(launch.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK))
}
