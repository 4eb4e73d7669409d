/*
 * Applies the side effects of switching a boolean setting and decides whether the switch is kept.
 * apply branches on the preference key, and keys it doesn't list fall through with no effect and
 * are accepted. Depending on the key, a branch writes more DataStore flags, cancels the recovery
 * alarm through AutoVpnByAppController, opens AppListActivity or a usage-access dialog, or starts
 * a background sync. Only two cases refuse a change: enabling the reboot auto-balancer while
 * persistAcrossReboot is off, and enabling the RU bypass auto-disable without usage permission.
 */
package io.nekohasekai.sagernet.ui.settings

import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.AutoVpnByAppController
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.group.SubscriptionAutoBalancer
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ui.AppListActivity

/**
 * Side effects for boolean settings toggles.
 */
object SettingsToggleRules {

    /** @return true if the value should be persisted; false if the change is refused. */
    fun apply(
        fragment: Fragment,
        key: String,
        value: Boolean,
        afterSafeHostEnabled: () -> Unit = {},
    ): Boolean {
        // requireContext throws if the fragment is not attached, so this must be called while the
        // fragment is live.
        val context = fragment.requireContext()
        when (key) {
            "proxyApps" -> {
                if (value) context.startActivity(Intent(context, AppListActivity::class.java))
                // The dirty flag is set whether the proxy is switched on or off, but the app
                // picker opens only when it is switched on.
                DataStore.dirty = true
            }
            "bootAutoBalancerOnFail" -> {
                // Enabling is refused while persistAcrossReboot is off: a toast shows the
                // auto-connect summary, and returning false keeps the old value.
                if (value && !DataStore.persistAcrossReboot) {
                    Toast.makeText(context, context.getString(R.string.auto_connect_summary), Toast.LENGTH_SHORT).show()
                    return false
                }
            }
            "safeHostMode" -> {
                if (value) {
                    // Enabling safe host mode forces a fixed set of features off, including both
                    // app-triggered VPN modes and their session flags. Switching safe host mode
                    // off restores none of them.
                    DataStore.disableVpnDetectionTest = true
                    DataStore.allowAccess = false
                    DataStore.appendHttpProxy = false
                    DataStore.autoVpnByAppEnabled = false
                    DataStore.autoVpnByAppStartedSession = false
                    DataStore.autoDisableVpnOnRuBypassApp = false
                    DataStore.autoDisableVpnByRuAppStartedSession = false
                    AutoVpnByAppController.cancelRecoveryAlarm(context)
                    DataStore.bootAutoBalancerOnFail = false
                    // isAutoConnect is written by its raw key to the configuration store.
                    DataStore.configurationStore.putBoolean("isAutoConnect", false)
                    // The callback runs only after every write above, so the caller sees the final
                    // state.
                    afterSafeHostEnabled()
                }
            }
            "autoVpnByAppEnabled" -> {
                if (!value) {
                    DataStore.autoVpnByAppStartedSession = false
                } else {
                    // The permission dialog does not block. The package picker below opens whether
                    // or not permission is granted, and the toggle is still accepted.
                    if (!AutoVpnByAppController.hasUsagePermission(context)) {
                        MaterialAlertDialogBuilder(context)
                            .setTitle(R.string.auto_vpn_by_app_permission)
                            .setMessage(R.string.auto_vpn_by_app_permission_summary)
                            .setPositiveButton(android.R.string.ok) { _, _ ->
                                context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
                            }
                            .setNegativeButton(android.R.string.cancel, null)
                            .show()
                    }
                    context.startActivity(
                        Intent(context, AppListActivity::class.java)
                            .putExtra("storageKey", "autoVpnByAppPackages")
                            .putExtra(
                                "screenTitle",
                                context.getString(R.string.auto_vpn_by_app_pick),
                            ),
                    )
                }
            }
            "autoDisableVpnOnRuBypassApp" -> {
                if (value && !AutoVpnByAppController.hasUsagePermission(context)) {
                    MaterialAlertDialogBuilder(context)
                        .setTitle(R.string.auto_vpn_by_app_permission)
                        .setMessage(R.string.auto_vpn_by_app_permission_summary)
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
                        }
                        .setNegativeButton(android.R.string.cancel, null)
                        .show()
                    // Enabling is refused without usage permission. The dialog only opens the
                    // system settings screen, so the user has to toggle again after granting
                    // permission.
                    return false
                }
                // When switched off while this feature had stopped the VPN for the current
                // session, the session flag is cleared, the alarm is cancelled and the service is
                // started again. When switched off otherwise, only the alarm is cancelled.
                // Switching it on with permission does nothing here.
                if (!value && DataStore.autoDisableVpnByRuAppStartedSession) {
                    DataStore.autoDisableVpnByRuAppStartedSession = false
                    AutoVpnByAppController.cancelRecoveryAlarm(context)
                    SagerNet.startService()
                } else if (!value) {
                    AutoVpnByAppController.cancelRecoveryAlarm(context)
                }
            }
            "subscriptionUnifiedAutoSelect" -> {
                // The sync runs on the default dispatcher for either value, so apply returns true
                // before the sync finishes.
                runOnDefaultDispatcher {
                    SubscriptionAutoBalancer.syncAllSubscriptionGroups()
                }
            }
        }
        return true
    }
}
