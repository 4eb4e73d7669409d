/*
 * Exposes the app's settings as properties and per-id getter/setter pairs over configurationStore,
 * so reading or assigning one reads or writes that store. A few @Volatile fields hold runtime
 * state that is never written there. Per-group and per-profile values build their key by appending
 * the id, so group 7's test URL lives under autoBalancerTestUrl_7. The group helpers also read
 * SagerDatabase, and they can create the manual group and rewrite selectedGroup as a side effect.
 */
package io.nekohasekai.sagernet.database

import androidx.room.Room
import io.nekohasekai.sagernet.GroupType
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.VpnService
import io.nekohasekai.sagernet.database.preference.PublicDatabase
import io.nekohasekai.sagernet.database.preference.RoomPreferenceDataStore
import io.nekohasekai.sagernet.ktx.boolean
import io.nekohasekai.sagernet.ktx.int
import io.nekohasekai.sagernet.ktx.long
import io.nekohasekai.sagernet.ktx.string

/**
 * The app's settings, each stored in [configurationStore] under its own name unless given
 * another key; settings screens and listeners use the same keys.
 */
object DataStore {

    /**
     * The persistent store, over PublicDatabase's key-value DAO; compare profileCacheStore below,
     * whose database lives only in memory.
     */
    val configurationStore = RoomPreferenceDataStore(PublicDatabase.kvPairDao)

    // The profile editors' working copy of the fields they show; kept in memory only.
    val profileCacheStore by lazy {
        // Built on first use, which needs SagerNet.application to be ready. Main-thread queries
        // are allowed so editors can read and write fields straight from the UI thread, and
        // everything is lost when the process ends.
        RoomPreferenceDataStore(
            Room.inMemoryDatabaseBuilder(SagerNet.application, PublicDatabase::class.java)
                .allowMainThreadQueries().build().keyValuePairDao()
        )
    }

    // Set while a ping or URL test runs; not kept across restarts.
    @Volatile
    var runningTest = false

    // The service's state as the running service (or the screen bound to it) last saw it; not kept.
    @Volatile
    var serviceState = BaseService.State.Idle

    // The running VPN service, for sockets that must go around its tunnel.
    @Volatile
    var vpnService: VpnService? = null

    // Profiles and groups
    var selectedProxy by configurationStore.long("selectedProxy")
    var currentProfile by configurationStore.long("currentProfile")
    /**
     * currentGroup overwrites this with the manual group's id when the stored id no longer matches
     * a group.
     */
    var selectedGroup by configurationStore.long("selectedGroup")
    var editingGroup by configurationStore.long("editingGroup")
    var editingId by configurationStore.long("editingId")
    var autoBalancerResolvedDisplayId by configurationStore.long("autoBalancerResolvedDisplayId")
    var networkVpnHomeProfileId by configurationStore.long("networkVpnHomeProfileId")
    var networkVpnMobileProfileId by configurationStore.long("networkVpnMobileProfileId")

    /** The group the lists show; the manual group when the selected one is gone. */
    fun currentGroup(): ProxyGroup = SagerDatabase.groupDao.getById(selectedGroup)
        ?: ManualServersGroup.ensureGroup().also { selectedGroup = it.id }

    /**
     * Goes through currentGroup, so it can create the manual group and change selectedGroup before
     * returning an id.
     */
    fun currentGroupId() = currentGroup().id

    /** Profiles are imported into the current group, or into the manual group when that is a subscription. */
    fun selectedGroupForImport() = currentGroup().takeIf { it.type != GroupType.SUBSCRIPTION }?.id
        ?: ManualServersGroup.ensureId()

    /**
     * One key per group, e.g. profileGroupCollapsed_12; a group never written reads as expanded.
     */
    fun isProfileGroupCollapsed(groupId: Long) = configurationStore.getBoolean("profileGroupCollapsed_$groupId", false)

    /**
     * Writes the same key the getter above reads, so the two stay paired per group.
     */
    fun setProfileGroupCollapsed(groupId: Long, collapsed: Boolean) =
        configurationStore.putBoolean("profileGroupCollapsed_$groupId", collapsed)

