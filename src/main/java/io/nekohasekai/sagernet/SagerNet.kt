package io.nekohasekai.sagernet

import android.app.Application
import android.app.UiModeManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Network
import android.os.PowerManager
import io.nekohasekai.sagernet.ktx.Logs

class SagerNet : Application() {

    override fun onCreate() {
        super.onCreate()
        application = this
    }

    companion object {
        // Java reads this as the static field SagerNet.application.
        lateinit var application: SagerNet

        val connectivity by lazy { application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }
        val power by lazy { application.getSystemService(Context.POWER_SERVICE) as PowerManager }
        private val clipboard by lazy { application.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager }

        /** The network under the VPN, set by the running service; null when none is known. */
        @Volatile
        var underlyingNetwork: Network? = null

        val isTv by lazy {
            (application.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        }

        // Some callers use the function form of isTv.
        @JvmName("isTvMode")
        fun isTv() = isTv

        val appVersionNameForDisplay: String
            get() = application.packageManager.getPackageInfo(application.packageName, 0).versionName.orEmpty()

        // SettingsFragment calls the getter form.
        @JvmName("appVersionName")
        fun getAppVersionNameForDisplay() = appVersionNameForDisplay

        /** The first clip item as text, or "" when the clipboard holds none. */
        val clipboardText: String
            get() = clipboard.primaryClip?.takeIf { it.itemCount > 0 }
                ?.getItemAt(0)?.coerceToText(application)?.toString().orEmpty()

        fun trySetPrimaryClip(clip: String) = try {
            clipboard.setPrimaryClip(ClipData.newPlainText(null, clip))
            true
        } catch (e: RuntimeException) {
            Logs.w(e)
            false
        }
    }
}
