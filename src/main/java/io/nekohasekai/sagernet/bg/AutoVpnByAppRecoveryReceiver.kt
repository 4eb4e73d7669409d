/*
 * Receives the recovery alarm broadcast and, only for the matching action, passes the application
 * context to AutoVpnByAppController.onRecoveryAlarm.
 */
package io.nekohasekai.sagernet.bg

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AutoVpnByAppRecoveryReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != AutoVpnByAppController.ACTION_RU_BYPASS_RECOVERY) return
        AutoVpnByAppController.onRecoveryAlarm(context.applicationContext)
    }
}