    /** The manual list's collapsed flag once had a key of its own; it now belongs to the manual group. */
    fun mergeLegacyManualGroupCollapsed() {
        // The legacy flag was kept as a string. When the key is absent there is nothing to merge,
        // which also makes every call after the first a no-op.
        val legacy = configurationStore.getString("manualGroupCollapsed") ?: return
        // Only the text "true" in any letter case gives true. If no manual group exists the flag
        // is lost, since the key is removed below either way.
        ManualServersGroup.find()?.let { setProfileGroupCollapsed(it.id, legacy.toBoolean()) }
        // Removing the key after the merge leaves the per-group flag as the only one in use.
        configurationStore.remove("manualGroupCollapsed")
    }

    /** Remembers the profile last picked in its group, for the group's quick tile. */
    fun rememberSubscriptionQuickTileProfile(profileId: Long) {
        // An unknown profile id stores nothing.
        val groupId = SagerDatabase.proxyDao.getById(profileId)?.groupId ?: return
        // Keyed by the profile's group, so each group keeps only its latest pick.
        configurationStore.putLong("subscriptionQuickTileProfile_$groupId", profileId)
    }

    /**
     * An unset key reads as 0 and, like any id of 0 or below, comes back as null.
     */
    fun getSubscriptionQuickTileLastProfile(groupId: Long) =
        configurationStore.getLong("subscriptionQuickTileProfile_$groupId", 0L).takeIf { it > 0L }

    // Auto balancer; all but the first three are kept per group.
    var autoBalancerEnabled by configurationStore.boolean("autoBalancerEnabled")
    var autoBalancerHealthCheckMs by configurationStore.int("autoBalancerHealthCheckMs") { 5000 }
    var autoBalancerSwitchDelayMs by configurationStore.int("autoBalancerSwitchDelayMs") { 500 }

    /**
     * Empty string when unset; the !! rests on getString returning its non-null default.
     */
    fun getAutoBalancerTestUrl(groupId: Long) = configurationStore.getString("autoBalancerTestUrl_$groupId", "")!!
    /**
     * Writes under the same per-group key the getter reads; an empty URL reads back as empty.
     */
    fun setAutoBalancerTestUrl(groupId: Long, url: String) =
        configurationStore.putString("autoBalancerTestUrl_$groupId", url)

    /**
     * 300 seconds when the group has no value of its own.
     */
    fun getAutoBalancerUrltestIntervalSec(groupId: Long) =
        configurationStore.getInt("autoBalancerUrltestIntervalSec_$groupId", 300)

    /**
     * Stored as given, with no range check here.
     */
    fun setAutoBalancerUrltestIntervalSec(groupId: Long, seconds: Int) =
        configurationStore.putInt("autoBalancerUrltestIntervalSec_$groupId", seconds)

    /**
     * 500 ms when unset, the same figure as the shared switch delay above.
     */
    fun getAutoBalancerFastPollMs(groupId: Long) = configurationStore.getInt("autoBalancerFastPollMs_$groupId", 500)
    fun setAutoBalancerFastPollMs(groupId: Long, ms: Int) =
        configurationStore.putInt("autoBalancerFastPollMs_$groupId", ms)

    /**
     * Defaults to true when the group has no value of its own.
     */
    fun getAutoBalancerKeepExistingConnections(groupId: Long) =
        configurationStore.getBoolean("autoBalancerKeepExistingConnections_$groupId", true)

    fun setAutoBalancerKeepExistingConnections(groupId: Long, keep: Boolean) =
        configurationStore.putBoolean("autoBalancerKeepExistingConnections_$groupId", keep)

    /**
     * Ids are stored as decimal strings. Entries that fail to parse are dropped, and an unset key
     * gives an empty set.
     */
    fun getAutoBalancerExcludedProfiles(groupId: Long) =
        configurationStore.getStringSet("autoBalancerExcludedProfiles_$groupId", emptySet())!!
            .mapNotNull { it.toLongOrNull() }.toSet()

