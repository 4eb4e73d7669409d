package io.nekohasekai.sagernet.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.ui.VpnRequestActivity
import io.nekohasekai.sagernet.utils.AppIconSwitcher

/** Home-screen widget: the app's icon, the selected server, the VPN state and a button that turns it on or off. */
class VpnHomeWidget : AppWidgetProvider() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_TOGGLE) {
            if (DataStore.serviceState.canStop) SagerNet.stopService()
            // The consent screen starts the service itself once the VPN is allowed (or at once when it is).
            else context.startActivity(Intent(context, VpnRequestActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        // The app's own update broadcasts (icon switch, icon crop) name no widget ids: redraw every placed one.
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE &&
            intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS) == null
        ) return update(context)
        super.onReceive(context, intent)
    }

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        val views = RemoteViews(context.packageName, R.layout.widget_vpn)
        val state = DataStore.serviceState
        views.setImageViewResource(R.id.widget_brand, AppIconSwitcher.current().iconRes)
        views.setViewVisibility(R.id.widget_flag, View.GONE)
        views.setTextViewText(
            R.id.widget_server,
            ProfileManager.getProfile(DataStore.selectedProxy)?.displayName() ?: context.getString(R.string.profile_empty),
        )
        views.setTextViewText(
            R.id.widget_status, context.getString(
                when {
                    state.connected -> R.string.vpn_connected
                    state.canStop -> R.string.connecting
                    else -> R.string.not_connected
                },
            ),
        )
        views.setImageViewResource(R.id.widget_power, if (state.connected) R.drawable.ic_service_active else R.drawable.ic_service_idle)
        val toggle = Intent(context, VpnHomeWidget::class.java).setAction(ACTION_TOGGLE)
        views.setOnClickPendingIntent(
            R.id.widget_power,
            PendingIntent.getBroadcast(context, 0, toggle, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE),
        )
        manager.updateAppWidget(ids, views)
    }

    companion object {
        const val ACTION_TOGGLE = "io.nekohasekai.sagernet.widget.TOGGLE"

        /** Redraws every placed widget, e.g. after the service state changed. */
        fun update(context: Context) {
            val manager = AppWidgetManager.getInstance(context) ?: return
            val ids = manager.getAppWidgetIds(ComponentName(context, VpnHomeWidget::class.java))
            if (ids.isNotEmpty()) VpnHomeWidget().onUpdate(context, manager, ids)
        }
    }
}
