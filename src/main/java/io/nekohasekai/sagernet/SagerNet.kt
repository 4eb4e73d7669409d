package io.nekohasekai.sagernet

import android.app.Application
import android.app.UiModeManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import io.nekohasekai.sagernet.bg.AutoVpnByAppController
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.ModemVpnHotspotForwarder
import io.nekohasekai.sagernet.bg.NetworkVpnController
import io.nekohasekai.sagernet.bg.ProxyService
import io.nekohasekai.sagernet.bg.SubscriptionUpdater
import io.nekohasekai.sagernet.bg.VpnService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.utils.AppIconSwitcher
import io.nekohasekai.sagernet.utils.SamsungHotspot5Ghz
import kotlinx.coroutines.delay

class SagerNet : Application(), androidx.work.Configuration.Provider {

    // WorkManager starts on first use with this configuration (RemoteWorkManager hands on to it too).
    override val workManagerConfiguration get() = androidx.work.Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        application = this
        // Once the app is up, the automations follow their settings; each does nothing while its setting is off.
        Handler(Looper.getMainLooper()).post {
            AutoVpnByAppController.start(this)
            NetworkVpnController.start(this)
            SamsungHotspot5Ghz.initAfterBoot(this)
            // The enabled launcher alias follows the stored icon; old ids and legacy aliases migrate here.
            AppIconSwitcher.sync(this)
            runOnDefaultDispatcher { ModemVpnHotspotForwarder.cleanupOrphanRules(this@SagerNet) }
            // The periodic subscription update, as its settings say (on by default).
            runOnDefaultDispatcher { SubscriptionUpdater.reconfigureUpdater() }
        }
        // Channels of the cabinet's ticket notifications and of the app update notice.
        NotificationManagerCompat.from(this).createNotificationChannelsCompat(listOf(
            NotificationChannelCompat.Builder("cabinet-v1", NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(getString(R.string.cabinet_notify_background)).build(),
            NotificationChannelCompat.Builder("app-update-v2", NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.app_update_notification_title)).build(),
        ))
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

        /** The service of the current mode: the VPN, or the proxy alone. */
        val serviceClass: Class<*> get() = if (DataStore.serviceMode == "vpn") VpnService::class.java else ProxyService::class.java

        val started get() = DataStore.serviceState.started

        fun startService() = ContextCompat.startForegroundService(application, Intent(application, serviceClass))

        fun stopService() = application.sendBroadcast(Intent(BaseService.Action.CLOSE).setPackage(application.packageName))

        fun reloadService() = application.sendBroadcast(Intent(BaseService.Action.RELOAD).setPackage(application.packageName))

        /** Reloads a running service, and waits until it is connected again or has stopped. */
        suspend fun reloadServiceWrapper() {
            reloadService()
            awaitServiceSettled()
        }

        /** Waits until the service, just started or reloaded, is neither connecting nor stopping. */
        suspend fun awaitServiceSettled() {
            delay(300L)
            while (DataStore.serviceState.let { it == BaseService.State.Connecting || it == BaseService.State.Stopping }) delay(100L)
        }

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