    /**
     * An empty set is written as an empty set rather than removed, and it still reads back as no
     * exclusions.
     */
    fun setAutoBalancerExcludedProfiles(groupId: Long, profileIds: Set<Long>) =
        configurationStore.putStringSet("autoBalancerExcludedProfiles_$groupId", profileIds.map { it.toString() }.toSet())

    // Connection and core
    var serviceMode by configurationStore.string("serviceMode") { "vpn" }
    var vpnCoreEngine by configurationStore.string("vpnCoreEngine")
    var zapretEnabled by configurationStore.boolean("zapretEnabled")
    /**
     * The key is isAutoConnect, not the property's name, so screens and listeners must use that
     * key.
     */
    var persistAcrossReboot by configurationStore.boolean("isAutoConnect")
    var killSwitchEnabled by configurationStore.boolean("killSwitchEnabled") { true }
    var bootAutoBalancerOnFail by configurationStore.boolean("bootAutoBalancerOnFail")
    var showVpnServiceNotification by configurationStore.boolean("showVpnServiceNotification") { true }
    var acquireWakeLock by configurationStore.boolean("acquireWakeLock")
    var meteredNetwork by configurationStore.boolean("meteredNetwork")
    var bypassLan by configurationStore.boolean("bypassLan")
    /**
     * VpnService excludes the LAN ranges from its routes, on API 33 and up, only when bypassLan is
     * on and this is off.
     */
    var bypassLanInCore by configurationStore.boolean("bypassLanInCore")
    var networkChangeResetConnections by configurationStore.boolean("networkChangeResetConnections") { true }
    var wakeResetConnections by configurationStore.boolean("wakeResetConnections")
    var allowAccess by configurationStore.boolean("allowAccess")
    var appendHttpProxy by configurationStore.boolean("appendHttpProxy")
    var mixedPort by configurationStore.int("mixedPort") { 2080 }
    /**
     * Passed to the VPN builder's setMtu as is, 9000 unless set.
     */
    var mtu by configurationStore.int("mtu") { 9000 }
    var tunImplementation by configurationStore.int("tunImplementation")
    var trafficSniffing by configurationStore.int("trafficSniffing")
    var enableDnsRouting by configurationStore.boolean("enableDnsRouting") { true }
    var enableFakeDns by configurationStore.boolean("enableFakeDns") { true }
    var resolveDestination by configurationStore.boolean("resolveDestination")
    /**
     * BoxInstance turns on the core's stats for the proxy outbound only while this is on.
     */
    var profileTrafficStatistics by configurationStore.boolean("profileTrafficStatistics") { true }
    var showDirectSpeed by configurationStore.boolean("showDirectSpeed") { true }
    var xrayGomemlimitMb by configurationStore.long("xrayGomemlimitMb")
    var remoteDns by configurationStore.string("remoteDns")
    var connectionTestURL by configurationStore.string("connectionTestURL") { "https://www.gstatic.com/generate_204" }
    var connectionTestConcurrent by configurationStore.int("connectionTestConcurrent") { 5 }
    var globalAllowInsecure by configurationStore.boolean("globalAllowInsecure")
    var allowInsecureOnRequest by configurationStore.boolean("allowInsecureOnRequest")
    var globalMuxEnabled by configurationStore.boolean("globalMuxEnabled")
    var globalMuxConcurrency by configurationStore.int("globalMuxConcurrency") { 8 }
    var dpiFragmentEnabled by configurationStore.boolean("dpiFragmentEnabled")
    var dpiFragmentNoise by configurationStore.boolean("dpiFragmentNoise")
    var dpiFragmentPackets by configurationStore.string("dpiFragmentPackets")
    var enableClashAPI by configurationStore.boolean("enableClashAPI")
    var trafficDashboardUrl by configurationStore.string("trafficDashboardUrl") { "http://127.0.0.1:9090/ui/" }
    var disableVpnDetectionTest by configurationStore.boolean("disableVpnDetectionTest")
    var ignoreJsonSubscriptionRouting by configurationStore.boolean("ignoreJsonSubscriptionRouting")
    var deferAppRoutesWhenProfileJsonHasRouting by configurationStore.boolean("deferAppRoutesWhenProfileJsonHasRouting")
    var rulesFirstCreate by configurationStore.boolean("rulesFirstCreate") { true }
    var runtimeHotspotTransparentPort by configurationStore.int("runtimeHotspotTransparentPort")

