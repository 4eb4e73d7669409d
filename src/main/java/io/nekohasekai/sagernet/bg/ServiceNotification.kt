package io.nekohasekai.sagernet.bg

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import io.nekohasekai.sagernet.R

/**
 * The notification that keeps a running service in the foreground: the profile's name, a stop action,
 * and a tap that opens the app. An invisible one stays out of the status bar, in a channel of its own:
 * the system never raises the importance of a channel that exists.
 */
class ServiceNotification(
    private val service: BaseService.Interface,
    profileName: String,
    channelId: String,
    visible: Boolean = false,
) {
    init {
        service as Service
        val channel = if (visible) channelId else "$channelId-min"
        NotificationManagerCompat.from(service).createNotificationChannel(
            NotificationChannelCompat.Builder(
                channel,
                if (visible) NotificationManagerCompat.IMPORTANCE_LOW else NotificationManagerCompat.IMPORTANCE_MIN,
            ).setName(service.getString(R.string.show_vpn_service_notification)).build()
        )
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val builder = NotificationCompat.Builder(service, channel)
            .setSmallIcon(R.drawable.ic_service_active)
            .setContentTitle(profileName)
            .setOngoing(true)
            .setShowWhen(false)
            .setPriority(if (visible) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_MIN)
            .addAction(
                0, service.getString(R.string.stop), PendingIntent.getBroadcast(
                    service, 0, Intent(BaseService.Action.CLOSE).setPackage(service.packageName), flags
                )
            )
        service.packageManager.getLaunchIntentForPackage(service.packageName)?.let {
            builder.setContentIntent(PendingIntent.getActivity(service, 0, it, flags))
        }
        service.startForeground(1, builder.build())
    }

    fun destroy() {
        ServiceCompat.stopForeground(service as Service, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }
}
