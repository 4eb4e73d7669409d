/*
 * Builds the list of toggle specs for the general extras settings list. allSpecs supplies a fixed,
 * ordered catalog. extrasToggleSpecs drops every key in KEYS_IN_SHEETS, then drops certain keys
 * depending on the current home style and a DataStore flag, keeping catalog order. The list is
 * rebuilt on each call, so it follows Theme and DataStore changes made between calls.
 */
package io.nekohasekai.sagernet.ui.settings;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.database.DataStore;
import io.nekohasekai.sagernet.utils.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

import org.jetbrains.annotations.NotNull;

/**
 * Каталог переключателей «extras», кроме тех, что уже показаны во вложенных листах.
 */
public final class SettingsExtrasToggleCatalog {

    /**
     * The class cannot be instantiated from outside; INSTANCE is the single object, and the
     * methods are static.
     */
    private SettingsExtrasToggleCatalog() {}

    /** Ключи переключателей, уже показанных во вложенных листах; в общий список не попадают. */
    private static final Set<String> KEYS_IN_SHEETS = SetsKt.setOf(
            "isAutoConnect",
            "killSwitchEnabled",
            "bootAutoBalancerOnFail",
            "bypassLan",
            "bypassLanInCore",
            "modemMode",
            "allowAccess",
            "appendHttpProxy",
            "autoVpnByAppEnabled",
            "autoDisableVpnOnRuBypassApp",
            "networkChangeResetConnections",
            "wakeResetConnections",
            "networkVpnAutoEnabled",
            "networkVpnMobileFallbackAuto",
            "networkVpnHomeWifiEnabled",
            "showVpnServiceNotification",
            "enableDnsRouting",
            "resolveDestination",
            "enableFakeDns",
            "profileTrafficStatistics",
            "showDirectSpeed",
            "subscriptionAutoUpdateEnabled",
            "subscriptionBackgroundAutoUpdateEnabled",
            "subscriptionTimeoutBypass",
            "showSubscriptionChangeDialog",
            "showPingDialog",
            "subscriptionUnifiedAutoSelect",
            "useServerDescription",
            "disableUpdates"
    );

    @NotNull
    public static final SettingsExtrasToggleCatalog INSTANCE = new SettingsExtrasToggleCatalog();

    /**
     * Returns a new mutable list on each call. Worked count: the catalog has 18 entries and the
     * sheet filter leaves 17. With the modern home style off, modernServerPickerKeepScroll and
     * modernHomeShowEditServer are also dropped, leaving 15.
     */
    @NotNull
    public static List<SettingsExtrasToggleSpec> extrasToggleSpecs() {
        List<SettingsExtrasToggleSpec> all = allSpecs();
        List<SettingsExtrasToggleSpec> allFiltered = new ArrayList<>();
        for (SettingsExtrasToggleSpec spec : all) {
            // Membership is an exact, case-sensitive match against the spec key.
            if (!KEYS_IN_SHEETS.contains(spec.getKey())) {
                allFiltered.add(spec);
            }
        }
        // Часть переключателей видна только в современном стиле главного экрана.
        List<SettingsExtrasToggleSpec> visible = new ArrayList<>();
        for (SettingsExtrasToggleSpec spec : allFiltered) {
            // Any key not named in the switch below is kept.
            boolean keep = true;
            switch (spec.getKey()) {
                case "modernServerPickerKeepScroll":
                    keep = Theme.INSTANCE.isModernHomeStyle();
                    break;
                case "useLegacyConnectionCheck":
                    keep = Theme.INSTANCE.isModernHomeStyle();
                    break;
                case "modernHomeShowEditServer":
                    // The edit-server toggle needs both the modern home style and the DataStore
                    // visibility flag; with modern style on and the flag false, 16 specs remain.
                    keep = Theme.INSTANCE.isModernHomeStyle()
                            && DataStore.INSTANCE.modernHomeEditServerToggleVisible();
                    break;
                default:
                    break;
            }
            if (keep) {
                visible.add(spec);
            }
        }
        return visible;
    }

    @NotNull
    private static List<SettingsExtrasToggleSpec> allSpecs() {
        return CollectionsKt.listOf(
                new SettingsExtrasToggleSpec("hideEditDeleteInSubscription", R.string.hide_edit_delete_in_subscription, R.string.hide_edit_delete_in_subscription_summary, true),
                new SettingsExtrasToggleSpec("meteredNetwork", R.string.metered, R.string.metered_summary, false),
                new SettingsExtrasToggleSpec("acquireWakeLock", R.string.acquire_wake_lock, R.string.acquire_wake_lock_summary, false),
                new SettingsExtrasToggleSpec("proxyApps", R.string.proxied_apps, R.string.proxied_apps_summary, false),
                new SettingsExtrasToggleSpec("disableVpnDetectionTest", R.string.disable_vpn_detection_test, R.string.disable_vpn_detection_test_summary, false),
                new SettingsExtrasToggleSpec("safeHostMode", R.string.safe_host_mode, R.string.safe_host_mode_summary, false),
                new SettingsExtrasToggleSpec("enableClashAPI", R.string.enable_clash_api, R.string.enable_clash_api_summary, false),
                new SettingsExtrasToggleSpec("globalAllowInsecure", R.string.global_allow_insecure, null, false),
                new SettingsExtrasToggleSpec("allowInsecureOnRequest", R.string.allow_insecure_on_request_sum, null, false),
                new SettingsExtrasToggleSpec("showFullPingErrors", R.string.show_full_ping_errors, R.string.show_full_ping_errors_summary, false),
                new SettingsExtrasToggleSpec("useServerDescription", R.string.use_server_description, R.string.use_server_description_summary, true),
                new SettingsExtrasToggleSpec("showProtocolWithDescription", R.string.show_protocol_with_description, R.string.show_protocol_with_description_summary, false),
                new SettingsExtrasToggleSpec("showProtocol", R.string.show_protocol, R.string.show_protocol_summary, true),
                new SettingsExtrasToggleSpec("hideManualGroup", R.string.hide_manual_group, R.string.hide_manual_group_summary, false),
                new SettingsExtrasToggleSpec("modernHomeShowEditServer", R.string.modern_home_edit_server, R.string.modern_home_edit_server_summary, false),
                new SettingsExtrasToggleSpec("modernServerPickerKeepScroll", R.string.modern_server_picker_keep_scroll, R.string.modern_server_picker_keep_scroll_summary, true),
                new SettingsExtrasToggleSpec("showSubscriptionUserAgent", R.string.show_subscription_user_agent, R.string.show_subscription_user_agent_summary, false),
                new SettingsExtrasToggleSpec("debugFakeUpdateDialog", R.string.debug_fake_update_dialog, R.string.debug_fake_update_dialog_summary, false)
        );
    }
}