    // Apps that go around or through the VPN
    var proxyApps by configurationStore.boolean("proxyApps")
    /**
     * Stored under bypassMode. When proxyApps is on, true makes the listed apps go around the VPN,
     * and false makes only them go through it.
     */
    var bypass by configurationStore.boolean("bypassMode")
    /**
     * One package name per line. VpnService trims each line, skips blank lines and the app's own
     * package, and logs names that are not installed.
     */
    var individual by configurationStore.string("individual")
    var dirty by configurationStore.boolean("dirty")
    var autoVpnByAppEnabled by configurationStore.boolean("autoVpnByAppEnabled")
    var autoVpnByAppPackages by configurationStore.string("autoVpnByAppPackages")
    var autoVpnByAppStartedSession by configurationStore.boolean("autoVpnByAppStartedSession")
    var autoDisableVpnOnRuBypassApp by configurationStore.boolean("autoDisableVpnOnRuBypassApp")
    var autoDisableVpnByRuAppStartedSession by configurationStore.boolean("autoDisableVpnByRuAppStartedSession")

    // Networks
    var networkVpnSession by configurationStore.boolean("networkVpnSession")
    var networkVpnAutoEnabled by configurationStore.boolean("networkVpnAutoEnabled")
    var networkVpnHomeWifiEnabled by configurationStore.boolean("networkVpnHomeWifiEnabled")
    /**
     * The only setting in this group that starts on, true unless set.
     */
    var networkVpnMobileFallbackAuto by configurationStore.boolean("networkVpnMobileFallbackAuto") { true }

    // Modem mode and the root hotspot bridge
    var modemMode by configurationStore.boolean("modemMode")
    var modemRootHotspotForward by configurationStore.boolean("modemRootHotspotForward")
    var modemRootHotspotAutoOnVpn by configurationStore.boolean("modemRootHotspotAutoOnVpn")
    var modemRootHotspotRulesPendingCleanup by configurationStore.boolean("modemRootHotspotRulesPendingCleanup")
    var modemRootHotspotCleanupScript by configurationStore.string("modemRootHotspotCleanupScript")
    var modemSamsungHotspot5Ghz by configurationStore.boolean("modemSamsungHotspot5Ghz")

    /**
     * True only with both modem mode and root hotspot forwarding on.
     */
    fun modemRootHotspotBridgeActive() = modemMode && modemRootHotspotForward

    // Subscriptions
    var subscriptionAutoUpdateIntervalHours by configurationStore.int("subscriptionAutoUpdateIntervalHours") { 12 }
    var subscriptionTimeoutBypass by configurationStore.boolean("subscriptionTimeoutBypass") { true }
    var subscriptionUnifiedAutoSelect by configurationStore.boolean("subscriptionUnifiedAutoSelect")
    var showSubscriptionChangeDialog by configurationStore.boolean("showSubscriptionChangeDialog")
    var globalUserAgent by configurationStore.string("globalUserAgent")

    // Lists and pings
    var hideManualGroup by configurationStore.boolean("hideManualGroup")
    var showLegacyAutoBalancer by configurationStore.boolean("showLegacyAutoBalancer")
    var showPingDialog by configurationStore.boolean("showPingDialog")
    var showFullPingErrors by configurationStore.boolean("showFullPingErrors")
    var showPingAllButton by configurationStore.boolean("showPingAllButton")
    var useServerDescription by configurationStore.boolean("useServerDescription") { true }
    var useLegacyConnectionCheck by configurationStore.boolean("useLegacyConnectionCheck")
    var modernServerPickerKeepScroll by configurationStore.boolean("modernServerPickerKeepScroll") { true }
    var modernServerPickerScrollPosition by configurationStore.int("modernServerPickerScrollPosition")
    var modernServerPickerScrollOffset by configurationStore.int("modernServerPickerScrollOffset")
    var modernHomeShowEditServer by configurationStore.boolean("modernHomeShowEditServer")
    var modernHomeEditServerUnlocked by configurationStore.boolean("modernHomeEditServerUnlocked")

    /** The edit-server switch shows once unlocked, and stays while it is on so it can be turned off. */
    fun modernHomeEditServerToggleVisible() = modernHomeEditServerUnlocked || modernHomeShowEditServer

    // Look
    var appTheme by configurationStore.int("appTheme") { 22 }
    var themeAppearance by configurationStore.int("themeAppearance")
    var themeLightDim by configurationStore.int("themeLightDim")
    var customPalette by configurationStore.string("customPalette")
    var appFont by configurationStore.string("appFont") { "standard" }
    var appIconId by configurationStore.string("appIconId") { "default" }
    var customAppIcon by configurationStore.string("customAppIcon")
    var customAppIconActive by configurationStore.boolean("customAppIconActive")
    /**
     * Blur, transparency and fps start at 50, 50 and 60 unless set.
     */
    var liquidGlassBlur by configurationStore.int("liquidGlassBlur") { 50 }
    var liquidGlassTransparency by configurationStore.int("liquidGlassTransparency") { 50 }
    var liquidGlassFps by configurationStore.int("liquidGlassFps") { 60 }
    var liquidGlassReduceLoad by configurationStore.boolean("liquidGlassReduceLoad")
    var liquidGlassApplyAccent by configurationStore.boolean("liquidGlassApplyAccent")
    var vpnButtonStyle by configurationStore.string("vpnButtonStyle") { "default" }
    var vpnButtonSize by configurationStore.int("vpnButtonSize") { 50 }
    var customVpnIcon by configurationStore.string("customVpnIcon")
    var connectAnimation by configurationStore.string("connectAnimation") { "standard" }
    var trafficIndicatorColor by configurationStore.string("trafficIndicatorColor")
    var showBottomBar by configurationStore.boolean("showBottomBar")
    var firstLaunchHintShown by configurationStore.boolean("firstLaunchHintShown")
    var welcomeOnboardingCompleted by configurationStore.boolean("welcomeOnboardingCompleted")

    // Cabinet
    var showCabinetButton by configurationStore.boolean("showCabinetButton") { true }
    var cabinetButtonPosition by configurationStore.string("cabinetButtonPosition") { "under_settings" }
    var cabinetOpenMode by configurationStore.string("cabinetOpenMode") { "ask" }
    var showCabinetWebAction by configurationStore.boolean("showCabinetWebAction") { true }
    /**
     * CabinetWebChrome reads this as a percent of 96 dp, clamped to 0..100, so 50 moves the pill
     * down 48 dp.
     */
    var cabinetWebActionTop by configurationStore.int("cabinetWebActionTop")
    var cabinetNotifyBackgroundEnabled by configurationStore.boolean("cabinetNotifyBackgroundEnabled") { true }
    var cabinetNotifyIntervalMinutes by configurationStore.int("cabinetNotifyIntervalMinutes") { 10 }

    // App updates and the rest
    var disableUpdates by configurationStore.boolean("disableUpdates")
    var debugFakeUpdateDialog by configurationStore.boolean("debugFakeUpdateDialog")
    var lastPromptedAppUpdateVersionCode by configurationStore.int("lastPromptedAppUpdateVersionCode")
    var pendingAppUpdateJson by configurationStore.string("pendingAppUpdateJson")
    // The update manifest's URL in place of the update site's (blank: the site's own).
    var appUpdateSiteUrl by configurationStore.string("appUpdateSiteUrl")
    var zapretStrategiesRepoUrl by configurationStore.string("zapretStrategiesRepoUrl")
}
