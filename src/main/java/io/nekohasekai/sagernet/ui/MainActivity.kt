/*
 * Runs the app's main screen: it binds to the background service through SagerConnection, receives
 * state, speed, traffic and selector callbacks, and shows them on the VPN button, the stats bar
 * and the modern home header, path row and check marks. changeState is the single place where a
 * new service state is written to DataStore.serviceState, and most other methods read that value
 * back instead of asking the service. Preference changes arrive through
 * onPreferenceDataStoreChanged and repaint the background, the button or the layout. The modern
 * settings overlay keeps its pages on the activity's fragment back stack, with a back callback
 * registered above the one from onCreate. Lifecycle pairs matter: onCreate inflates the binding
 * before any view access, onStart and onStop add and remove the listeners and the cabinet poll
 * loop, and onDestroy unregisters what onCreate registered.
 */
package io.nekohasekai.sagernet.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.RenderEffect
import android.graphics.Shader
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.RemoteException
import android.os.SystemClock
import android.text.format.Formatter
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.ColorRes
import androidx.annotation.IdRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.commit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceDataStore
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import io.nekohasekai.sagernet.GroupType
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.aidl.SpeedDisplayData
import io.nekohasekai.sagernet.aidl.TrafficData
import io.nekohasekai.sagernet.bg.AutoVpnByAppController
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.CabinetNotifyWorker
import io.nekohasekai.sagernet.bg.SagerConnection
import io.nekohasekai.sagernet.bg.SubscriptionQuickTileService
import io.nekohasekai.sagernet.cabinet.CabinetProject
import io.nekohasekai.sagernet.cabinet.CabinetTokenStore
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.SubscriptionBean
import io.nekohasekai.sagernet.database.SubscriptionUserinfoParse
import io.nekohasekai.sagernet.database.preference.OnPreferenceDataStoreChangeListener
import io.nekohasekai.sagernet.databinding.LayoutMainBinding
import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.fmt.KryoConverters
import io.nekohasekai.sagernet.fmt.PluginEntry
import io.nekohasekai.sagernet.group.GroupInterfaceAdapter
import io.nekohasekai.sagernet.group.GroupUpdater
import io.nekohasekai.sagernet.group.SubscriptionAutoBalancer
import io.nekohasekai.sagernet.group.SubscriptionGlobalIntervalTrigger
import io.nekohasekai.sagernet.group.SubscriptionUpdateNotifier
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.ViewPressAnimation
import io.nekohasekai.sagernet.ktx.alert
import io.nekohasekai.sagernet.ktx.applyProfileDisplayName
import io.nekohasekai.sagernet.ktx.launchCustomTab
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.parseProxies
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ktx.setFlatCountryFlag
import io.nekohasekai.sagernet.tv.TvReceiveServer
import io.nekohasekai.sagernet.ui.settings.ModemRootHotspotToggleHelper
import io.nekohasekai.sagernet.update.AppUpdateChecker
import io.nekohasekai.sagernet.update.AppUpdateDialogs
import io.nekohasekai.sagernet.update.AppUpdateNotifier
import io.nekohasekai.sagernet.utils.CustomPalette
import io.nekohasekai.sagernet.utils.HomeEffects
import io.nekohasekai.sagernet.utils.Theme
import io.nekohasekai.sagernet.widget.CreeperExplosion
import io.nekohasekai.sagernet.widget.GlassBlurEngine
import io.nekohasekai.sagernet.widget.LiquidGlass
import io.nekohasekai.sagernet.widget.LockableNestedScrollView
import io.nekohasekai.sagernet.widget.ModernPathThreadView
import io.nekohasekai.sagernet.widget.TrafficBarStyle
import io.nekohasekai.sagernet.widget.VpnButtonTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moe.matsuri.nb4a.utils.Util
import moe.matsuri.nb4a.utils.toBytesString
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import kotlin.system.measureNanoTime
import kotlin.time.Duration.Companion.nanoseconds

/**
 * Implements SagerConnection.Callback to get service state, speed, traffic and selector updates,
 * and OnPreferenceDataStoreChangeListener to react to setting keys; onCreate registers the
 * activity for both and onDestroy removes it.
 */
class MainActivity : ThemedActivity(),
    SagerConnection.Callback,
    OnPreferenceDataStoreChangeListener {

    /**
     * Assigned in onCreate before setContentView; as a lateinit, any access before that throws
     * instead of returning null.
     */
    lateinit var binding: LayoutMainBinding

    /**
     * Holds the key built by applyMainThemeBackground for the last background it painted; null
     * until the first call, so that call always paints.
     */
    private var lastAppliedThemeBgKey: String? = null
    /**
     * Registered in onCreate for the cabinet badge-changed action as not exported, and
     * unregistered in onDestroy inside a try because unregistering a receiver that is not
     * registered throws.
     */
    private val cabinetBadgeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshCabinetNotifyBadge()
        }
    }

    /**
     * Drives the slow horizontal drift of the TrueNet wallpaper; onStop pauses it, onResume
     * resumes it, and a background change or onDestroy cancels it.
     */
    private var truenetWallpaperAnimator: ObjectAnimator? = null
    /**
     * The AnimatorSet of the connected wave; while it runs, startFabWaveAnimation only makes the
     * wave visible, and stopFabWaveAnimation cancels it and sets it back to null.
     */
    var fabWaveAnimator: AnimatorSet? = null
    /**
     * These four resting paddings are read from the layout once, on the first
     * applyHomePageWindowInsets call, so every later insets pass starts from the same values and
     * repeated passes do not add up.
     */
    private var fabContainerBaseTopPadding: Int? = null
    private var fabContainerBaseBottomPadding: Int? = null
    private var modernHeaderBarBaseTopPadding: Int? = null
    private var homeScrollBaseBottomPadding: Int? = null
    /**
     * The first argument is the connection id that onStart sets again; onStop switches it to 3
     * while the activity is hidden.
     */
    private val connection = SagerConnection(2, true)
    /**
     * The launcher is started with null input; a true result is treated as a refusal and shows the
     * permission-denied snackbar.
     */
    private val connect = registerForActivityResult(VpnRequestActivity.StartService()) {
        if (it) snackbar(getString(R.string.vpn_permission_denied)).show()
    }
    /**
     * Exists only in the compact modern home style: applyModernHomeShell creates it once and
     * reuses it, and detaches and clears it when that style is left or in onDestroy.
     */
    var compactHomeController: ModernCompactHomeController? = null
    /**
     * The live path probe loop; probeModernPath checks after each suspension that this job is
     * still active, so a probe from a stopped loop does not repaint the row.
     */
    private var pathMonitorJob: Job? = null
    /**
     * Rewrites the connection duration once per second while connected; cancelled and cleared on
     * any state that is not connected.
     */
    private var vpnTimerJob: Job? = null
    /**
     * Last received proxy rate from cbSpeedUpdate; reset to 0 when a new connection starts or a
     * speed update arrives while disconnected.
     */
    private var lastRxRateProxy: Long = 0L
    /**
     * elapsedRealtime when the received proxy rate first fell to 25 or below in the current low
     * streak; 0 means no low streak, and any higher rate clears it.
     */
    private var lastBadProxyRxAt: Long = 0L
    /**
     * elapsedRealtime when the received proxy rate first reached 200 or more in the current high
     * streak; 0 means no high streak, and any lower rate clears it.
     */
    private var lastLiveProxyRxAt: Long = 0L
    /**
     * Session totals copied from the latest speed update and shown by
     * updateModernSessionTrafficText; both reset to 0 when a new connection comes up.
     */
    private var sessionRxTotalBytes: Long = 0L
    private var sessionTxTotalBytes: Long = 0L
    // The state last shown here: the service stores each new state in DataStore before telling clients.
    private var shownState = BaseService.State.Idle
    // An active connection dropped with the kill switch on: the banner stays until the next start.
    private var killSwitchTriggered = false
    /**
     * At most one diagnostic run at a time: runModernConnectionDiagnostics refuses to start while
     * this job is active, and changeState cancels it when the connection drops.
     */
    private var modernConnectionDiagJob: Job? = null
    /**
     * elapsedRealtime of the last legacy path probe, used to space legacy probes at least 2500 ms
     * apart.
     */
    private var lastLegacyDiagAt = 0L
    /**
     * These three are reset to 0 and to the current time whenever startModernPathMonitor starts or
     * restarts the loop.
     */
    private var modernUrlOkStreak = 0
    private var modernUrlFailStreak = 0
    private var modernPingStartAt = 0L
    /**
     * Each refreshModernServerCard call cancels the previous job, so a slower, older load cannot
     * overwrite a newer card.
     */
    private var refreshModernServerCardJob: Job? = null
    /**
     * The foreground cabinet poll loop started in onStart and cancelled in onStop.
     */
    private var cabinetForegroundPollJob: Job? = null
    /**
     * The endless pulse on the cabinet badge dot that is currently shown; its target is compared
     * so the same dot is not restarted.
     */
    private var cabinetNotifyBadgePulse: ObjectAnimator? = null
    /**
     * Created the first time checkPlayStoreUpdateOnStart runs and reused afterwards.
     */
    private var appUpdateManager: AppUpdateManager? = null
    /**
     * The last real update found by a check; displayedUpdateInfo uses it first and falls back to
     * the debug fake.
     */
    private var pendingUpdateInfo: UpdateInfo? = null
    /** Guards against showing the update dialog twice. */
    private var appUpdateDialogShowing = false
    /**
     * Stopped before a new server starts and when the receive dialog is dismissed, so at most one
     * runs at a time.
     */
    private var tvReceiveServer: TvReceiveServer? = null
    /**
     * Set when the UI mode changes while the overlay is open but fragment state is already saved;
     * onStart clears it and dismisses the overlay then.
     */
    private var pendingDismissModernSettingsOverlayAfterUiMode = false
    /**
     * True during the root page's exit animation so further back presses return at once instead of
     * starting it again.
     */
    private var modernSettingsOverlayIsClosing = false
    /**
     * At most one overlay back callback is registered: registering removes the old one first, and
     * unregistering clears this field.
     */
    private var settingsOverlayTopBackCallback: OnBackPressedCallback? = null
    /**
     * Each group event hops to the main dispatcher and tells the compact controller to reload;
     * when no controller exists the events do nothing. onStart adds it in the modern style and
     * onStop removes it.
     */
    private val modernHomeGroupListener = object : GroupManager.Listener {
        override suspend fun groupAdd(group: ProxyGroup): Unit = onMainDispatcher {
            compactHomeController?.onSubscriptionGroupsChanged()
        }

        override suspend fun groupUpdated(group: ProxyGroup): Unit = onMainDispatcher {
            compactHomeController?.onSubscriptionGroupsChanged()
        }

        override suspend fun groupUpdated(groupId: Long): Unit = onMainDispatcher {
            compactHomeController?.onSubscriptionGroupsChanged()
        }

        override suspend fun groupRemoved(groupId: Long): Unit = onMainDispatcher {
            compactHomeController?.onSubscriptionGroupsChanged()
        }
    }
    /**
     * Added to ProfileManager together with the group listener in onStart and removed in onStop.
     */
    private val modernHomeProfileListener = ModernHomeProfileListener(this)
    /**
     * Launched with a match-all type from handleAddProfileMenuItem; a null uri, returned when the
     * picker is cancelled, is ignored.
     */
    private val modernAddImportFile = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) processModernAddMenuImportUri(this, uri)
    }

    var lastAnnounceFullText: CharSequence = ""

    /** True while the home page (classic configuration or modern home) is shown. */
    private val isConfigurationHome
        get() = supportFragmentManager.findFragmentById(R.id.fragment_holder)
            .let { it is ConfigurationFragment || it is ModernHomeFragment }

    /**
     * Slides the server title 18 px up while fading it out over 160 ms, refreshes the card and
     * subscription row while it is invisible, then brings it in from 22 px below over 220 ms;
     * without a title view it only refreshes.
     */
    internal fun animateAutoBalancerDisconnectTitle() {
        val title = binding.modernServerTitle
        if (title == null) {
            refreshModernServerCard()
            refreshModernHomeSubscriptionUi()
            return
        }
        // Cancelling first keeps two quick calls from stacking their animations and end actions.
        title.animate().cancel()
        title.animate()
            .translationY(-18f)
            .alpha(0f)
            .setDuration(160L)
            .withEndAction {
                title.translationY = 22f
                refreshModernServerCard()
                refreshModernHomeSubscriptionUi()
                title.animate()
                    .translationY(0f)
                    .alpha(1f)
                    .setDuration(220L)
                    .start()
            }
            .start()
    }

    /**
     * Decides in order: disabled updates clear everything, an enabled debug fake wins over the
     * check result, a null result clears the stored update, and a real result is stored, shown and
     * kept in the ongoing notice. The dialog only opens when showDialog is true.
     */
    fun applyAppUpdateResult(result: AppUpdateChecker.Result?, showDialog: Boolean) {
        if (DataStore.disableUpdates) {
            AppUpdateNotifier.cancel()
            pendingUpdateInfo = null
            refreshUpdatePromoUi()
            return
        }
        // A debug-only fake update takes priority over the real check result
        val fakeInfo = fakeUpdateInfoForDebug()
        if (fakeInfo != null) {
            pendingUpdateInfo = fakeInfo
            refreshUpdatePromoUi()
            if (showDialog) {
                promptAppUpdateDialog(toCheckerResult(fakeInfo))
            }
            return
        }
        // A null result means the check found no update, so the stored one, the notice and the
        // badges are all cleared.
        if (result == null) {
            AppUpdateChecker.clearPendingUpdate()
            AppUpdateNotifier.cancel()
            pendingUpdateInfo = null
            refreshUpdatePromoUi()
            return
        }
        // Stored before it is shown, so maybeShowUpdateDialogFromIntent and showUpdateDialog can
        // later load the same result.
        AppUpdateChecker.persistPendingUpdate(result)
        applyPendingAppUpdate(result)
        AppUpdateNotifier.syncOngoing(result)
        if (showDialog) {
            promptAppUpdateDialog(result)
        }
    }

    /**
     * At most one of the two cabinet slots is visible. For example, with the near-subscription
     * position chosen but the subscription row gone, the button shows in the header; with the
     * button switched off, both slots are hidden.
     */
    fun applyCabinetButtonPlacement() {
        if (!Theme.isModernHomeStyle()) {
            return
        }
        val showCabinetButton = DataStore.showCabinetButton
        val nearSubscription = DataStore.cabinetButtonPosition == "near_subscription"
        val subscriptionVisible = binding.modernSubscriptionWrap?.visibility == View.VISIBLE
        // The button sits next to the subscription only when that row is actually shown
        val showNearSubscription = showCabinetButton && nearSubscription && subscriptionVisible
        val showInHeader = showCabinetButton && !showNearSubscription
        binding.modernBtnProfileWrap?.visibility = if (showInHeader) View.VISIBLE else View.GONE
        binding.modernBtnProfile?.visibility = if (showInHeader) View.VISIBLE else View.GONE
        binding.modernBtnProfileSubWrap?.visibility = if (showNearSubscription) View.VISIBLE else View.GONE
        binding.modernBtnProfileSub?.visibility = if (showNearSubscription) View.VISIBLE else View.GONE
    }

    /**
     * Picks how an announce row responds to taps: plain text, a connection test, or opening the
     * add-server menu when there are no servers.
     */
    enum class ModernAnnounceInteraction {
        SUBSCRIPTION_PLAIN,
        TAP_CONNECTION_TEST,
        NO_SERVERS_OPEN_ADD_MENU
    }


    /**
     * The halo exists only in the true-slash button style and the glow also needs rich animations
     * outside the TrueNet style; both wait for layout when their views have no size yet, since the
     * halo and the glow's centre depend on measured sizes.
     */
    private fun applyConnectedEffects(connected: Boolean) {
        val trueSlashStyle = VpnButtonTheme.isTrueSlashStyle
        val richAnimations = HomeEffects.richAnimations(this)
        val accentColor = VpnButtonTheme.accentColor()
        binding.fabHalo?.setAccent(accentColor)
        binding.connectedGlow?.accent = accentColor
        binding.fabHalo?.let { halo ->
            if (!trueSlashStyle) {
                halo.visibility = View.GONE
            } else {
                // Moving from GONE to INVISIBLE lets the halo be laid out and measured while it
                // stays unseen until showHalo runs.
                if (halo.visibility == View.GONE) {
                    halo.visibility = View.INVISIBLE
                }
                if (!connected) {
                    halo.setConnected(false, richAnimations)
                } else {
                    val showHalo = {
                        halo.visibility = View.VISIBLE
                        halo.setConnected(true, richAnimations)
                    }
                    // Wait for layout before starting the halo.
                    if (halo.width > 0) {
                        showHalo()
                    } else {
                        halo.post { showHalo() }
                    }
                }
            }
        }
        binding.connectedGlow?.let { glow ->
            if (trueSlashStyle && richAnimations && !Theme.isTrueNetStyle) {
                glow.visibility = View.VISIBLE
                val fab = binding.fab
                val root = binding.root
                val placeGlow = {
                    if (fab.height > 0 && root.height > 0) {
                        // Center the glow vertically on the FAB, relative to the root.
                        val fabLocation = IntArray(2)
                        val rootLocation = IntArray(2)
                        fab.getLocationInWindow(fabLocation)
                        root.getLocationInWindow(rootLocation)
                        val offset = (fabLocation[1] - rootLocation[1]).toFloat()
                        // The glow centre is the button's vertical middle as a share of the root
                        // height: a 100 px button 250 px below the root top in a 1000 px root
                        // gives (50 + 250) / 1000 = 0.3, always clamped to 0.05..0.6.
                        glow.centerY = ((fab.height / 2f + offset) / root.height).coerceIn(0.05f, 0.6f)
                    }
                    glow.setConnected(connected)
                }
                if (fab.height > 0 && root.height > 0) {
                    placeGlow()
                } else {
                    // If the sizes are still 0 after the posted pass, the centre keeps its last
                    // value but the connected state is still applied.
                    fab.post { placeGlow() }
                }
            } else {
                glow.setConnected(false)
                glow.visibility = View.GONE
            }
        }
    }

    /**
     * Captures the resting paddings once, then installs an insets listener that recomputes every
     * padding from those values on each pass; requestApplyInsets after a style or layout change
     * makes it run again.
     */
    private fun applyHomePageWindowInsets() {
        val fabContainer = binding.fabContainer
        val modernHomePageScroll = binding.modernHomePageScroll
        val modernHeaderBar = binding.modernHeaderBar
        if (fabContainerBaseBottomPadding == null) {
            fabContainerBaseBottomPadding = fabContainer.paddingBottom
        }
        if (fabContainerBaseTopPadding == null) {
            fabContainerBaseTopPadding = fabContainer.paddingTop
        }
        if (modernHeaderBarBaseTopPadding == null) {
            modernHeaderBarBaseTopPadding = modernHeaderBar.paddingTop
        }
        if (homeScrollBaseBottomPadding == null) {
            homeScrollBaseBottomPadding = modernHomePageScroll.paddingBottom
        }
        val fabBottomPadding = fabContainerBaseBottomPadding ?: 0
        val fabTopPadding = fabContainerBaseTopPadding ?: 0
        // The captured values are never null here since they were just read; the header falls back
        // to its dimension only in principle.
        val headerTopPadding = modernHeaderBarBaseTopPadding
            ?: resources.getDimensionPixelSize(R.dimen.modern_header_bar_padding_top)
        val homeScrollBottomPadding = homeScrollBaseBottomPadding ?: 0

        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            // Uses the largest bottom inset of the three kinds: a 48 px navigation bar with no
            // gesture inset gives 48. Only the compact list uses it, as bottom padding.
            val bottomInset = maxOf(
                insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom,
                insets.getInsets(WindowInsetsCompat.Type.mandatorySystemGestures()).bottom,
                insets.getInsets(WindowInsetsCompat.Type.tappableElement()).bottom
            )
            val gesturePad = if (Theme.isModernHomeStyle) {
                resources.getDimensionPixelSize(R.dimen.modern_home_bottom_inset_extra)
            } else {
                0
            }
            if (Theme.isModernHomeStyle) {
                // The compact style puts no lift under the floating button area; other modern
                // styles keep the resting bottom padding there.
                val homeFloatingLiftPx = if (Theme.isCompactHomeStyle) {
                    0
                } else {
                    fabBottomPadding
                }
                fabContainer.setPadding(
                    fabContainer.paddingLeft,
                    0,
                    fabContainer.paddingRight,
                    homeFloatingLiftPx
                )
                // On API 35 and above the status bar height is added to the header's resting top
                // padding; below that the header keeps only the resting value.
                val modernHeaderTopPadding = headerTopPadding + if (Build.VERSION.SDK_INT >= 35) {
                    statusInsets.top
                } else {
                    0
                }
                if (modernHeaderBar != null) {
                    modernHeaderBar.setPadding(
                        modernHeaderBar.paddingLeft,
                        modernHeaderTopPadding,
                        modernHeaderBar.paddingRight,
                        modernHeaderBar.paddingBottom
                    )
                }
                if (Theme.isCompactHomeStyle) {
                    modernHomePageScroll?.setPadding(
                        modernHomePageScroll.paddingLeft,
                        modernHomePageScroll.paddingTop,
                        modernHomePageScroll.paddingRight,
                        0
                    )
                    // Keep list flush above nav/gesture inset; only pad scroll content for last row.
                    val scroll = binding.modernCompactList
                    if (scroll != null) {
                        val lp = scroll.layoutParams as? ViewGroup.MarginLayoutParams
                        // The margin is only rewritten when it is not already 0, which avoids a
                        // needless layout request on every insets pass.
                        if (lp != null && lp.bottomMargin != 0) {
                            lp.bottomMargin = 0
                            scroll.layoutParams = lp
                        }
                        // With clipping off, content scrolls through the bottom padding, so the
                        // last row can still scroll up above the navigation or gesture area.
                        scroll.clipToPadding = false
                        scroll.setPadding(
                            scroll.paddingLeft,
                            scroll.paddingTop,
                            scroll.paddingRight,
                            bottomInset
                        )
                    }
                } else {
                    modernHomePageScroll?.setPadding(
                        modernHomePageScroll.paddingLeft,
                        modernHomePageScroll.paddingTop,
                        modernHomePageScroll.paddingRight,
                        0
                    )
                }
            } else {
                // Classic layouts keep their resting padding.
                fabContainer.setPadding(
                    fabContainer.paddingLeft,
                    fabTopPadding,
                    fabContainer.paddingRight,
                    fabBottomPadding
                )
                if (modernHeaderBar != null) {
                    modernHeaderBar.setPadding(
                        modernHeaderBar.paddingLeft,
                        headerTopPadding,
                        modernHeaderBar.paddingRight,
                        modernHeaderBar.paddingBottom
                    )
                }
                modernHomePageScroll?.setPadding(
                    modernHomePageScroll.paddingLeft,
                    modernHomePageScroll.paddingTop,
                    modernHomePageScroll.paddingRight,
                    homeScrollBottomPadding
                )
            }
            // The insets are returned unconsumed so child views still receive them.
            insets
        }
    }

    /**
     * Applies the home background for the current theme; [force] re-applies it even when
     * the theme key is unchanged.
     */
    private fun applyMainThemeBackground(force: Boolean = false) {
        // Both views are optional in the layout; without either, no background is applied at all.
        val wall = binding.truenetWallpaper ?: return
        val scrim = binding.truenetWallScrim ?: return
        val dataStore = DataStore
        // Any change in the appearance settings, the two style flags or the background resource
        // yields a new key and forces a repaint.
        val themeKey = buildString {
            append(dataStore.appTheme)
            append('|')
            append(dataStore.themeAppearance)
            append('|')
            append(dataStore.liquidGlassTransparency)
            append('|')
            append(dataStore.liquidGlassBlur)
            append('|')
            append(Theme.isTrueNetStyle)
            append('|')
            append(Theme.isModernHomeStyle)
            append('|')
            append(Theme.currentBackgroundRes())
            append('|')
            append("lg-restore")
        }
        // For an unchanged key only the TrueNet drift is restarted if it is not running, so
        // onResume can call this cheaply.
        if (!force && themeKey == lastAppliedThemeBgKey) {
            if (Theme.isTrueNetStyle) {
                ensureTruenetWallpaperMotion(wall)
            }
            return
        }
        lastAppliedThemeBgKey = themeKey
        // Cancelling before the repaint lets the drift start again from its left edge in the
        // TrueNet branch.
        truenetWallpaperAnimator?.cancel()
        truenetWallpaperAnimator = null

        // TrueNet style: a fixed wallpaper with a scrim over a transparent root, blurred by 24 px
        // through RenderEffect, which exists only from API 31.
        if (Theme.isTrueNetStyle) {
            wall.background = null
            wall.setImageResource(R.drawable.datoshi_bg1)
            wall.visibility = View.VISIBLE
            scrim.setBackgroundResource(R.drawable.bg_truenet_scrim)
            scrim.visibility = View.VISIBLE
            binding.root.setBackgroundColor(Color.TRANSPARENT)
            if (Build.VERSION.SDK_INT >= 31) {
                wall.setRenderEffect(RenderEffect.createBlurEffect(24f, 24f, Shader.TileMode.CLAMP))
            }
            wall.scaleX = 1f
            wall.scaleY = 1f
            ensureTruenetWallpaperMotion(wall)
        } else if (Theme.isModernHomeStyle) {
            if (Build.VERSION.SDK_INT >= 31) {
                wall.setRenderEffect(null)
            }
            wall.background = null
            wall.scaleX = 1f
            wall.scaleY = 1f
            wall.translationX = 0f
            val resId = Theme.currentBackgroundRes()
            // Liquid glass with a blur above 0 frosts the wallpaper and attaches the live blur to
            // the settings overlay when it is open, otherwise to the root with the current
            // background.
            if (Theme.usesLiquidGlass() && DataStore.liquidGlassBlur > 0) {
                LiquidGlass.applyHomeFrost(wall, resId, scrim)
                binding.root.setBackgroundColor(Color.TRANSPARENT)
                if (binding.modernSettingsOverlay.visibility == View.VISIBLE) {
                    attachGlassBlurTo(binding.modernSettingsOverlay)
                } else {
                    GlassBlurEngine.attach(binding.root, wall, resId)
                }
            } else {
                // Drop any live blur before repainting the plain background.
                runCatching { GlassBlurEngine.detach(binding.root) }
                LiquidGlass.applyHomeFrost(wall, resId, scrim)
                wall.setImageDrawable(null)
                wall.visibility = View.GONE
                scrim.visibility = View.GONE
                binding.root.setBackgroundResource(resId)
            }
            // Each card, pill and header button gets its glass surface kind before applySurfaces
            // styles the whole tree.
            binding.modernSubscriptionCard?.let {
                LiquidGlass.bind(it, LiquidGlass.Kind.PILL)
                LiquidGlass.markHideBehindSheet(it)
            }
            binding.modernTroubleshoot?.let {
                LiquidGlass.bind(it, LiquidGlass.Kind.PILL)
                LiquidGlass.markHideBehindSheet(it)
            }
            binding.modernServerCard?.let {
                LiquidGlass.bind(it, LiquidGlass.Kind.CARD)
                LiquidGlass.markHideBehindSheet(it)
            }
            binding.modernBtnSettings?.let {
                LiquidGlass.bind(it, LiquidGlass.Kind.NAV)
            }
            binding.modernBtnKey?.let {
                LiquidGlass.bind(it, LiquidGlass.Kind.NAV)
            }
            binding.modernBtnProfile?.let {
                LiquidGlass.bind(it, LiquidGlass.Kind.NAV)
            }
            binding.modernBtnProfileSub?.let { LiquidGlass.bind(it, LiquidGlass.Kind.NAV) }
            LiquidGlass.applySurfaces(binding.root)
            applyModernSpeedColors()
            Theme.applyLightDimOverlay(binding.root)
        } else {
            if (Build.VERSION.SDK_INT >= 31) {
                wall.setRenderEffect(null)
            }
            wall.background = null
            wall.setImageDrawable(null)
            wall.scaleX = 1f
            wall.scaleY = 1f
            wall.translationX = 0f
            wall.visibility = View.GONE
            scrim.visibility = View.GONE
            binding.root.setBackgroundResource(Theme.currentBackgroundRes())
            Theme.applyLightDimOverlay(binding.root)
        }
        // Runs in every branch so the settings overlay always matches the current background.
        refreshModernSettingsOverlayBackground()
    }

    /**
     * Sets up one announce row: SUBSCRIPTION_PLAIN makes it inert with no ripple,
     * TAP_CONNECTION_TEST runs a test or the diagnostics, and NO_SERVERS_OPEN_ADD_MENU opens the
     * add menu anchored on the row.
     */
    internal fun applyModernAnnounceRowInteraction(
        view: TextView,
        interaction: ModernAnnounceInteraction
    ) {
        when (interaction) {
            ModernAnnounceInteraction.SUBSCRIPTION_PLAIN -> {
                view.isClickable = false
                view.isFocusable = false
                view.background = null
                view.setOnClickListener(null)
            }

            ModernAnnounceInteraction.TAP_CONNECTION_TEST -> {
                view.isClickable = true
                view.isFocusable = true
                val outValue = TypedValue()
                // Resolves the theme's selectable background so the row shows the standard ripple;
                // true follows attribute references to the final resource.
                theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                view.setBackgroundResource(outValue.resourceId)
                view.setOnClickListener {
                    // A connected tap runs the stats bar test; otherwise the full diagnostics run,
                    // which themselves ask the user to connect first.
                    if (DataStore.serviceState.connected) {
                        binding.stats.testConnection()
                    } else {
                        runModernConnectionDiagnostics()
                    }
                }
            }

            ModernAnnounceInteraction.NO_SERVERS_OPEN_ADD_MENU -> {
                view.isClickable = true
                view.isFocusable = true
                val outValue = TypedValue()
                theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                view.setBackgroundResource(outValue.resourceId)
                view.setOnClickListener { openAddConfigMenu(view) }
            }
        }
    }

    /**
     * Modern home: shows the connection checks row (hidden on TV).
     */
    private fun applyModernConnectionCheckMode() {
        // On TV both rows are hidden and the path loop stopped. Elsewhere the checks row is shown
        // and the path row hidden; while the checks row is visible, startModernPathMonitor and
        // applyModernPathForServiceState return at once, so tap-driven checks replace the live
        // path row.
        if (!Theme.isModernHomeStyle) return
        if (SagerNet.isTv()) {
            binding.modernChecksRow.visibility = View.GONE
            binding.modernPathRow.visibility = View.GONE
            stopModernPathMonitor()
            return
        }
        binding.modernChecksRow.visibility = View.VISIBLE
        binding.modernPathRow.visibility = View.GONE
        stopModernPathMonitor()
        resetModernCheckMarksIdle()
    }

    /**
     * Used to put the normal title colour back after the kill-switch banner is cleared.
     */
    private fun applyModernHeaderConnectedColor(connected: Boolean) {
        val titleView = binding.modernHeaderTitle ?: return
        val colorRes = if (connected) {
            R.color.modern_header_title_connected
        } else {
            R.color.modern_header_title
        }
        titleView.setTextColor(ColorStateList.valueOf(getColor(colorRes)))
    }

    /**
     * Modern home: locks the page scroll at the top; TV keeps page scrolling enabled.
     */
    private fun applyModernHomePartialScrollLock() {
        // Outside TV the home page scroll is locked and reset to the top; TV keeps scrolling on so
        // D-pad focus can move down the page.
        if (!Theme.isModernHomeStyle) return
        val homePageScroll = binding.modernHomePageScroll ?: return
        if (SagerNet.isTv()) {
            homePageScroll.isScrollingEnabled = true
            homePageScroll.setOnTouchListener(null)
            return
        }
        homePageScroll.isScrollingEnabled = false
        homePageScroll.setOnTouchListener(null)
        homePageScroll.scrollTo(0, 0)
    }

    /**
     * Wires the modern home header and cards; onCreate calls it before setContentView. TV shows
     * the connection test text and the app title in the header instead of the status.
     */
    private fun applyModernHomeShell() {
        if (!Theme.isModernHomeStyle()) return
        binding.fabContainer.minimumHeight = 0
        val tv = SagerNet.isTv()
        binding.connectionTestText.visibility = if (tv) View.VISIBLE else View.GONE
        if (tv) {
            binding.connectionTestText.text = getString(R.string.modern_tap_connection_test)
            binding.connectionTestText.isFocusable = true
            binding.connectionTestText.isClickable = true
            binding.tvVpnStatus?.visibility = View.VISIBLE
            binding.stats.clearTestResult()
            applyTvHomeBrandTitle()
            binding.modernAnnounceRefresh?.visibility = View.GONE
        }
        binding.modernHeaderBar.visibility = View.VISIBLE
        binding.modernSpeedRow.visibility = View.VISIBLE
        applyModernConnectionCheckMode()
        val compact = Theme.isCompactHomeStyle()
        // Outside the compact style, the troubleshoot and subscription rows keep their visibility,
        // which refreshModernHomeSubscriptionUi sets; the compact style hides them.
        binding.modernTroubleshoot.visibility =
            if (compact) View.GONE else binding.modernTroubleshoot.visibility
        binding.modernServerCard.visibility = if (compact) View.GONE else View.VISIBLE
        binding.modernSubscriptionWrap.visibility =
            if (compact) View.GONE else binding.modernSubscriptionWrap.visibility
        binding.menuButton.visibility = View.GONE
        binding.addConfigButtonContainer.visibility = View.GONE
        // The compact controller is created once and reused, and attachIfNeeded avoids attaching
        // twice.
        if (compact) {
            if (compactHomeController == null) {
                compactHomeController = ModernCompactHomeController(this)
            }
            compactHomeController?.attachIfNeeded()
        } else {
            compactHomeController?.detach()
            compactHomeController = null
            binding.modernCompactList?.visibility = View.GONE
        }

        binding.modernBtnSettings.setOnClickListener {
            ViewPressAnimation.play(it)
            openModernSettingsOverlay()
        }
        binding.modernBtnRefreshSub?.setOnClickListener { clickView ->
            ViewPressAnimation.play(clickView)
            // The selected id is read at tap time; when the service runs it is reloaded first with
            // a 300 ms pause. The selected profile's group is then refreshed only if it is also
            // the current profile, otherwise the updater is reconfigured.
            val selectedProxy = DataStore.selectedProxy
            lifecycleScope.launch {
                val service = SagerNet.started
                if (service) {
                    SagerNet.reloadServiceWrapper()
                    delay(300L)
                }
                if (selectedProxy != 0L && selectedProxy == DataStore.currentProfile) {
                    refreshSubscriptionForSelectedProfile()
                } else {
                    io.nekohasekai.sagernet.bg.SubscriptionUpdater.reconfigureUpdater()
                }
            }
        }
        val openProfile = View.OnClickListener {
            ViewPressAnimation.play(it)
            openCabinetProjectsActivity()
        }
        binding.modernBtnProfile.setOnClickListener(openProfile)
        binding.modernBtnProfileSub?.setOnClickListener(openProfile)
        applyCabinetButtonPlacement()
        refreshCabinetNotifyBadge()
        binding.modernBtnKey.setOnClickListener { clickView ->
            ViewPressAnimation.play(clickView)
            openAddConfigMenu(binding.modernBtnKey)
        }
        binding.modernUpdateBadge.setOnClickListener {
            displayedUpdateInfo()?.let { showUpdateDialog(it) }
        }
        binding.modernHeaderTitle.setOnClickListener {
            if (SagerNet.isTv()) return@setOnClickListener
            if (!DataStore.serviceState.connected) return@setOnClickListener
            binding.stats.testConnection()
        }
        binding.modernAnnounceRefresh.setOnClickListener {
            refreshSubscriptionForSelectedProfile()
        }
        binding.modernServerCard.setOnClickListener {
            if (Theme.isCompactHomeStyle()) return@setOnClickListener
            ModernServerPickerBottomSheet.show(this)
        }
        // The edit button is made unclickable at once to block double taps; with no selected
        // profile it is clickable again on the next frame, otherwise the button goes with the id
        // to ModernHomeShellLoadSettings on the default dispatcher.
        binding.modernServerEditBtn.setOnClickListener { editButton ->
            editButton.isClickable = false
            val profileId = DataStore.selectedProxy
            if (profileId <= 0) {
                editButton.post { editButton.isClickable = true }
                return@setOnClickListener
            }
            runOnDefaultDispatcher { ModernHomeShellLoadSettings(profileId, editButton, this@MainActivity)() }
        }

        binding.modernChecksRow.setOnClickListener {
            runModernConnectionDiagnostics()
        }
        binding.modernPathRow.setOnClickListener {
            if (!DataStore.serviceState.connected) return@setOnClickListener
            binding.stats.testConnection()
        }
        updateModernHomeLayout()
        applyModernHomePartialScrollLock()
        if (tv) applyTvDpadFocus()
    }

    /**
     * Maps a state to the path row: Connecting shows traffic flowing towards the server, a
     * connected state waits for internet, and any other state turns every node off; each case
     * stops the live loop first.
     */
    private fun applyModernPathForServiceState(state: BaseService.State, oldState: BaseService.State) {
        if (binding.modernPathRow.visibility != View.VISIBLE) return
        if (binding.modernChecksRow.visibility == View.VISIBLE) return
        when {
            state == BaseService.State.Connecting -> {
                stopModernPathMonitor()
                showModernPathConnecting()
            }
            state.connected -> {
                stopModernPathMonitor()
                showModernPathAwaitingInternet()
            }
            else -> {
                stopModernPathMonitor()
                resetModernPathIdle()
            }
        }
    }

    private fun applyModernSpeedColors() {
        val theme = Theme
        if (!theme.isModernHomeStyle()) return
        binding.modernSpeedUp?.setTextColor(theme.resolveColor(this, R.color.modern_speed_up))
        binding.modernSpeedDown?.setTextColor(theme.resolveColor(this, R.color.modern_speed_down))
    }

    /**
     * A null result clears the pending update; either way the badges are refreshed.
     */
    private fun applyPendingAppUpdate(result: AppUpdateChecker.Result?) {
        pendingUpdateInfo = result?.let { toUpdateInfo(it) }
        refreshUpdatePromoUi()
    }

    /**
     * In modern and TV layouts the stats bar is hidden, given zero size and moved at least 500 px
     * down so nothing of it can show; the classic layout restores a wrapping height only if it was
     * zeroed.
     */
    private fun applyStatsBarVisibilityForHome() {
        if (Theme.isModernHomeStyle() || Theme.isTelevisionUi() || SagerNet.isTv()) {
            binding.stats.setAllowShow(false)
            binding.stats.animate().cancel()
            binding.stats.performHide()
            binding.stats.visibility = View.GONE
            binding.stats.translationY = binding.stats.height.coerceAtLeast(500).toFloat()
            binding.stats.layoutParams = binding.stats.layoutParams.apply {
                height = 0
                width = 0
            }
        } else {
            binding.stats.setAllowShow(true)
            binding.stats.translationY = 0F
            if (binding.stats.layoutParams.height == 0) {
                binding.stats.layoutParams = binding.stats.layoutParams.apply {
                    height = ViewGroup.LayoutParams.WRAP_CONTENT
                    width = 0
                }
            }
            if (binding.stats.visibility != View.VISIBLE) {
                binding.stats.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Makes dialog views D-pad friendly: each is at least 56 dp tall (112 px at density 2.0) and
     * shows the TV focus drawable, as background when it has none or as foreground otherwise; the
     * first view then takes focus after layout.
     */
    private fun applyTvDialogFocus(vararg views: View) {
        views.forEach { view ->
            view.isFocusable = true
            view.isClickable = true
            view.minimumHeight = (56 * resources.displayMetrics.density).toInt()
            if (view.background == null) {
                view.setBackgroundResource(R.drawable.bg_tv_focusable)
            } else {
                view.foreground = ContextCompat.getDrawable(this, R.drawable.bg_tv_focusable)
            }
        }
        views.firstOrNull()?.post { views.first().requestFocus() }
    }

    /**
     * Builds the TV focus graph around the VPN button: left goes to the server card, down to the
     * test text, and the header buttons chain left and right. Touch mode focus is off so a tap
     * clicks instead of only focusing.
     */
    private fun applyTvDpadFocus() {
        if (!SagerNet.isTv()) return
        listOf(
            binding.modernBtnSettings,
            binding.modernBtnRefreshSub,
            binding.modernBtnKey,
            binding.modernBtnProfile,
            binding.modernServerCard,
            binding.modernSubscriptionCard,
            binding.modernAnnounceText,
            binding.fab,
            binding.connectionTestText,
        ).filterNotNull().forEach { view ->
            view.isFocusable = true
            view.isFocusableInTouchMode = false
            view.isClickable = true
        }
        binding.fab.nextFocusLeftId = R.id.modern_server_card
        binding.fab.nextFocusDownId = R.id.connection_test_text
        binding.connectionTestText.nextFocusUpId = R.id.fab
        binding.connectionTestText.nextFocusLeftId = R.id.modern_server_card
        binding.modernServerCard?.nextFocusRightId = R.id.fab
        binding.modernBtnSettings?.nextFocusRightId = R.id.modern_btn_refresh_sub
        binding.modernBtnRefreshSub?.nextFocusLeftId = R.id.modern_btn_settings
        binding.modernBtnRefreshSub?.nextFocusRightId = R.id.modern_btn_key
        binding.modernBtnKey?.nextFocusLeftId = R.id.modern_btn_refresh_sub
        binding.fab.post { binding.fab.requestFocus() }
    }

    /**
     * On TV the header shows the app name in the home primary colour rather than the connection
     * status.
     */
    internal fun applyTvHomeBrandTitle() {
        if (!SagerNet.isTv()) return
        binding.modernHeaderTitle?.apply {
            text = getString(R.string.app_name)
            setTextColor(
                ColorStateList.valueOf(
                    ContextCompat.getColor(this@MainActivity, R.color.modern_primary_on_home),
                ),
            )
        }
    }

    /**
     * Pads the update banner by 16 dp on the sides, the status bar plus 8 dp on top and 10 dp
     * below; at density 3 with a 72 px status bar the top becomes 96 px.
     */
    private fun applyUpdateBannerWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(binding.updateTopBanner) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            val density = resources.displayMetrics.density
            v.setPadding(
                (16 * density).toInt(),
                top + (8 * density).toInt(),
                (16 * density).toInt(),
                (10 * density).toInt(),
            )
            insets
        }
    }

    /**
     * Sizes the button, its progress ring, wave and halo from VpnButtonTheme. The halo is 1.55
     * times the button with equal negative margins so it stays centred: a 200 px button gives a
     * 310 px halo with -55 px margins.
     */
    private fun applyVpnButtonLayout() {
        if (!Theme.isModernHomeStyle()) return
        val theme = VpnButtonTheme
        val fabSize = theme.sizePx(this)
        val ringSize = theme.progressRingSizePx(this)
        val trackPx = theme.progressTrackThicknessPx(this)

        binding.fab.layoutParams = binding.fab.layoutParams.apply {
            width = fabSize
            height = fabSize
        }
        binding.fabProgress.layoutParams = binding.fabProgress.layoutParams.apply {
            width = ringSize
            height = ringSize
        }
        (binding.fabProgress as? CircularProgressIndicator)?.apply {
            indicatorSize = ringSize
            trackThickness = trackPx
        }

        binding.fabWave?.layoutParams?.let { params ->
            val wave = theme.waveSizePx(this@MainActivity)
            params.width = wave
            params.height = wave
            binding.fabWave?.layoutParams = params
        }
        // The wave's pivot is set after layout so scaling grows from its centre; a wave with no
        // size yet keeps its old pivot.
        binding.fabWave?.post {
            val wave = binding.fabWave ?: return@post
            if (wave.width > 0 && wave.height > 0) {
                wave.pivotX = wave.width / 2f
                wave.pivotY = wave.height / 2f
            }
        }
        binding.fabHalo?.layoutParams?.let { params ->
            val haloSize = (fabSize * 1.55f).toInt()
            params.width = haloSize
            params.height = haloSize
            if (params is ViewGroup.MarginLayoutParams) {
                val inset = -(haloSize - fabSize) / 2
                params.setMargins(inset, inset, inset, inset)
            }
            binding.fabHalo?.layoutParams = params
        }
        // In the true-slash style the halo is kept INVISIBLE rather than GONE so it has a size
        // when applyConnectedEffects shows it, and the ring takes the accent colour.
        if (theme.isTrueSlashStyle()) {
            binding.fabHalo?.let { halo ->
                if (halo.visibility == View.GONE) halo.visibility = View.INVISIBLE
            }
            (binding.fabProgress as? CircularProgressIndicator)?.setIndicatorColor(theme.accentColor())
        }
        binding.fab.requestLayout()
        binding.fabProgress.requestLayout()
        binding.fabHalo?.requestLayout()
    }

    /**
     * Classic layouts reserve a fixed minimum height for the timer, which hides as INVISIBLE when
     * disconnected; the modern layout reserves nothing and hides it as GONE.
     */
    private fun applyVpnTimerSlotStyle() {
        binding.vpnDurationTimer.apply {
            if (Theme.isModernHomeStyle()) {
                minimumHeight = 0
            } else {
                minimumHeight = resources.getDimensionPixelSize(R.dimen.vpn_timer_reserved_height)
            }
        }
    }

    /** Attaches the glass blur engine to the view when liquid-glass blur is enabled. */
    private fun attachGlassBlurTo(view: View) {
        // Does nothing unless liquid glass is in use with a blur above 0; otherwise the view gets
        // the blur, its surfaces are styled and the blur is redrawn at once.
        if (!Theme.usesLiquidGlass() || DataStore.liquidGlassBlur <= 0) return
        GlassBlurEngine.attach(view)
        LiquidGlass.applySurfaces(view)
        GlassBlurEngine.forceRefresh()
    }

    /**
     * Central sink for service states: it remembers the previous shown state, writes the new one
     * to DataStore.serviceState, which the rest of the activity reads, then updates the button,
     * stats bar, modern header, path row, auto-balancer display, duration timer and wave.
     */
    private fun changeState(
        state: BaseService.State,
        msg: String? = null,
        animate: Boolean = false,
    ) {
        val prev = shownState
        shownState = state
        DataStore.serviceState = state
        binding.fab.changeState(state, prev, animate)
        applyStatsBarVisibilityForHome()
        binding.stats.changeState(state)
        // The palette is applied after the next layout pass so it sees the views in their new
        // state.
        binding.root.post { CustomPalette.apply(binding.root) }
        if (!state.connected) {
            binding.stats.updateSpeed(0L, 0L)
            if (Theme.isModernHomeStyle()) {
                val none = getString(R.string.speed, Formatter.formatFileSize(this, 0L))
                binding.modernSpeedUp?.text = "▲  $none"
                binding.modernSpeedDown?.text = "▼  $none"
                applyModernSpeedColors()
            }
        }

        if (Theme.isModernHomeStyle()) {
            // A change in connectedness clears the check marks; a drop also cancels any diagnostic
            // run so it cannot finish against a dead connection.
            if (state.connected != prev.connected) {
                resetModernCheckMarksIdle()
                if (prev.connected && !state.connected) {
                    modernConnectionDiagJob?.cancel()
                    modernConnectionDiagJob = null
                }
            }
            applyModernPathForServiceState(state, prev)
            // A fresh connection starts the session counters and received-traffic streaks from
            // zero.
            if (state.connected && !prev.connected) {
                sessionTxTotalBytes = 0L
                sessionRxTotalBytes = 0L
                lastLiveProxyRxAt = 0L
                lastBadProxyRxAt = 0L
                lastRxRateProxy = 0L
                updateModernSessionTrafficText()
            }
            if (state.connected && !SagerNet.isTv) {
                binding.modernHeaderTitle.text = getString(R.string.vpn_connected)
                binding.modernHeaderTitle.setTextColor(
                    ColorStateList.valueOf(ContextCompat.getColor(this, R.color.modern_header_title))
                )
            }
            // The kill-switch banner shows from the drop of an active connection until the next start,
            // over the states that follow the drop; a start that fails never connected.
            if (state.started) {
                if (killSwitchTriggered) applyModernHeaderConnectedColor(false)
                killSwitchTriggered = false
            } else if (prev.connected) {
                killSwitchTriggered = DataStore.killSwitchEnabled && !SagerNet.isTv
            }
            if (killSwitchTriggered) {
                binding.modernHeaderTitle.text = getString(R.string.kill_switch_triggered_banner)
                binding.modernHeaderTitle.setTextColor(
                    ColorStateList.valueOf(ContextCompat.getColor(this, R.color.material_red_500))
                )
            }
            // Refreshing on Connecting lets an auto balancer show its picking-node subtitle while
            // it connects.
            if (state == BaseService.State.Connecting) {
                refreshModernServerCard()
            }
        }

        // After a drop the auto balancer's resolved profile id is cleared to -1, so the server
        // card shows the balancer itself again.
        if (prev.connected && !state.connected) {
            DataStore.autoBalancerResolvedDisplayId = -1L
            if (Theme.isModernHomeStyle()) {
                refreshModernServerCard()
            }
        }

        // While fusing, a connection detonates it and Idle or Stopped cancels it; any other state
        // leaves it fusing.
        if (CreeperExplosion.isFusing) {
            when {
                state.connected -> CreeperExplosion.detonate(this)
                state == BaseService.State.Idle || state == BaseService.State.Stopped -> CreeperExplosion.cancel()
            }
        }

        if (state.connected) {
            startFabWaveAnimation()
            binding.vpnDurationTimer.visibility = View.VISIBLE
            vpnTimerJob?.cancel()
            // Refresh the connection duration once per second while connected.
            vpnTimerJob = lifecycleScope.launch {
                while (isActive) {
                    try {
                        // A missing service or a zero start time leaves the last text; a
                        // RemoteException from a dead binder is ignored so the loop keeps going
                        // until the state changes.
                        val since = connection.service?.connectedSince ?: 0L
                        if (since > 0L) {
                            val elapsed = System.currentTimeMillis() - since
                            binding.vpnDurationTimer.text = formatConnectionDuration(elapsed)
                        }
                    } catch (_: RemoteException) {}
                    delay(1000L)
                }
            }
        } else {
            stopFabWaveAnimation()
            vpnTimerJob?.cancel()
            vpnTimerJob = null
            syncVpnTimerDisconnectedAppearance()
        }

        // A message from the service is shown as an error snackbar after the UI is updated.
        msg?.let { snackbar(getString(R.string.vpn_error, it)).show() }
    }

    /**
     * Runs the network check with the manual flag on, so a found update opens its dialog and a
     * failure shows a snackbar.
     */
    private suspend fun checkAppUpdateOnStart() {
        refreshAppUpdateFromNetwork(true)
    }

    /**
     * Starts the flexible in-app update flow when an update is available and flexible updates are
     * allowed, or resumes one the developer already started; && binds tighter than ||, so the
     * in-progress case needs no permission check. Start failures are swallowed.
     */
    private fun checkPlayStoreUpdateOnStart() {
        val activity = this
        val manager = appUpdateManager ?: AppUpdateManagerFactory.create(activity).also {
            appUpdateManager = it
        }
        manager.appUpdateInfo.addOnSuccessListener { info ->
            val updateAvailable = info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
            val updateInProgress =
                info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
            if (updateAvailable && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) || updateInProgress) {
                runCatching {
                    manager.startUpdateFlowForResult(
                        info,
                        AppUpdateType.FLEXIBLE,
                        activity,
                        REQUEST_CODE_APP_UPDATE_PLAY_STORE,
                    )
                }
            }
        }
    }

    /**
     * On a cold start, every stored server that still has a status, ping or error is reset in one
     * batch update off the main thread, after which the UI hook runs on the main dispatcher.
     */
    private fun clearPersistedPingResultsOnColdStart() {
        runOnDefaultDispatcher {
            // Only entities that still carry a stored test result need resetting.
            val idlePing = SagerDatabase.proxyDao.getAll().filter { e ->
                e.status != 0 || e.ping != 0 || !e.error.isNullOrEmpty()
            }
            if (idlePing.isNotEmpty()) {
                idlePing.forEach { e ->
                    e.status = 0
                    e.ping = 0
                    e.error = null
                }
                SagerDatabase.proxyDao.updateProxy(idlePing)
            }
            onMainDispatcher { ClearPersistedPingResults(this@MainActivity)() }
        }
    }

    /**
     * Removes the menu fragment if any and hides its container, setting alpha back to 1 so it is
     * not left half faded.
     */
    private fun closeMenuContent(activity: MainActivity) {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.menu_container)
        if (fragment != null) {
            activity.supportFragmentManager.beginTransaction()
                .remove(fragment)
                .commit()
        }
        activity.binding.menuContainer.isGone = true
        activity.binding.menuContainer.alpha = 1f
    }

    /**
     * Closes the overlay without animation: pops the overlay's named root entry and all above it,
     * removes any fragment still in the container, then hides the overlay and moves the blur back
     * to the home. popBackStackImmediate throws once state is saved, hence runCatching.
     */
    private fun closeModernSettingsOverlayNow() {
        val overlay = binding.modernSettingsOverlay ?: return
        overlay.animate().cancel()
        modernSettingsOverlayIsClosing = false

        val settingsFragmentManager = supportFragmentManager
        if (settingsFragmentManager.findFragmentById(R.id.modern_settings_overlay) != null || overlay.isVisible) {
            runCatching {
                settingsFragmentManager.popBackStackImmediate(
                    "modern_settings_overlay_root",
                    FragmentManager.POP_BACK_STACK_INCLUSIVE,
                )
            }
            val settingsFragment = settingsFragmentManager.findFragmentById(R.id.modern_settings_overlay)
            if (settingsFragment != null) {
                settingsFragmentManager.beginTransaction()
                    .remove(settingsFragment)
                    .commitNowAllowingStateLoss()
            }
        }

        unregisterModernSettingsOverlayTopBackPressed()
        overlay.isGone = true
        overlay.translationY = 0f
        overlay.alpha = 1f
        restoreHomeGlassBlur()
    }

    /**
     * Only a refusal acts: it stops a pending fuse and tells the user the permission was denied.
     */
    private fun onVpnPermissionResult(activity: MainActivity, denied: Boolean) {
        if (denied) {
            CreeperExplosion.cancel()
            activity.snackbar(R.string.vpn_permission_denied).show()
        }
    }

    /**
     * Steps one entry back right away. If nothing was popped but a fragment remains, it is
     * removed. When the pop left an earlier page in the container, the overlay stays open on it;
     * otherwise the overlay is hidden, its back callback dropped and the home blur restored.
     */
    private fun dismissModernSettingsOverlaySync() {
        val overlay = binding.modernSettingsOverlay ?: return
        val fm = supportFragmentManager

        val poppedImmediate = fm.popBackStackImmediate()
        fm.executePendingTransactions()

        val leftoverSettingsFragment = fm.findFragmentById(R.id.modern_settings_overlay)
        if (!poppedImmediate && leftoverSettingsFragment != null) {
            fm.beginTransaction()
                .remove(leftoverSettingsFragment)
                .commitNowAllowingStateLoss()
        }
        val hasLeftoverSettingsFragment = poppedImmediate && leftoverSettingsFragment != null

        overlay.animate().cancel()
        overlay.translationY = 0f
        overlay.alpha = 1f

        if (!hasLeftoverSettingsFragment) {
            unregisterModernSettingsOverlayTopBackPressed()
            overlay.isGone = true
            restoreHomeGlassBlur()
        }
    }

    /**
     * The drift moves 12 dp each way over 18 s and then reverses: at density 3 it travels from -36
     * px to 36 px and back endlessly.
     */
    private val truenetWallpaperMaxShiftDp = 12f
    private val truenetWallpaperCycleDurationMs = 18_000L

    /**
     * Does nothing while the drift runs; otherwise it starts again from the left edge with linear
     * speed.
     */
    private fun ensureTruenetWallpaperMotion(bgView: View) {
        if (truenetWallpaperAnimator?.isRunning == true) return

        truenetWallpaperAnimator?.cancel()
        val maxShiftPx = truenetWallpaperMaxShiftDp * resources.displayMetrics.density
        bgView.translationX = -maxShiftPx
        truenetWallpaperAnimator = ObjectAnimator.ofFloat(
            bgView,
            View.TRANSLATION_X,
            -maxShiftPx,
            maxShiftPx,
        ).apply {
            duration = truenetWallpaperCycleDurationMs
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }
    }

    /**
     * Finds the receive dialog by tag and closes it, allowing state loss so it works even after
     * state is saved.
     */
    private fun dismissTvReceiveQrDialog() {
        val frag = supportFragmentManager.findFragmentByTag("tv_receive_qr")
        (frag as? DialogFragment)?.dismissAllowingStateLoss()
    }

    /**
     * Returns nothing while updates are disabled; otherwise the real pending update, or the debug
     * fake when none is pending.
     */
    private fun displayedUpdateInfo(): UpdateInfo? {
        if (DataStore.disableUpdates) return null
        return pendingUpdateInfo ?: fakeUpdateInfoForDebug()
    }

    /**
     * Only when the debug setting is on, builds a fixed test update with the default download URL,
     * so the dialog and badges can be checked without a real release.
     */
    private fun fakeUpdateInfoForDebug(): UpdateInfo? {
        if (!DataStore.debugFakeUpdateDialog) return null
        return UpdateInfo(
            "TEST",
            getString(R.string.debug_fake_update_changelog),
            "https://vpn.example",
            AppUpdateChecker.resolveDownloadUrl(null),
        )
    }

    /**
     * The state of one path node; setPathNode stores it in the node's tag to skip repaints of an
     * unchanged state.
     */
    enum class PathNodeState { OFF, ON, FAIL }




    /**
     * Creates the server in the group chosen for imports, then shows the home on the main
     * dispatcher.
     */
    suspend fun finishImportProfile(bean: AbstractBean) {
        val targetId = DataStore.selectedGroupForImport()
        ProfileManager.createProfile(targetId, bean)
        onMainDispatcher { displayFragmentWithId(R.id.nav_configuration) }
    }

    /**
     * Creates the group before starting its update so the update works on a stored group.
     */
    suspend fun finishImportSubscription(subscription: ProxyGroup) {
        GroupManager.createGroup(subscription)
        GroupUpdater.startUpdate(subscription, true)
    }

    /**
     * Turns milliseconds into hours, minutes and seconds: 3 725 000 ms is 3725 s, shown as
     * 01:02:05. Hours are not capped, so 100 hours shows as 100:00:00.
     */
    private fun formatConnectionDuration(elapsedMs: Long): String {
        val totalSeconds = (elapsedMs / 1000).toInt()
        val h = totalSeconds / 3600
        val m = (totalSeconds % 3600) / 60
        val s = totalSeconds % 60
        return String.format("%02d:%02d:%02d", h, m, s)
    }

    /**
     * The extra is removed after use so the same intent, seen again later, does not open settings
     * a second time.
     */
    private fun handleOpenSettingsIntent(intent: Intent?) {
        if (intent?.getBooleanExtra("open_settings", false) == true) {
            intent.removeExtra("open_settings")
            displayFragmentWithId(R.id.nav_settings)
        }
    }

    /**
     * The extra is removed after use so the welcome hint is not shown again for the same intent.
     */
    private fun handleShowWelcomeIntent(intent: Intent?) {
        if (intent?.getBooleanExtra("show_welcome", false) == true) {
            intent.removeExtra("show_welcome")
            showWelcomeFromSettings()
        }
    }

    // True once at least 3 s have passed since the recorded timestamp.
    private fun hasLiveProxyTrafficGood(): Boolean {
        val last = lastLiveProxyRxAt
        if (last == 0L) return false
        return SystemClock.elapsedRealtime() - last >= 3000L
    }

    // True once at least 3 s have passed since the recorded timestamp.
    private fun hasLiveProxyTrafficBad(): Boolean {
        val last = lastBadProxyRxAt
        if (last == 0L) return false
        return SystemClock.elapsedRealtime() - last >= 3000L
    }

    /**
     * Live received traffic counts as present only after a sustained high streak.
     */
    private fun hasLiveProxyRx(): Boolean = hasLiveProxyTrafficGood()

    /**
     * Only in the newer check mode and while connected: shows the safe title and lights user and
     * server, leaving the internet node off.
     */
    private fun markModernPathFullyOn() {
        if (!Theme.isModernHomeStyle() || DataStore.useLegacyConnectionCheck) return
        if (!DataStore.serviceState.connected) return

        binding.modernHeaderTitle.text = getString(R.string.modern_safe_title)
        binding.modernHeaderTitle.setTextColor(
            ColorStateList.valueOf(getColor(R.color.modern_header_title_connected))
        )

        val userNode = binding.modernPathUserNode ?: return
        setPathNode(userNode, binding.modernPathUserIcon, PathNodeState.ON)
        setPathThread(binding.modernPathThreadServer, ModernPathThreadView.Mode.ON)
        setPathNode(binding.modernPathServerNode, binding.modernPathServerIcon, PathNodeState.ON)
        setPathThread(binding.modernPathThreadInternet, ModernPathThreadView.Mode.OFF)
        setPathNode(binding.modernPathInternetNode, binding.modernPathInternetIcon, PathNodeState.OFF)
    }

    /**
     * Lights user and server and animates the line towards the internet, with the plain connected
     * title in its normal colour.
     */
    private fun markModernServerPingOk() {
        val userNode = binding.modernPathUserNode ?: return
        setPathNode(userNode, binding.modernPathUserIcon, PathNodeState.ON)
        setPathThread(binding.modernPathThreadServer, ModernPathThreadView.Mode.ON)
        setPathNode(binding.modernPathServerNode, binding.modernPathServerIcon, PathNodeState.ON)
        setPathThread(binding.modernPathThreadInternet, ModernPathThreadView.Mode.FLOWING)
        setPathNode(binding.modernPathInternetNode, binding.modernPathInternetIcon, PathNodeState.OFF)
        binding.modernHeaderTitle.text = getString(R.string.vpn_connected)
        binding.modernHeaderTitle.setTextColor(
            ColorStateList.valueOf(getColor(R.color.modern_header_title))
        )
    }

    /**
     * Acts only on intents asking for the update dialog; it prefers the stored check result and
     * falls back to the in-memory one, and does nothing if neither exists.
     */
    private fun maybeShowUpdateDialogFromIntent(intent: Intent?) {
        if (intent?.getBooleanExtra("show_app_update", false) != true) return

        val updated = AppUpdateChecker.loadPendingUpdate()
            ?: pendingUpdateInfo?.let(::toCheckerResult)
            ?: return

        applyPendingAppUpdate(updated)
        AppUpdateNotifier.syncOngoing(updated)
        promptAppUpdateDialog(updated)
    }

    /**
     * Refreshes only when the changed profile is the selected one and the modern home is shown.
     */
    suspend fun maybeRefreshModernServerCardFor(profileId: Long) {
        if (!Theme.isModernHomeStyle()) return
        if (profileId != DataStore.selectedProxy) return
        onMainDispatcher { refreshModernServerCard() }
    }

    /**
     * Returns the first non-loopback IPv4 address starting with 192., 10. or 172., otherwise the
     * first IPv4 address seen, otherwise null; any exception, including a null interface list,
     * also gives null.
     */
    private fun guessLocalIpForHotspot(): String? {
        return try {
            var best: String? = null
            for (iface in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                val addrs = Collections.list(iface.inetAddresses)
                    .filterIsInstance<Inet4Address>()
                    .filter { !it.isLoopbackAddress }
                for (a in addrs) {
                    val ip = a.hostAddress
                    if (ip.startsWith("192.") || ip.startsWith("10.") || ip.startsWith("172.")) return ip
                    if (best == null) best = ip
                }
            }
            best
        } catch (_: Exception) { null }
    }

    /**
     * Takes epoch seconds and formats them in the device locale; 0 or less gives an empty string.
     */
    fun formatModernSubscriptionLastUpdated(updatedAt: Int): String {
        if (updatedAt <= 0) return ""
        val cal = Calendar.getInstance()
        cal.timeInMillis = updatedAt * 1000L
        return SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(cal.time)
    }

    /**
     * Imports the received link off the main thread; only on success does it close the receive
     * dialog, show the home and confirm.
     */
    internal fun onReceivedImportLink(importLink: String) {
        lifecycleScope.launch {
            val success = withContext(Dispatchers.Default) {
                importLinkTask(importLink, this@MainActivity)
            }
            if (success) {
                dismissTvReceiveQrDialog()
                displayConfigurationEditor()
                snackbar(R.string.tv_receive_sent).show()
            }
        }
    }

    /**
     * While an update is pending, the add button opens the update dialog instead of the menu.
     * Otherwise the home shows the add popup and any other page opens group settings.
     */
    private fun openAddConfigMenu(view: View) {
        displayedUpdateInfo()?.let {
            showUpdateDialog(it)
            return
        }
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_holder)
        when {
            fragment is ConfigurationFragment -> {
                showAddProfilePopup(view, fragment)
            }
            fragment is ModernHomeFragment -> {
                showAddProfilePopup(view, null)
            }
            else -> {
                startActivity(Intent(this, GroupSettingsActivity::class.java))
            }
        }
    }

    /**
     * Accepts two forms: a url query parameter for a plain link with an optional name, or a whole
     * encoded query that is base64-decoded, inflated and deserialized as an exported group. Any
     * failure, or an empty query, returns null.
     */
    internal fun parseSubscriptionUri(uri: Uri): ProxyGroup? {
        val remoteUrl = uri.getQueryParameter("url")
        val group = if (!remoteUrl.isNullOrBlank()) {
            ProxyGroup(type = GroupType.SUBSCRIPTION).apply {
                subscription = SubscriptionBean().apply {
                    link = remoteUrl
                }
                name = uri.getQueryParameter("name")
            }
        } else {
            val compressedQuery = uri.encodedQuery
            if (compressedQuery.isNullOrBlank()) return null

            try {
                KryoConverters.deserialize(ProxyGroup().apply { export = true }, Util.zlibDecompress(Util.b64Decode(compressedQuery)))?.apply { export = false }
            } catch (e: Exception) {
                return null
            }
        } ?: return null

        // Fall back to the subscription link, then its token, for a missing name
        if (group.name.isNullOrBlank()) {
            // A blank name becomes the subscription link, then its token, then a numbered name
            // built from the current time in milliseconds.
            group.name = group.subscription?.link ?: group.subscription?.token
                    ?: "Subscription #" + System.currentTimeMillis()
        }
        return group
    }


    /**
     * The newer mode checks only the local network and then judges the rest from the
     * received-traffic streaks: a low streak of 3 s marks the server failed, a high one lights the
     * path, otherwise it waits. The legacy mode runs local, DNS and server checks in turn.
     */
    private suspend fun probeModernPath() {
        if (!DataStore.serviceState.connected) { resetModernPathIdle(); return }
        if (!DataStore.useLegacyConnectionCheck) {
            // User node
            val userNode = binding.modernPathUserNode ?: return
            setPathNode(userNode, binding.modernPathUserIcon, PathNodeState.ON)
            // Local network block

            val (localOk, _) = withContext(Dispatchers.Default) {
                ModernConnectionDiagnostics.checkLocalNetwork(this@MainActivity)
            }
            // After each suspension the probe stops if its loop was stopped or the connection
            // dropped, so a stale result is never painted.
            if (pathMonitorJob?.isActive != true || !DataStore.serviceState.connected) return
            if (!localOk) { setPathNode(userNode, binding.modernPathUserIcon, PathNodeState.FAIL); setPathThread(binding.modernPathThreadServer, ModernPathThreadView.Mode.FAIL); setPathNode(binding.modernPathServerNode, binding.modernPathServerIcon, PathNodeState.OFF); setPathThread(binding.modernPathThreadInternet, ModernPathThreadView.Mode.OFF); setPathNode(binding.modernPathInternetNode, binding.modernPathInternetIcon, PathNodeState.OFF); return }
            // Live proxy traffic decides the rest of the path
            if (hasLiveProxyTrafficBad()) { setModernPathServerFail(); return }
            if (hasLiveProxyTrafficGood()) { markModernPathFullyOn(); return }
            showModernPathAwaitingInternet()
            return
        }
        val nowMs = SystemClock.elapsedRealtime()
        // Legacy probes run at most every 2500 ms; with the 1 s loop that is about every third
        // tick.
        if (nowMs - lastLegacyDiagAt < 2500L) return
        lastLegacyDiagAt = nowMs
        val userNode = binding.modernPathUserNode ?: return
        val serverNode = binding.modernPathServerNode ?: return
        val internetNode = binding.modernPathInternetNode ?: return

        binding.modernHeaderTitle.text = getString(R.string.vpn_connected)
        binding.modernHeaderTitle.setTextColor(ColorStateList.valueOf(getColor(R.color.modern_header_title)))
        setPathNode(userNode, binding.modernPathUserIcon, PathNodeState.ON)
        setPathThread(binding.modernPathThreadServer, ModernPathThreadView.Mode.FLOWING)
        setPathNode(serverNode, binding.modernPathServerIcon, PathNodeState.OFF)
        setPathThread(binding.modernPathThreadInternet, ModernPathThreadView.Mode.OFF)
        setPathNode(internetNode, binding.modernPathInternetIcon, PathNodeState.OFF)
        val (localOk, _) = withContext(Dispatchers.Default) {
            ModernConnectionDiagnostics.checkLocalNetwork(this@MainActivity)
        }
        if (pathMonitorJob?.isActive != true || !DataStore.serviceState.connected) return
        if (!localOk) { binding.modernHeaderTitle.setTextColor(ColorStateList.valueOf(getColor(R.color.material_red_500))); setPathNode(userNode, binding.modernPathUserIcon, PathNodeState.FAIL); setPathThread(binding.modernPathThreadServer, ModernPathThreadView.Mode.FAIL); setPathNode(serverNode, binding.modernPathServerIcon, PathNodeState.OFF); setPathThread(binding.modernPathThreadInternet, ModernPathThreadView.Mode.OFF); setPathNode(internetNode, binding.modernPathInternetIcon, PathNodeState.OFF); return }
        // DNS block
        val (dnsOk, _) = ModernConnectionDiagnostics.checkDns(this)
        if (pathMonitorJob?.isActive != true || !DataStore.serviceState.connected) return
        if (!dnsOk) { binding.modernHeaderTitle.setTextColor(ColorStateList.valueOf(getColor(R.color.material_red_500))); setPathNode(userNode, binding.modernPathUserIcon, PathNodeState.ON); setPathThread(binding.modernPathThreadServer, ModernPathThreadView.Mode.OFF); setPathNode(serverNode, binding.modernPathServerIcon, PathNodeState.OFF); setPathThread(binding.modernPathThreadInternet, ModernPathThreadView.Mode.FAIL); setPathNode(internetNode, binding.modernPathInternetIcon, PathNodeState.FAIL); return }
        // Server reachability block
        val (serverOk, _) = ModernConnectionDiagnostics.checkServerReachability(this, DataStore.serviceState.connected, { urlTestStep() })
        if (pathMonitorJob?.isActive != true || !DataStore.serviceState.connected) return
        if (!serverOk) { binding.modernHeaderTitle.setTextColor(ColorStateList.valueOf(getColor(R.color.material_red_500))); setPathNode(userNode, binding.modernPathUserIcon, PathNodeState.ON); setPathThread(binding.modernPathThreadServer, ModernPathThreadView.Mode.FAIL); setPathNode(serverNode, binding.modernPathServerIcon, PathNodeState.FAIL); setPathThread(binding.modernPathThreadInternet, ModernPathThreadView.Mode.OFF); setPathNode(internetNode, binding.modernPathInternetIcon, PathNodeState.OFF); return }
        binding.modernHeaderTitle.text = getString(R.string.modern_safe_title)
        binding.modernHeaderTitle.setTextColor(ColorStateList.valueOf(getColor(R.color.modern_header_title_connected)))
        setPathNode(userNode, binding.modernPathUserIcon, PathNodeState.ON)
        setPathThread(binding.modernPathThreadServer, ModernPathThreadView.Mode.ON)
        setPathNode(serverNode, binding.modernPathServerIcon, PathNodeState.ON)
        setPathThread(binding.modernPathThreadInternet, ModernPathThreadView.Mode.ON)
        setPathNode(internetNode, binding.modernPathInternetIcon, PathNodeState.ON)
    }

    /**
     * Opens three TCP connections with a 3 s timeout each and returns the fastest in milliseconds:
     * samples of 42, 38 and 40 give 38. One failed connection makes the whole result null.
     */
    private suspend fun pingHost(host: String, port: Int): Int? {
        return withContext(Dispatchers.IO) {
            try {
                val samples = (1..3).mapNotNull {
                    val nanos = measureNanoTime {
                        Socket().use { socket ->
                            socket.connect(InetSocketAddress(host, port), 3_000)
                        }
                    }
                    nanos.takeIf { it > 0L }?.nanoseconds?.inWholeMilliseconds?.toInt()
                }

                samples.minOrNull()
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * Shows at most one update dialog at a time: the flag is set here and cleared by the callbacks
     * handed to AppUpdateDialogs.show, one of which also clears the pending update and the badges.
     */
    private fun promptAppUpdateDialog(result: AppUpdateChecker.Result) {
        if (DataStore.disableUpdates) return
        if (appUpdateDialogShowing) return
        appUpdateDialogShowing = true
        AppUpdateDialogs.show(
            this@MainActivity,
            result,
            { resetAppUpdatePrompt(this@MainActivity) },
            { appUpdateDialogShowing = false },
        )
    }

    /**
     * Runs the check on the caller's dispatcher and applies the result on Main. With the flag on,
     * a found update opens its dialog and a failure shows a snackbar; failures are always logged.
     */
    private suspend fun refreshAppUpdateFromNetwork(
        showToastIfManual: Boolean = true,
    ) {
        if (DataStore.disableUpdates) {
            withContext(Dispatchers.Main) {
                applyAppUpdateResult(null, false)
            }
            return
        }
        try {
            val result = AppUpdateChecker.checkForUpdate()
            withContext(Dispatchers.Main) {
                applyAppUpdateResult(result, showToastIfManual)
            }
        } catch (e: Exception) {
            Logs.w("App update check failed: ${e.readableMessage}", e)
            withContext(Dispatchers.Main) {
                if (showToastIfManual) {
                    snackbar(getString(R.string.app_update_check_failed)).show()
                }
            }
        }
    }

    private fun refreshModernSettingsOverlayBackground() {
        binding.modernSettingsOverlay?.setBackgroundResource(Theme.currentBackgroundRes())
        binding.modernSettingsOverlay?.let { Theme.applyLightDimOverlay(it) }
    }

    /**
     * Refreshes the selected profile's group only when it is a subscription group with
     * subscription data; otherwise it says there is no subscription.
     */
    private fun refreshSubscriptionForSelectedProfile() {
        lifecycleScope.launch {
            val selectedId = DataStore.selectedProxy
            val profile = withContext(Dispatchers.Default) {
                SagerDatabase.proxyDao.getById(selectedId)
            }
            val group = profile?.let { SagerDatabase.groupDao.getById(it.groupId) }
            // type 1 is a subscription group
            if (group != null && group.type == 1 && group.subscription != null) {
                GroupUpdater.startUpdate(group, true)
            } else {
                snackbar(R.string.modern_refresh_subscription_no_sub).show()
            }
        }
    }

    /**
     * Both badges show and pulse only while an update is displayed; the pulse starts only if none
     * is running. The top banner is always hidden here.
     */
    private fun refreshUpdatePromoUi() {
        val info = displayedUpdateInfo()
        val show = info != null
        binding.updateBadge.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            if (binding.updateBadge.animation == null) {
                binding.updateBadge.startAnimation(
                    AnimationUtils.loadAnimation(this, R.anim.update_badge_pulse),
                )
            }
        } else {
            binding.updateBadge.clearAnimation()
        }
        if (Theme.isModernHomeStyle()) {
            binding.modernUpdateBadge.visibility = if (show) View.VISIBLE else View.GONE
            if (show) {
                if (binding.modernUpdateBadge.animation == null) {
                    binding.modernUpdateBadge.startAnimation(
                        AnimationUtils.loadAnimation(this, R.anim.update_badge_pulse),
                    )
                }
            } else {
                binding.modernUpdateBadge.clearAnimation()
            }
        }
        binding.updateTopBanner.clearAnimation()
        binding.updateTopBanner.visibility = View.GONE
        binding.updateTopBanner.setOnClickListener(null)
    }

    /**
     * Re-applies sizes and repaints the button with the same state as old and new and without
     * animation, so only its look changes.
     */
    private fun refreshVpnButtonAppearance() {
        applyVpnButtonLayout()
        val state = DataStore.serviceState
        binding.fab.changeState(state, state, false)
    }

    /**
     * Registers only for the modern style with the overlay shown. Pending transactions run first
     * so the callback sees committed pages, and because later callbacks take precedence, it
     * handles back before the one added in onCreate.
     */
    private fun registerModernSettingsOverlayTopBackPressed() {
        if (!Theme.isModernHomeStyle()) return
        if (binding.modernSettingsOverlay?.visibility != View.VISIBLE) return
        supportFragmentManager.executePendingTransactions()
        settingsOverlayTopBackCallback?.remove()
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                popModernSettingsOverlayStep()
            }
        }
        settingsOverlayTopBackCallback = callback
        onBackPressedDispatcher.addCallback(this, callback)
    }

    /**
     * Repairs the selection off the main thread and touches the UI only when a change was actually
     * made.
     */
    private fun repairSelectedLoopbackIfNeeded() {
        lifecycleScope.launch(Dispatchers.Default) {
            if (!GroupManager.sanitizeSelectedProxyIfUnselectable()) return@launch
            withContext(Dispatchers.Main) {
                repairSelectedLoopbackState(this@MainActivity)
            }
        }
    }

    /**
     * Clears the marks and shows the tap-to-test label in the neutral colour.
     */
    private fun resetModernCheckMarksIdle() {
        if (!Theme.isModernHomeStyle()) return
        binding.modernCheckMarks.text = ""
        binding.modernCheckMarks.visibility = View.GONE
        setModernCheckLabel(
            getString(R.string.modern_tap_connection_test),
            R.color.modern_picker_title,
        )
    }

    /**
     * Turns every node and line of the path row off.
     */
    private fun resetModernPathIdle() {
        val node = binding.modernPathUserNode ?: return
        setPathNode(node, binding.modernPathUserIcon, PathNodeState.OFF)
        setPathThread(binding.modernPathThreadServer, ModernPathThreadView.Mode.OFF)
        setPathNode(binding.modernPathServerNode, binding.modernPathServerIcon, PathNodeState.OFF)
        setPathThread(binding.modernPathThreadInternet, ModernPathThreadView.Mode.OFF)
        setPathNode(binding.modernPathInternetNode, binding.modernPathInternetIcon, PathNodeState.OFF)
    }

    /**
     * Skipped while the overlay is open, since the overlay holds the blur then; otherwise the blur
     * returns to the root with the current background.
     */
    private fun restoreHomeGlassBlur() {
        if (!Theme.isModernHomeStyle()) return
        if (!Theme.usesLiquidGlass() || DataStore.liquidGlassBlur <= 0) return
        if (binding.modernSettingsOverlay?.visibility == View.VISIBLE) return
        GlassBlurEngine.attach(binding.root, binding.truenetWallpaper, Theme.currentBackgroundRes())
        LiquidGlass.applySurfaces(binding.root)
        GlassBlurEngine.forceRefresh()
    }

    /**
     * The label text, its colour and the icon tint always change together.
     */
    private fun setModernCheckLabel(text: String, @ColorRes colorRes: Int) {
        val color = Theme.resolveColor(this, colorRes)
        binding.modernChecksLabel?.text = text
        binding.modernChecksLabel?.setTextColor(color)
        binding.modernChecksIcon?.imageTintList = ColorStateList.valueOf(color)
    }

    /**
     * Picks the label from the marks: a cross names the failed stage, an ellipsis means running,
     * otherwise all passed. In the spaced strings used by the diagnostics the cross sits at index
     * 0, 2 or 4: 0 names the network stage, 2 DNS, and 4 falls to the else branch, the server.
     */
    private fun setModernCheckMarksUi(marks: String, @ColorRes markColorRes: Int) {
        binding.modernCheckMarks.visibility = View.VISIBLE
        binding.modernCheckMarks.text = marks
        binding.modernCheckMarks.setTextColor(Theme.resolveColor(this, markColorRes))
        if (marks.contains("✗")) {
            val failStage =
                when (marks.indexOf('✗')) {
                    0 -> R.string.modern_diag_stage_network
                    1 -> R.string.modern_diag_stage_server
                    2 -> R.string.modern_diag_stage_dns
                    else -> R.string.modern_diag_stage_server
                }
            setModernCheckLabel(
                getString(
                    R.string.modern_check_failed_stage,
                    getString(failStage),
                ),
                R.color.modern_ping_bad,
            )
        } else if (marks.contains("…")) {
            setModernCheckLabel(getString(R.string.modern_check_running), R.color.modern_picker_title)
        } else {
            setModernCheckLabel(getString(R.string.modern_check_ok), R.color.modern_checks_ok)
        }
    }

    /**
     * Leaves the user node as it is, turns the title red while it still says connected, and marks
     * the server failed with the internet node off.
     */
    private fun setModernPathServerFail() {
        val server = binding.modernPathServerNode ?: return
        val internet = binding.modernPathInternetNode ?: return
        binding.modernHeaderTitle.text = getString(R.string.vpn_connected)
        binding.modernHeaderTitle.setTextColor(
            ColorStateList.valueOf(getColor(R.color.material_red_500)),
        )
        setPathThread(binding.modernPathThreadServer, ModernPathThreadView.Mode.FAIL)
        setPathNode(server, binding.modernPathServerIcon, PathNodeState.FAIL)
        setPathThread(binding.modernPathThreadInternet, ModernPathThreadView.Mode.OFF)
        setPathNode(internet, binding.modernPathInternetIcon, PathNodeState.OFF)
    }

    /**
     * Paints one node: the inner child gets the state's background, using the purple variant for
     * ON in the purple appearance, and the icon gets the state's tint. Because of the tag cache,
     * repainting a node with the same state needs its tag cleared first.
     */
    private fun setPathNode(
        node: View,
        icon: ImageView,
        state: PathNodeState,
    ) {
        if (node.tag == state) return
        node.tag = state
        val inner = (node as ViewGroup).getChildAt(0)
        val bgRes =
            when (state) {
                PathNodeState.OFF -> R.drawable.bg_modern_path_node
                PathNodeState.ON ->
                    if (Theme.isPurpleAppearance()) {
                        R.drawable.bg_modern_path_node_on_purple
                    } else {
                        R.drawable.bg_modern_path_node_on
                    }
                PathNodeState.FAIL -> R.drawable.bg_modern_path_node_fail
            }
        val iconColor =
            when (state) {
                PathNodeState.OFF -> R.color.modern_path_icon_off
                PathNodeState.ON -> R.color.modern_path_icon_on
                PathNodeState.FAIL -> R.color.modern_path_icon_fail
            }
        inner.setBackgroundResource(bgRes)
        ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(Theme.resolveColor(this, iconColor)))
    }

    private fun setPathThread(view: ModernPathThreadView?, mode: ModernPathThreadView.Mode) {
        view?.mode = mode
    }


    /**
     * The true-slash style uses the halo and glow instead of the wave. Otherwise a running wave is
     * only made visible; a stopped one is reset, then animated once it has a size.
     */
    private fun startFabWaveAnimation() {
        if (VpnButtonTheme.isTrueSlashStyle()) {
            binding.fabWave?.visibility = View.GONE
            applyConnectedEffects(true)
            return
        }
        val wave = binding.fabWave ?: return
        if (fabWaveAnimator?.isRunning == true) {
            wave.visibility = View.VISIBLE
            return
        }
        stopFabWaveAnimation()
        wave.visibility = View.VISIBLE
        wave.scaleX = 1f
        wave.scaleY = 1f
        wave.alpha = 0.55f
        wave.translationX = 0f
        wave.translationY = 0f

        // Start only when the view has a size; otherwise retry after layout.
        val runnable = Runnable {
            val width = wave.width.toFloat()
            val height = wave.height.toFloat()
            // With no size yet, the start is tried again after layout, but only if nothing hid the
            // wave in between.
            if (width <= 0f || height <= 0f) {
                wave.post {
                    if (wave.visibility != View.VISIBLE) return@post
                    startFabWaveAnimation()
                }
                return@Runnable
            }

            // The pivot sits slightly below centre, at 58 % of the height, so the wave swells more
            // downwards.
            val pivotX = width * 0.50f
            val pivotY = height * 0.58f
            wave.pivotX = pivotX
            wave.pivotY = pivotY

            val scaleXAnim = ObjectAnimator.ofFloat(wave, View.SCALE_X, 1f, 1.14f).apply {
                duration = 1400L
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.REVERSE
                interpolator = AccelerateDecelerateInterpolator()
            }
            val scaleYAnim = ObjectAnimator.ofFloat(wave, View.SCALE_Y, 1f, 1.14f).apply {
                duration = 1400L
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.REVERSE
                interpolator = AccelerateDecelerateInterpolator()
            }
            // Oval bloom (2 lobes) and sink below the pill, not sideways glide.
            val waveBloomMaxPx = resources.getDimensionPixelSize(R.dimen.modern_vpn_button_wave_extra_drawable_max)
            // The stretch share is 0.5 here. For a 60 px tall wave with a 40 px bloom, the
            // downward shift is min(30, 40 × 0.675) = 27 px and the upward one min(6.6, 8) = 6.6
            // px; the floors of 3 and 1.5 px apply to tiny views.
            val stretchFrac = MainActivity.modernVpnWaveOvalStretchFraction(
                this@MainActivity,
                irregularOutline = false,
            )
            val yDepthRatio = stretchFrac
            val pillShortPx = height
            val yDownPx = minOf(
                pillShortPx * 0.5f,
                waveBloomMaxPx * (0.35f + 0.65f * yDepthRatio.coerceIn(0f, 1f)),
            ).coerceAtLeast(3f)
            val yUpPx = minOf(pillShortPx * 0.11f, waveBloomMaxPx * 0.2f).coerceAtLeast(1.5f)
            // Integer keyframes make the wave jump between three positions, rest, up and down,
            // instead of gliding; RESTART begins each 1400 ms cycle again at rest.
            val translateYAnim = ValueAnimator.ofInt(0, 2, 1, 0).apply {
                duration = 1400L
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.RESTART
                interpolator = AccelerateDecelerateInterpolator()
                addUpdateListener {
                    val v = it.animatedValue as Int
                    wave.translationX = 0f
                    wave.translationY = when (v) {
                        0 -> 0f
                        1 -> -yUpPx
                        else -> yDownPx
                    }
                }
            }
            val alphaAnim = ObjectAnimator.ofFloat(wave, View.ALPHA, 0.55f, 0.30f).apply {
                duration = 1400L
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.REVERSE
                interpolator = AccelerateDecelerateInterpolator()
            }
            // All four parts share the 1400 ms period, so scale, fade and vertical jumps stay in
            // step.
            fabWaveAnimator = AnimatorSet().apply {
                playTogether(scaleXAnim, scaleYAnim, translateYAnim, alphaAnim)
                start()
            }
        }

        if (wave.width > 0 && wave.height > 0) {
            runnable.run()
        } else {
            wave.post(runnable)
        }
    }


    /**
     * Also switches off the halo and glow; onStop calls it, and onResume starts the wave again
     * when connected.
     */
    private fun stopFabWaveAnimation() {
        applyConnectedEffects(false)
        fabWaveAnimator?.cancel()
        fabWaveAnimator = null
        binding.fabWave?.apply {
            clearAnimation()
            animate().cancel()
            scaleX = 1f
            scaleY = 1f
            alpha = 1f
            translationX = 0f
            translationY = 0f
            visibility = View.GONE
        }
    }


    /**
     * Uses the stored check result when it has the same version name, since it carries more than
     * UpdateInfo; otherwise it converts the given info.
     */
    private fun showUpdateDialog(info: UpdateInfo) {
        val cached = AppUpdateChecker.loadPendingUpdate()
        if (cached == null || cached.versionName != info.versionName) {
            promptAppUpdateDialog(toCheckerResult(info))
        } else {
            promptAppUpdateDialog(cached)
        }
    }

    /**
     * Derives the version code from the version name and marks the result as coming from the site.
     */
    private fun toCheckerResult(info: UpdateInfo): AppUpdateChecker.Result {
        val code = AppUpdateChecker.versionCodeFromName(info.versionName)
        return AppUpdateChecker.Result(
            versionName = info.versionName,
            versionCode = code,
            changelog = info.changelog,
            htmlUrl = info.htmlUrl,
            downloadUrl = info.downloadUrl,
            source = io.nekohasekai.sagernet.update.AppUpdateChecker.Source.SITE,
        )
    }

    private fun toUpdateInfo(result: AppUpdateChecker.Result): UpdateInfo {
        return UpdateInfo(
            versionName = result.versionName,
            changelog = result.changelog,
            htmlUrl = result.htmlUrl,
            downloadUrl = result.downloadUrl,
        )
    }

    /** Used and total bytes for the traffic bar; falls back to the subscription userinfo when neither is known. */
    internal fun subscriptionTrafficBytesForBar(bean: SubscriptionBean?): Pair<Long, Long>? {
        bean ?: return null
        val used = bean.bytesUsed ?: 0L
        val remaining = bean.bytesRemaining ?: 0L
        // Known counters win: 3 used and 7 remaining give (3, 10); 3 used with nothing remaining
        // gives (3, 0), a total of 0. Only when both are 0 is the userinfo string parsed.
        if (used > 0L || remaining > 0L) {
            val total = if (remaining > 0L) used + remaining else 0L
            return Pair(used, total)
        }
        return SubscriptionUserinfoParse.parseSubscriptionTraffic(bean.subscriptionUserinfo)
    }

    /**
     * Modern layouts drop the timer as GONE; classic layouts keep its slot as INVISIBLE.
     */
    private fun syncVpnTimerDisconnectedAppearance() {
        binding.vpnDurationTimer.text = ""
        binding.vpnDurationTimer.visibility =
            if (Theme.isModernHomeStyle()) View.GONE else View.INVISIBLE
    }

    /**
     * Runs only in the modern style with the path row shown and the checks row hidden;
     * disconnected, it stops and clears the row. A running loop is kept unless forceReset is set,
     * which also clears the traffic streaks so old traffic cannot light a newly chosen server.
     */
    private fun startModernPathMonitor(forceReset: Boolean = false) {
        if (!Theme.isModernHomeStyle()) return
        if (binding.modernChecksRow.visibility == View.VISIBLE) return
        if (binding.modernPathRow.visibility != View.VISIBLE) return

        if (!DataStore.serviceState.connected) {
            stopModernPathMonitor()
            resetModernPathIdle()
            return
        }

        if (pathMonitorJob?.isActive == true && !forceReset) return

        pathMonitorJob?.cancel()
        if (forceReset) {
            lastLiveProxyRxAt = 0L
            lastBadProxyRxAt = 0L
        }
        modernUrlOkStreak = 0
        modernUrlFailStreak = 0
        modernPingStartAt = SystemClock.elapsedRealtime()
        // The waiting display is shown on a reset or when the server node is not already lit, so a
        // plain restart keeps a good display.
        if (forceReset || binding.modernPathServerNode?.tag != PathNodeState.ON) {
            showModernPathAwaitingInternet()
        }

        pathMonitorJob = lifecycleScope.launch {
            // Run first liveness check immediately, then continue with 1s interval.
            delay(0L)
            // The loop also ends once the path row is hidden or the connection drops.
            while (isActive && DataStore.serviceState.connected) {
                val modernPathRow = binding.modernPathRow
                if (modernPathRow == null || modernPathRow.visibility != View.VISIBLE) break
                probeModernPath()
                delay(1000L)
            }
        }
    }

    private fun stopModernPathMonitor() {
        pathMonitorJob?.cancel()
        pathMonitorJob = null
    }

    /**
     * Same path display as the waiting state but with the connecting title.
     */
    private fun showModernPathConnecting() {
        binding.modernHeaderTitle.setText(R.string.connecting)
        binding.modernHeaderTitle.setTextColor(
            ColorStateList.valueOf(ContextCompat.getColor(this, R.color.modern_header_title)),
        )
        if (binding.modernPathUserNode == null) return
        setPathNode(binding.modernPathUserNode!!, binding.modernPathUserIcon, PathNodeState.ON)
        setPathThread(binding.modernPathThreadServer, ModernPathThreadView.Mode.FLOWING)
        setPathNode(binding.modernPathServerNode, binding.modernPathServerIcon, PathNodeState.OFF)
        setPathThread(binding.modernPathThreadInternet, ModernPathThreadView.Mode.OFF)
        setPathNode(binding.modernPathInternetNode, binding.modernPathInternetIcon, PathNodeState.OFF)
    }

    /**
     * Shows the connected title in its normal colour with traffic flowing to a server that is not
     * yet confirmed.
     */
    private fun showModernPathAwaitingInternet() {
        binding.modernHeaderTitle.setText(R.string.vpn_connected)
        binding.modernHeaderTitle.setTextColor(
            ColorStateList.valueOf(ContextCompat.getColor(this, R.color.modern_header_title)),
        )
        if (binding.modernPathUserNode == null) return
        setPathNode(binding.modernPathUserNode!!, binding.modernPathUserIcon, PathNodeState.ON)
        setPathThread(binding.modernPathThreadServer, ModernPathThreadView.Mode.FLOWING)
        setPathNode(binding.modernPathServerNode, binding.modernPathServerIcon, PathNodeState.OFF)
        setPathThread(binding.modernPathThreadInternet, ModernPathThreadView.Mode.OFF)
        setPathNode(binding.modernPathInternetNode, binding.modernPathInternetIcon, PathNodeState.OFF)
    }


    private fun unregisterModernSettingsOverlayTopBackPressed() {
        settingsOverlayTopBackCallback?.remove()
        settingsOverlayTopBackCallback = null
    }

    /**
     * The modern style opens the add bottom sheet; otherwise the single-argument popup is run in
     * lifecycleScope.
     */
    private fun showAddProfilePopup(view: View, fragment: ConfigurationFragment?) {
        if (Theme.isModernHomeStyle()) {
            ModernAddMenuBottomSheet.show(this)
            return
        }
        lifecycleScope.launch { showAddProfilePopup(view) }
    }

    /**
     * Indexes follow the order in which items are added, and a missing source keeps -1, which
     * never matches. With only F-Droid available, F-Droid is 0 and the website is 1.
     */
    private fun showDownloadDialog(entry: PluginEntry) {
        var sourceNum = 0
        var playStore = -1
        var fdroid = -1

        val sources = ArrayList<String>()

        if (entry.downloadSource.playStore) {
            sources.add(getString(R.string.install_from_play_store))
            playStore = sourceNum++
        }

        if (entry.downloadSource.fdroid) {
            sources.add(getString(R.string.install_from_fdroid))
            fdroid = sourceNum++
        }

        val downloadFromWebsite = sourceNum++
        sources.add(getString(R.string.download))


        MaterialAlertDialogBuilder(this).apply {
            setTitle(entry.name)
            setItems(sources.toTypedArray()) { _, selected ->
                when (selected) {
                    playStore -> launchCustomTab("https://play.google.com/store/apps/details?id=" + entry.packageName)
                    fdroid -> launchCustomTab("https://f-droid.org/packages/" + entry.packageName + "/")
                    downloadFromWebsite -> launchCustomTab(entry.downloadSource.downloadLink)
                }
            }
        }.show()
    }

    /**
     * Returns true when it showed the dialog so callers stop; returns false when the feature is
     * off or usage access is already granted. Quick disable turns the feature off and cancels its
     * recovery alarm.
     */
    private fun showUsageStatsRequiredDialogIfNeeded(): Boolean {
        if (!DataStore.autoDisableVpnOnRuBypassApp) return false
        if (AutoVpnByAppController.hasUsagePermission(this)) return false
        MaterialAlertDialogBuilder(this).apply {
            setTitle(R.string.auto_vpn_by_app_permission)
            setMessage(R.string.auto_disable_vpn_on_ru_bypass_app_permission_summary)
            setPositiveButton(R.string.open_settings) { _, _ ->
                startActivity(Intent("android.settings.USAGE_ACCESS_SETTINGS"))
            }
            setNegativeButton(R.string.quick_disable) { _, _ ->
                DataStore.autoDisableVpnOnRuBypassApp = false
                AutoVpnByAppController.cancelRecoveryAlarm(this@MainActivity)
                Toast.makeText(
                    this@MainActivity,
                    R.string.auto_disable_vpn_on_ru_bypass_app_disabled_toast,
                    Toast.LENGTH_LONG,
                ).show()
            }
            setNeutralButton(android.R.string.cancel, null)
        }.show()
        return true
    }

    /**
     * Shows the hint only until it has been marked as shown.
     */
    @SuppressLint("InflateParams")
    private fun showFirstLaunchHint() {
        if (DataStore.firstLaunchHintShown) return
        showWelcomeHint()
    }


    private fun showWelcomeFromSettings(activity: MainActivity) {
        activity.showWelcomeHint()
    }


    /**
     * Marks the hint as shown before dismissing it, so it does not return on the next launch.
     */
    private fun dismissWelcomeHint(dialog: AlertDialog, view: View) {
        DataStore.firstLaunchHintShown = true
        dialog.dismiss()
    }

    /**
     * TV layouts go their own way. On the modern home, the compact style gives the page scroll the
     * remaining height with a locked, filling viewport and a weighted list; the other style wraps
     * content. Any other page gives the fragment holder the remaining height. Insets are then
     * reapplied for the new layout.
     */
    private fun updateModernHomeLayout() {
        if (SagerNet.isTv || Theme.isTelevisionUi()) {
            updateTvModernHomeLayout()
            return
        }
        val pageScroll = binding.modernHomePageScroll
        val holder = binding.fragmentHolder
        // The holder and the page scroll are expected to sit in a LinearLayout; any other parent
        // makes these casts throw.
        val holderParams = holder.layoutParams as LinearLayout.LayoutParams
        val isHome = Theme.isModernHomeStyle() &&
            supportFragmentManager.findFragmentById(R.id.fragment_holder) is ModernHomeFragment
        val scrollParams = pageScroll.layoutParams as LinearLayout.LayoutParams
        if (isHome) {
            val compact = Theme.isCompactHomeStyle()
            val modernHomeStack = binding.modernHomeStack
            val stackParams =
                modernHomeStack.layoutParams as? ConstraintLayout.LayoutParams
            val modernCompactList = binding.modernCompactList
            if (compact) {
                scrollParams.height = 0
                scrollParams.weight = 1f
                pageScroll.isScrollingEnabled = false
                pageScroll.setFillViewport(true)
                @Suppress("DEPRECATION")
                pageScroll.overScrollMode = View.OVER_SCROLL_NEVER
                pageScroll.scrollTo(0, 0)
                binding.fabContainer.minimumHeight = 0
                binding.fabContainer.updateLayoutParams<ViewGroup.LayoutParams> {
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    height = ViewGroup.LayoutParams.MATCH_PARENT
                }
                if (stackParams != null) {
                    stackParams.height = 0
                    stackParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                    modernHomeStack.layoutParams = stackParams
                }
                (modernCompactList.layoutParams as LinearLayout.LayoutParams).apply {
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    height = 0
                    weight = 1f
                    bottomMargin = 0
                    modernCompactList.layoutParams = this
                }
                modernCompactList.isNestedScrollingEnabled = false
                @Suppress("DEPRECATION")
                modernCompactList.overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
                modernCompactList.clipToPadding = false
                binding.fabContainer.setPadding(
                    binding.fabContainer.paddingLeft,
                    binding.fabContainer.paddingTop,
                    binding.fabContainer.paddingRight,
                    0,
                )
            } else {
                scrollParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                scrollParams.weight = 0f
                (pageScroll as? LockableNestedScrollView)?.isScrollingEnabled = false
                pageScroll.setFillViewport(false)
                binding.fabContainer.minimumHeight = 0
                binding.fabContainer.updateLayoutParams<ViewGroup.LayoutParams> {
                    height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
                if (stackParams != null) {
                    stackParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    stackParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                    modernHomeStack.layoutParams = stackParams
                }
                (modernCompactList.layoutParams as LinearLayout.LayoutParams).apply {
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    height = ViewGroup.LayoutParams.WRAP_CONTENT
                    weight = 0f
                    modernCompactList.layoutParams = this
                }
                modernCompactList.isNestedScrollingEnabled = false
            }
            holderParams.height = 0
            holderParams.weight = 0f
            holder.visibility = View.GONE
            applyStatsBarVisibilityForHome()
        } else {
            scrollParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            scrollParams.weight = 0f
            holderParams.height = 0
            holderParams.weight = 1f
            holder.visibility = View.VISIBLE
            applyStatsBarVisibilityForHome()
            binding.fabContainer.minimumHeight =
                resources.getDimensionPixelSize(R.dimen.modern_home_classic_header_min_height)
            binding.fabContainer.updateLayoutParams<ViewGroup.LayoutParams> {
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
        pageScroll.layoutParams = scrollParams
        holder.layoutParams = holderParams
        binding.root.requestApplyInsets()
    }

    /**
     * On TV the home hides the fragment holder and lets the page scroll fill and scroll; other
     * pages show the holder at full size.
     */
    private fun updateTvModernHomeLayout() {
        val holder = binding.fragmentHolder
        val isHome = Theme.isModernHomeStyle() &&
            supportFragmentManager.findFragmentById(R.id.fragment_holder) is ModernHomeFragment
        if (isHome) {
            holder.visibility = View.GONE
            holder.updateLayoutParams<ViewGroup.LayoutParams> {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = 0
            }
            binding.modernHomePageScroll?.run {
                isScrollingEnabled = true
                setFillViewport(true)
            }
        } else {
            holder.visibility = View.VISIBLE
            holder.updateLayoutParams<ViewGroup.LayoutParams> {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.MATCH_PARENT
            }
        }
        binding.root.requestApplyInsets()
    }

    /**
     * Gives the toolbar a back arrow only while the settings overlay is open; otherwise the
     * toolbar is left as it is.
     */
    fun applyModernOverlayToolbar(toolbar: Toolbar) {
        val overlay = binding.modernSettingsOverlay ?: return
        if (overlay.isVisible) {
            val back = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material)
                ?: return
            toolbar.navigationIcon = back
        }
    }

    fun applyModernTrafficBarTint(bar: ProgressBar) {
        // 交给统一样式处理。
        TrafficBarStyle.apply(bar)
    }

    /**
     * Shows the session's sent and received totals, in that order, on the modern home.
     */
    private fun updateModernSessionTrafficText() {
        if (!Theme.isModernHomeStyle()) return
        binding.modernProfileTraffic?.apply {
            isVisible = true
            text = getString(
                R.string.modern_profile_traffic_hint,
                sessionTxTotalBytes.toBytesString(),
                sessionRxTotalBytes.toBytesString(),
            )
        }
    }

    /**
     * While disconnected, speeds show zero and the rate is reset. Connected, the received rate
     * sets the streaks: 500 starts a high streak and clears the low one, 10 starts a low streak
     * and clears the high one, and 100 clears both. A streak keeps its start time while it lasts.
     */
    override fun cbSpeedUpdate(stats: SpeedDisplayData) {
        if (!DataStore.serviceState.connected) {
            lastRxRateProxy = 0L
            binding.stats.updateSpeed(0, 0)
            if (Theme.isModernHomeStyle()) {
                val unitIdle = getString(
                    R.string.speed,
                    Formatter.formatFileSize(this, 0),
                )
                binding.modernSpeedUp?.text = "\u25B2  $unitIdle"
                binding.modernSpeedDown?.text = "\u25BC  $unitIdle"
                applyModernSpeedColors()
            }
            return
        }
        binding.stats.updateSpeed(stats.txRateProxy, stats.rxRateProxy)
        if (Theme.isModernHomeStyle()) {
            sessionTxTotalBytes = stats.txTotal
            sessionRxTotalBytes = stats.rxTotal
            binding.modernSpeedUp?.text =
                "\u25B2  " + getString(
                    R.string.speed,
                    Formatter.formatFileSize(this, stats.txRateProxy),
                )
            binding.modernSpeedDown?.text =
                "\u25BC  " + getString(
                    R.string.speed,
                    Formatter.formatFileSize(this, stats.rxRateProxy),
                )
            applyModernSpeedColors()
            updateModernSessionTrafficText()
            lastRxRateProxy = stats.rxRateProxy
            val now = SystemClock.elapsedRealtime()
            when {
                stats.rxRateProxy >= 200L -> {
                    if (lastLiveProxyRxAt == 0L) {
                        lastLiveProxyRxAt = now
                    }
                    lastBadProxyRxAt = 0L
                }

                stats.rxRateProxy <= 25L -> {
                    if (lastBadProxyRxAt == 0L) {
                        lastBadProxyRxAt = now
                    }
                    lastLiveProxyRxAt = 0L
                }

                else -> {
                    lastLiveProxyRxAt = 0L
                    lastBadProxyRxAt = 0L
                }
            }
        }
    }

    override fun cbSelectorUpdate(id: Long) {
        val data = DataStore
        val selectedProxy = data.selectedProxy
        // Both keys are written at once so the selection and current profile never disagree. The
        // previously selected row is refreshed so it no longer shows as selected.
        data.selectedProxy = id
        data.currentProfile = id
        // The quick tile remembers the same profile, and every tile is then asked to refresh.
        data.rememberSubscriptionQuickTileProfile(id)
        if (selectedProxy != id) {
            lifecycleScope.launch { postPreviousProfileUpdate(selectedProxy) }
        }
        refreshModernServerCard()
        refreshModernHomeSubscriptionUi()
        SubscriptionQuickTileService.requestRefreshAll(this)
        // A new selection while connected restarts the path loop with cleared streaks so the new
        // server is judged afresh.
        if (Theme.isModernHomeStyle() && !data.useLegacyConnectionCheck && data.serviceState.connected) {
            startModernPathMonitor(true)
        }
    }

    /**
     * Stores the profile the balancer resolved to so the server card can show it while connected.
     */
    override fun cbAutoBalancerResolved(currentProfileId: Long) {
        DataStore.autoBalancerResolvedDisplayId = currentProfileId
        refreshModernServerCard()
    }

    /**
     * Traffic updates are handled off the main thread.
     */
    override fun cbTrafficUpdate(stats: TrafficData) {
        runOnDefaultDispatcher {
            CbTrafficUpdate(stats)()
        }
    }


    fun displayConfigurationEditor() {
        displayFragmentWithId(R.id.nav_configuration)
    }

    /**
     * The VPN button shows only on the home pages; other pages hide it and, when the bottom bar is
     * off, also hide the stats bar. State loss is allowed so it works after state is saved, and
     * the layout is then redone for the new page.
     */
    @SuppressLint("CommitTransaction")
    fun displayFragment(fragment: Fragment, now: Boolean = false) {
        if (fragment is ConfigurationFragment || fragment is ModernHomeFragment) {
            binding.fabContainer.isVisible = true
            binding.fab.isVisible = true
            applyStatsBarVisibilityForHome()
        } else {
            binding.fabContainer.isVisible = false
            if (!DataStore.showBottomBar) {
                binding.stats.setAllowShow(false)
                binding.stats.performHide()
                binding.fab.isInvisible = true
            }
        }

        supportFragmentManager.beginTransaction().apply {
            replace(R.id.fragment_holder, fragment)
            if (now) {
                commitNowAllowingStateLoss()
            } else {
                commitAllowingStateLoss()
            }
        }
        updateModernHomeLayout()
        binding.root.requestApplyInsets()
    }

    /**
     * Returns false only for unknown ids. In the modern style settings open the overlay instead of
     * replacing the page, and about always opens its own activity.
     */
    fun displayFragmentWithId(@IdRes id: Int): Boolean {
        when (id) {
            R.id.nav_configuration -> {
                if (Theme.isModernHomeStyle()) {
                    displayFragment(ModernHomeFragment())
                } else {
                    displayFragment(ConfigurationFragment())
                }
            }

            R.id.nav_traffic -> displayFragment(WebviewFragment())
            R.id.nav_route -> displayFragment(RouteFragment())
            R.id.nav_tools -> displayFragment(ToolsFragment())
            R.id.nav_logcat -> displayFragment(LogcatFragment())
            R.id.nav_settings -> {
                if (Theme.isModernHomeStyle()) {
                    openModernSettingsOverlay()
                } else {
                    displayFragment(SettingsAdvancedFragment())
                }
            }
            R.id.nav_about -> openAboutModernActivity()
            else -> return false
        }
        return true
    }

    fun closeMenu() {
        // The menu is hidden only after the 200 ms fade ends; the shown fragment decides the FAB.
        binding.menuContainer.animate()
            .alpha(0f)
            .setDuration(200)
            .withEndAction {
                binding.menuContainer.visibility = View.GONE
            }
            .start()
    }

    /**
     * Always returns true. The update item shows a known update or first checks the network;
     * search needs the configuration page; other items go to that page or to the modern add
     * handler, which may open the file picker.
     */
    fun handleAddProfileMenuItem(item: MenuItem): Boolean {
        val cur = supportFragmentManager.findFragmentById(R.id.fragment_holder)
        val configuration = cur as? ConfigurationFragment
        when (item.itemId) {
            R.id.action_update_app -> {
                val info = displayedUpdateInfo()
                if (info != null) {
                    showUpdateDialog(info)
                } else {
                    lifecycleScope.launch {
                        checkAppUpdateOnStart()
                        val loaded = displayedUpdateInfo()
                        if (loaded != null) showUpdateDialog(loaded)
                    }
                }
            }
            R.id.action_search -> {
                if (configuration != null) {
                    configuration.toolbar.menu.performIdentifierAction(R.id.action_search, 0)
                } else {
                    snackbar(R.string.modern_search_open_configuration_hint).show()
                }
            }
            else -> {
                if (configuration != null) {
                    configuration.onMenuItemClick(item)
                } else {
                    // 首页、设置等未挂载 ConfigurationFragment 时，也要能「添加配置」
                    dispatchModernHomeAddMenuItem(this, item) {
                        modernAddImportFile.launch("*/*")
                    }
                }
            }
        }
        return true
    }

    /**
     * Imports only the first server parsed from the link; no server or a parse error shows a
     * snackbar. The new server goes into the selected group.
     */
    suspend fun importProfile(uri: Uri) {
        val profile = try {
            parseProxies(uri.toString()).getOrNull(0) ?: error(getString(R.string.no_proxies_found))
        } catch (e: Exception) {
            onMainDispatcher {
                snackbar(e.readableMessage).show()
            }
            return
        }

        onMainDispatcher {
            ProfileManager.createProfile(DataStore.selectedGroup, profile)
            finishImportProfileDone()
        }
    }

    /**
     * Accepts the same two link forms as parseSubscriptionUri but shows an alert on a decode
     * failure. Without a name, link or token it returns silently; a blank name becomes a numbered
     * name built from the current time.
     */
    suspend fun importSubscription(uri: Uri) {
        val group: ProxyGroup
        val url = uri.getQueryParameter("url")
        if (!url.isNullOrBlank()) {
            group = ProxyGroup(type = 1)
            group.subscription = SubscriptionBean().apply {
                // cleartext format
                link = url
            }
            group.name = uri.getQueryParameter("name")
        } else {
            val data = uri.encodedQuery.takeIf { !it.isNullOrBlank() } ?: return// not found
            try {
                group = KryoConverters.deserialize(
                    ProxyGroup().apply { export = true },
                    Util.zlibDecompress(Util.b64Decode(data))
                ).apply {
                    export = false
                }
            } catch (e: Exception) {
                onMainDispatcher {
                    alert(e.readableMessage).show()
                }
                return
            }
        }

        val importedName = group.name?.takeIf { it.isNotBlank() }
            ?: group.subscription?.link
            ?: group.subscription?.token

        if (importedName.isNullOrBlank()) return

        group.name = group.name?.takeIf { it.isNotBlank() } ?: ("Subscription #" + System.currentTimeMillis())

        onMainDispatcher {
            importSubscription(importedName, group)
        }

    }

    /**
     * An unknown plugin only gets a snackbar; a known one offers download sources or a page about
     * it.
     */
    override fun missingPlugin(profileName: String?, pluginName: String?) {
        val pluginEntry = PluginEntry.find(pluginName)
        if (pluginEntry == null) {
            snackbar(getString(R.string.plugin_unknown, pluginName)).show()
            return
        }
        MaterialAlertDialogBuilder(this).apply {
            setTitle(R.string.missing_plugin)
            setMessage(getString(R.string.profile_requiring_plugin, profileName, pluginEntry.displayName))
            setPositiveButton(R.string.action_download) { _, _ -> showDownloadDialog(pluginEntry) }
            setNeutralButton(android.R.string.cancel, null)
            setNeutralButton(R.string.action_learn_more) { _, _ ->
                launchCustomTab(pluginEntry.downloadSource.downloadLink)
            }
        }.show()
    }

    /** Modern 设置覆盖层可见时在覆盖层内跳转子页，否则走 displayFragment */
    fun navigateFromModernSettingsOverlay(fragment: Fragment) {
        val ov = binding.modernSettingsOverlay
        if (ov != null && ov.isVisible) {
            // Sub-pages open inside the overlay with their own animations and an unnamed back
            // stack entry, so back returns one page at a time.
            supportFragmentManager.commit(allowStateLoss = true) {
                setReorderingAllowed(true)
                setCustomAnimations(
                    R.anim.modern_overlay_frag_enter,
                    R.anim.modern_overlay_frag_exit,
                    R.anim.modern_overlay_frag_pop_enter,
                    R.anim.modern_overlay_frag_pop_exit
                )
                replace(R.id.modern_settings_overlay, fragment)
                addToBackStack(null)
            }
            registerModernSettingsOverlayTopBackPressed()
        } else {
            displayFragment(fragment)
        }
    }

    /**
     * Reconnects from scratch; also used when the service mode setting changes.
     */
    override fun onBinderDied() {
        connection.disconnect(this)
        connection.connect(this, this)
    }

    /**
     * Runs before super so the old UI mode can still be compared. With the overlay open, a UI mode
     * change dismisses it at once if the activity is started and state is not saved, otherwise
     * onStart does it.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (newConfig.uiMode != uiMode &&
            binding.modernSettingsOverlay.isVisible
        ) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
                !supportFragmentManager.isStateSaved
            ) {
                dismissModernSettingsOverlaySync()
            } else {
                pendingDismissModernSettingsOverlayAfterUiMode = true
            }
        }
        super.onConfigurationChanged(newConfig)
        if (Theme.isModernHomeStyle) {
            updateModernHomeLayout()
        }
    }


    /**
     * instance is set first so other code can reach the activity during setup. Non-TV devices are
     * locked to portrait.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        binding = LayoutMainBinding.inflate(layoutInflater)
        // The button gets its progress ring before any state is shown on it.
        binding.fab.initProgress(binding.fabProgress)

        if (SagerNet.isTv) {
            binding.stats.setExternalStatusView(binding.tvVpnStatus)
            binding.stats.setExternalTestResultView(binding.tvPingResult)
            binding.stats.setUseShortConnectedStatus(true)
            binding.stats.clearTestResult()
        } else {
            // Modern：状态显示在顶部标题
            binding.stats.setExternalStatusView(
                if (Theme.isModernHomeStyle) binding.modernHeaderTitle else binding.connectionTestText
            )
        }

        // The background is painted before the content is attached.
        applyMainThemeBackground()

        // Only a fresh start clears old ping results and shows the home; a recreated activity
        // keeps its restored fragments.
        if (savedInstanceState == null) {
            clearPersistedPingResultsOnColdStart()
            displayFragmentWithId(R.id.nav_configuration)
        }

        // Base back handling: the home closes the activity and any other page returns to the home;
        // the overlay's own callback is registered later and runs first.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (isConfigurationHome) finish() else displayFragmentWithId(R.id.nav_configuration)
            }
        })

        // A stoppable service is stopped. Otherwise, when VpnService.prepare returns null,
        // permission is already granted and the service starts directly; a non-null intent goes
        // through the permission launcher.
        binding.fab.setOnClickListener {
            if (DataStore.serviceState.canStop) {
                SagerNet.stopService()
            } else {
                val intent = VpnService.prepare(this)
                if (intent != null) connect.launch(null) else SagerNet.startService()
            }
        }
        binding.addConfigButton.setOnClickListener { openAddConfigMenu(it) }
        binding.menuButton.setOnClickListener { openMenu() }
        binding.updateBadge?.setOnClickListener { displayedUpdateInfo()?.let { showUpdateDialog(it) } }
        // The test needs a selected server, the Connected state and a home page; otherwise a
        // snackbar explains what is missing.
        binding.connectionTestText.setOnClickListener {
            if (DataStore.selectedProxy <= 0L) {
                snackbar("请先选择一个代理节点").show()
                return@setOnClickListener
            }
            if (DataStore.serviceState != BaseService.State.Connected || !isConfigurationHome) {
                snackbar("未连接，请先连接代理").show()
                return@setOnClickListener
            }

            binding.stats.testConnection()
        }
        binding.stats.setOnClickListener {
            displayFragment(ConnectionCheckFragment())
        }
        binding.pingAllButton.setOnClickListener {
            val configurationFragment = supportFragmentManager.findFragmentById(R.id.fragment_holder) as? ConfigurationFragment
            if (configurationFragment != null) {
                configurationFragment.doPingAll()
            } else {
                snackbar("请先选择配置").show()
            }
        }
        binding.pingAllButton.visibility = if (!Theme.isModernHomeStyle && DataStore.showPingAllButton) View.VISIBLE else View.GONE
        binding.modemHelpButton.visibility = if (!Theme.isModernHomeStyle && DataStore.modemMode) View.VISIBLE else View.GONE
        binding.modemHelpButton.setOnClickListener {
            startActivity(Intent(this, ModemHelpActivity::class.java))
        }

        applyModernHomeShell()
        applyVpnTimerSlotStyle()
        applyVpnButtonLayout()
        // The content is attached only after the shell and button are set up; the insets listeners
        // are installed next and requestApplyInsets triggers their first pass.
        setContentView(binding.root)
        applyUpdateBannerWindowInsets()
        applyHomePageWindowInsets()
        updateModernHomeLayout()
        applyStatsBarVisibilityForHome()
        binding.root.requestApplyInsets()

        repairSelectedLoopbackIfNeeded()

        refreshUpdatePromoUi()
        // The in-app update check is posted so it runs after the first layout.
        binding.root.post { checkPlayStoreUpdateOnStart() }
        // Starts from Idle; onServiceConnected supplies the real state once the binding completes.
        changeState(BaseService.State.Idle)
        binding.fab.startAnimation(android.view.animation.AnimationUtils.loadAnimation(this, R.anim.service_button_pulse))
        connection.connect(this, this)
        DataStore.configurationStore.registerChangeListener(this)
        GroupManager.userInterface = GroupInterfaceAdapter(this)
        ContextCompat.registerReceiver(
            this,
            cabinetBadgeReceiver,
            IntentFilter("io.nekohasekai.sagernet.cabinet.BADGE_CHANGED"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        refreshCabinetNotifyBadge()
        if (!DataStore.firstLaunchHintShown) {
            showFirstLaunchHint()
        }
        // A VIEW intent at launch takes the same path as one delivered later.
        if (intent?.action == Intent.ACTION_VIEW) onNewIntent(intent)

        refreshNavMenu(DataStore.enableClashAPI)
        handleOpenSettingsIntent(intent)
        handleShowWelcomeIntent(intent)
        lifecycleScope.launch {
            refreshAppUpdateFromNetwork(true)
        }

        // From API 33 notifications need runtime permission; it is requested with code 0 when not
        // yet granted.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                    0
                )
            }
        }
    }

    /**
     * Cleans up in order: fuse, instance, banner, animations, receiver, path loop, blur and
     * compact controller before super, then the group interface only if it still belongs to this
     * activity, the preference listener and the service connection.
     */
    override fun onDestroy() {
        CreeperExplosion.cancel()
        // 避免旧 Activity 的 onDestroy 在新实例创建后把 instance 误置 null
        if (instance === this) instance = null
        SubscriptionUpdateBanner.dismiss(this)
        truenetWallpaperAnimator?.cancel()
        truenetWallpaperAnimator = null
        cabinetNotifyBadgePulse?.cancel()
        cabinetNotifyBadgePulse = null
        stopFabWaveAnimation()
        try {
            unregisterReceiver(cabinetBadgeReceiver)
        } catch (_: Throwable) {
            // not registered
        }
        stopModernPathMonitor()
        runCatching { GlassBlurEngine.detach(binding.root) }
        compactHomeController?.detach()
        compactHomeController = null
        super.onDestroy()
        if ((GroupManager.userInterface as? GroupInterfaceAdapter)?.context === this) GroupManager.userInterface = null
        DataStore.configurationStore.unregisterChangeListener(this)
        connection.disconnect(this)
    }

    /**
     * When the activity does not consume a key, it is offered to the shown toolbar page.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        var result = super.onKeyDown(keyCode, event)
        if (result) return true
        val mainFragment = supportFragmentManager.findFragmentById(R.id.fragment_holder)
        if (mainFragment is ToolbarFragment && mainFragment.onKeyDown(keyCode, event)) {
            result = true
        }

        return result
    }

    /**
     * After resume, waits for any due subscription check, then shows pending banners.
     */
    override fun onPostResume() {
        super.onPostResume()
        lifecycleScope.launch {
            SubscriptionGlobalIntervalTrigger.awaitCheckIfNeeded()
            SubscriptionUpdateNotifier.showPendingBanners(this@MainActivity)
            // 刷新通知小圆点
            refreshCabinetNotifyBadge()
        }
    }

    /**
     * The intent is stored first so later reads see it. For trsl links, switch{42} decodes to 42
     * and selects that profile, while switch?id=7 yields no number from the path, so the host
     * picks switch and the id query gives 7.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleOpenSettingsIntent(intent)
        handleShowWelcomeIntent(intent)
        maybeShowUpdateDialogFromIntent(intent)
        // trsl:// 快捷操作与订阅导入
        val data = intent.data ?: return
        if (data.scheme.equals("trsl")) {
            // trsl://connect | trsl://disconnect | trsl://switch{id} 或 trsl://switch?id=<id>
            val deepLink = data.toString()
            val deepLinkAction = deepLink.takeIf { it.startsWith("trsl://switch", ignoreCase = true) }
            val switchId = deepLinkAction
                ?.substring("trsl://switch".length)
                ?.let { Uri.decode(it) }
                ?.removeSurrounding("{", "}")
                ?.toLongOrNull()
            val action = if (switchId != null) "switch" else data.host?.lowercase()

            when (action) {
                "connect" -> {
                    // 已连接时重复触发直接忽略。
                    if (DataStore.serviceState.canStop) return
                    val hasSelectedProfile = DataStore.selectedProxy > 0L
                    if (!hasSelectedProfile) {
                        // 未连接且当前未选节点：打开选节点页而非盲连。
                        ModernServerPickerBottomSheet.show(this)
                        return
                    }
                    if (showUsageStatsRequiredDialogIfNeeded()) return
                    connect.launch(null)
                    return
                }
                "disconnect" -> {
                    // 未连接时重复触发直接忽略。
                    if (!DataStore.serviceState.canStop) return
                    SagerNet.stopService()
                    return
                }
                "switch" -> {
                    val profileId = switchId ?: data.getQueryParameter("id")?.toLongOrNull()
                    if (profileId == null) {
                        // 解析不出节点 ID → 打开选节点页。
                        ModernServerPickerBottomSheet.show(this)
                        return
                    }
                    // The profile is loaded on IO; a missing one or a selector pointer opens the
                    // picker. Picking the current profile only refreshes; a different one updates
                    // the old row and reloads a running service.
                    lifecycleScope.launch {
                        val profile = withContext(Dispatchers.IO) { SagerDatabase.proxyDao.getById(profileId) }
                        if (profile == null || profile.isSelectServerPointer) {
                            ModernServerPickerBottomSheet.show(this@MainActivity)
                            return@launch
                        }
                        val prevSelected = DataStore.selectedProxy
                        DataStore.selectedProxy = profile.id
                        DataStore.rememberSubscriptionQuickTileProfile(profile.id)
                        if (prevSelected == profile.id) {
                            refreshModernServerCard()
                            refreshModernHomeSubscriptionUi()
                            return@launch
                        }
                        postPreviousProfileUpdate(prevSelected)
                        if (DataStore.serviceState.canStop) SagerNet.reloadService()
                        refreshModernServerCard()
                        refreshModernHomeSubscriptionUi()
                    }
                    return
                }
            }
        }
        // Reached only for trsl links that none of the actions handled, such as import. The value
        // comes from the url parameter or from the rest of the link with braces removed, and is
        // accepted only as http or https with a host and no user info before it is wrapped as an
        // internal subscription import.
        if (data.scheme.equals("trsl")) {
            // 支持两种格式:
            // 1) 结构化参数: trsl://import?url=<完整HTTP URL>
            // 2) 带花括号的完整URL: trsl://import{https://example.com/path}
            val rawValue = data.toString()
            if (!rawValue.startsWith("trsl://import", ignoreCase = true)) return
            val extracted: String? = when {
                data.host.equals("import") -> data.getQueryParameter("url")
                else -> null
            }
            val value = (extracted ?: run {
                val body = rawValue.substring("trsl://import".length).trimStart('/')
                val trimmed = body.removeSurrounding("{", "}")
                if (trimmed.contains("://")) trimmed else android.net.Uri.decode(trimmed)
            }).trim()
            val allowedSchemes = setOf("http", "https")
            val uri = value.toUri()
            if (uri.scheme?.lowercase() !in allowedSchemes) return
            if (uri.host.isNullOrBlank()) return
            if (uri.userInfo != null) return
            // 包装为内部 sn://subscription 导入链接
            val finalImport = Uri.Builder()
                .scheme("sn")
                .authority("subscription")
                .appendQueryParameter("url", value)
                .build()
            runOnDefaultDispatcher {
                importSubscription(finalImport)
            }
            return
        }

        // Any other data uri is handled off the main thread.
        runOnDefaultDispatcher {
            handleDataUri(data)
        }
    }

    /**
     * Glass settings are handled first and return: an open overlay rebuilds its blur, an attached
     * root blur is refreshed, and otherwise the whole background is repainted.
     */
    override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) {
        // 玻璃拟态开关 → 重新应用 root blur（单独处理后 return）
        if (key == "liquidGlassBlur" ||
            key == "liquidGlassApplyAccent" ||
            key == "liquidGlassTransparency" ||
            key == "liquidGlassReduceLoad" ||
            key == "liquidGlassFps"
        ) {
            // 模态页（如 modernSettingsOverlay）可见 → 在自己身上重建；
            // 否则已 attach 到 root 时走 forceRefresh，都不满足时兜底 applyMainThemeBackground。
            val modalOverlay = binding.modernSettingsOverlay
            if (modalOverlay.isVisible) {
                attachGlassBlurTo(modalOverlay)
            } else if (GlassBlurEngine.isAttachedTo(binding.root)) {
                LiquidGlass.applySurfaces(binding.root)
                GlassBlurEngine.forceRefresh()
            } else {
                applyMainThemeBackground(true)
            }
            return
        }
        when (key) {
            "serviceMode" -> onBinderDied()
            "vpnCoreEngine" -> if (DataStore.serviceState.canStop) {
                snackbar(getString(R.string.need_reload)).setAction(R.string.apply) {
                    SagerNet.reloadService()
                }.show()
            }
            "appTheme" -> {
                // A theme change repaints the background, timer slot, button and layout, then
                // reapplies insets and keeps the timer consistent with the current state.
                applyMainThemeBackground(true)
                applyVpnTimerSlotStyle()
                applyVpnButtonLayout()
                updateModernHomeLayout()
                ViewCompat.requestApplyInsets(binding.root)
                if (DataStore.serviceState.connected) {
                    binding.vpnDurationTimer.isVisible = true
                } else {
                    syncVpnTimerDisconnectedAppearance()
                }
                ((supportFragmentManager.findFragmentById(R.id.fragment_holder)) as? ConfigurationFragment)
                    ?.onAppThemeChanged()
            }
            "themeAppearance" -> {
                applyMainThemeBackground(true)
                Theme.applyLightDimOverlay(binding.root)
            }
            "themeLightDim" -> {
                applyMainThemeBackground(true)
                Theme.applyLightDimOverlay(binding.root)
            }
            "appFont" ->
                ActivityCompat.recreate(this)
            "bypassMode", "proxyApps", "individual" -> {
                if (DataStore.serviceState.canStop) {
                    snackbar(getString(R.string.need_reload)).setAction(R.string.apply) {
                        SagerNet.reloadService()
                    }.show()
                }
            }
            "outboundJsonDialect" -> lifecycleScope.launch { reloadGroups() }
            "hideManualGroup" -> lifecycleScope.launch { reloadGroups() }
            "showPingAllButton" ->
                binding.pingAllButton.isGone = Theme.isModernHomeStyle || !DataStore.showPingAllButton
            "vpnButtonStyle", "vpnButtonSize" -> refreshVpnButtonAppearance()
            "hideEditDeleteInSubscription" -> lifecycleScope.launch { reloadGroups() }
            "useLegacyConnectionCheck" -> applyModernConnectionCheckMode()
            "modernHomeShowEditServer" -> refreshModernServerCard()
            "debugFakeUpdateDialog" -> refreshUpdatePromoUi()
            "disableUpdates" -> {
                AppUpdateNotifier.cancel()
                refreshUpdatePromoUi()
            }
            "showCabinetButton", "cabinetButtonPosition" -> {
                applyCabinetButtonPlacement()
                refreshCabinetNotifyBadge()
            }
            "modemMode", "modemRootHotspotForward", "modemRootHotspotAutoOnVpn", "allowAccess" -> {
                // Turning modem mode off also turns off the automatic hotspot and disables the
                // hotspot helper when either hotspot option was on; switching an option off lets
                // the helper tear down what is no longer used.
                if (key == "modemMode") {
                    val m = DataStore.modemMode
                    binding.modemHelpButton.isVisible = !Theme.isModernHomeStyle && m
                    if (!m && (DataStore.modemRootHotspotForward || DataStore.modemRootHotspotAutoOnVpn)) {
                        DataStore.modemRootHotspotAutoOnVpn = false
                        ModemRootHotspotToggleHelper.disable()
                    }
                }
                if (key == "modemRootHotspotForward" && !DataStore.modemRootHotspotForward) {
                    ModemRootHotspotToggleHelper.syncTeardownIfInactive()
                }
                if (key == "modemRootHotspotAutoOnVpn" && !DataStore.modemRootHotspotAutoOnVpn) {
                    ModemRootHotspotToggleHelper.syncTeardownIfInactive()
                }
                // Any of these four keys, changed while the service runs, offers a reload to apply
                // it.
                if (DataStore.serviceState.canStop) {
                    snackbar(getString(R.string.need_reload)).setAction(R.string.apply) {
                        SagerNet.reloadService()
                    }.show()
                }
            }
        }
    }

    /**
     * Reconnects, rechecks updates unless disabled, syncs tiles, polls the cabinet on IO and
     * refreshes the server card; the modern style also restores the background, blur, button,
     * badge and wave, and resumes paused animations.
     */
    override fun onResume() {
        super.onResume()
        connection.connect(this, this)
        if (!DataStore.disableUpdates) {
            lifecycleScope.launch {
                refreshAppUpdateFromNetwork(true)
            }
        } else {
            AppUpdateNotifier.cancel()
        }
        SubscriptionQuickTileService.syncSubscriptionTilesAfterGroupChange(this)
        lifecycleScope.launch(Dispatchers.IO) { pollCabinetOnResume() }
        repairSelectedLoopbackIfNeeded()
        refreshModernServerCard()
        if (Theme.isModernHomeStyle()) {
            applyMainThemeBackground()
            val overlay = binding.modernSettingsOverlay
            if (overlay != null && overlay.visibility == View.VISIBLE) {
                attachGlassBlurTo(binding.modernSettingsOverlay)
            } else {
                restoreHomeGlassBlur()
            }
            applyVpnButtonLayout()
            refreshCabinetNotifyBadge()
            if (DataStore.serviceState.connected) {
                startFabWaveAnimation()
            }
            truenetWallpaperAnimator?.let { anim ->
                if (anim.isPaused) anim.resume()
            }
            cabinetNotifyBadgePulse?.let { anim ->
                if (anim.isPaused) anim.resume()
            }
        }
        // The path loop restarts only when its row is shown and the service is connected.
        if (Theme.isModernHomeStyle() && binding.modernPathRow.visibility == View.VISIBLE && DataStore.serviceState.connected) {
            startModernPathMonitor()
        }
    }

    /**
     * The service reports its state as an index into BaseService.State; a failed remote call
     * counts as Idle.
     */
    override fun onServiceConnected(service: ISagerNetService) {
        changeState(try {
            BaseService.State.values()[service.state]
        } catch (_: RemoteException) {
            BaseService.State.Idle
        })
    }

    override fun onServiceDisconnected() = changeState(BaseService.State.Idle)



    /**
     * The connection id returns to 2 before super. With a UI mode dismissal pending, the overlay
     * is closed here. The poll loop waits the interval clamped to 5..120 minutes first, so a
     * setting of 1 waits 5 and 300 waits 120, and polls only when background notices are on and
     * connected.
     */
    override fun onStart() {
        connection.updateConnectionId(2)
        super.onStart()
        if (pendingDismissModernSettingsOverlayAfterUiMode) {
            pendingDismissModernSettingsOverlayAfterUiMode = false
            if (binding.modernSettingsOverlay.visibility == View.VISIBLE) {
                dismissModernSettingsOverlaySync()
            }
        }
        if (Theme.isModernHomeStyle()) {
            ProfileManager.addListener(modernHomeProfileListener)
            GroupManager.addListener(modernHomeGroupListener)
            if (DataStore.serviceState.connected) {
                refreshModernServerCard()
            }
        }
        cabinetForegroundPollJob?.cancel()
        // Poll cabinet notifications periodically while the activity is in the foreground.
        cabinetForegroundPollJob = lifecycleScope.launch {
            while (isActive) {
                val mins = DataStore.cabinetNotifyIntervalMinutes.coerceIn(5, 120)
                delay(mins * 60_000L)
                if (DataStore.cabinetNotifyBackgroundEnabled && DataStore.serviceState.connected) {
                    withContext(Dispatchers.IO) {
                        CabinetNotifyWorker.pollIfDue(this@MainActivity, true)
                    }
                    refreshCabinetNotifyBadge()
                }
            }
        }
    }

    /**
     * Stops the poll loop and listeners, pauses animations, stops the wave and switches the
     * connection id to 3 before super.
     */
    override fun onStop() {
        cabinetForegroundPollJob?.cancel()
        cabinetForegroundPollJob = null
        ProfileManager.removeListener(modernHomeProfileListener)
        GroupManager.removeListener(modernHomeGroupListener)
        truenetWallpaperAnimator?.pause()
        cabinetNotifyBadgePulse?.pause()
        stopFabWaveAnimation()
        connection.updateConnectionId(3)
        super.onStop()
    }


    /**
     * Stops the receive server when its dialog closes.
     */
    fun onTvReceiveDialogDismissed() {
        tvReceiveServer?.stop()
        tvReceiveServer = null
    }

    /**
     * Starts a cabinet poll on IO without waiting for it, then opens the screen chosen by the
     * open-mode setting.
     */
    fun openCabinetProjectsActivity() {
        lifecycleScope.launch(Dispatchers.IO) {
            CabinetNotifyWorker.pollIfDue(this@MainActivity, true)
        }
        when (DataStore.cabinetOpenMode) {
            "freenet" -> startActivity(
                CabinetWebActivity.intent(this, CabinetProject.FREENET),
            )
            "slash" -> startActivity(
                CabinetWebActivity.intent(this, CabinetProject.SLASH),
            )
            else -> startActivity(Intent(this, CabinetProjectsActivity::class.java))
        }
        overridePendingTransition(R.anim.modern_activity_route_enter, 0)
    }

    fun openAboutModernActivity() {
        startActivity(Intent(this, AboutModernActivity::class.java))
        overridePendingTransition(R.anim.modern_activity_route_enter, 0)
    }

    fun openAppIconActivity() {
        startActivity(Intent(this, AppIconActivity::class.java))
        overridePendingTransition(R.anim.modern_activity_route_enter, 0)
    }

    fun openRouteScreenAsActivity() {
        startActivity(Intent(this, RouteActivity::class.java))
        overridePendingTransition(R.anim.modern_activity_route_enter, 0)
    }

    /**
     * Paints the menu with the current background and fades it in over 200 ms while its fragment
     * is added.
     */
    fun openMenu() {
        binding.menuContainer.setBackgroundResource(Theme.currentBackgroundRes())
        binding.menuContainer.alpha = 0f
        binding.menuContainer.visibility = View.VISIBLE
        supportFragmentManager.commit(false) {
            setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
            replace(R.id.menu_container, MenuFragment())
        }
        binding.menuContainer.animate()
            .alpha(1f)
            .setDuration(200)
            .setListener(null)
            .start()
    }

    fun openThemeAppearanceActivity() {
        startActivity(Intent(this, ThemeAppearanceActivity::class.java))
        overridePendingTransition(R.anim.modern_activity_route_enter, 0)
    }

    fun openSettingsExtrasActivity() {
        startActivity(Intent(this, SettingsExtrasActivity::class.java))
        overridePendingTransition(R.anim.modern_activity_route_enter, 0)
    }

    /**
     * Outside the modern style this shows the settings page instead. An open overlay is left
     * alone. It starts 8 % of the screen height lower, at least 24 px (192 px on a 2400 px
     * screen), and slides up over 420 ms after layout.
     */
    fun openModernSettingsOverlay() {
        if (binding.menuContainer.visibility == View.VISIBLE) {
            closeMenu()
        }
        if (!Theme.isModernHomeStyle()) {
            displayFragment(SettingsFragment())
            return
        }
        val overlay = binding.modernSettingsOverlay ?: return
        if (overlay.visibility == View.VISIBLE) return

        modernSettingsOverlayIsClosing = false
        refreshModernSettingsOverlayBackground()
        overlay.animate().cancel()
        overlay.visibility = View.VISIBLE
        val heightPx = resources.displayMetrics.heightPixels.toFloat()
        val push = (heightPx * 0.08f).coerceAtLeast(24f)
        overlay.alpha = 0f
        overlay.translationY = push
        supportFragmentManager.commit(allowStateLoss = true) {
            replace(R.id.modern_settings_overlay, SettingsFragment())
            addToBackStack("modern_settings_overlay_root")
        }
        registerModernSettingsOverlayTopBackPressed()
        attachGlassBlurTo(overlay)
        overlay.post {
            overlay.animate()
                .translationY(0f)
                .alpha(1f)
                .setDuration(420)
                .setInterpolator(DecelerateInterpolator(2.15f))
                .start()
        }
    }


    /**
     * Returns false when the overlay is not open so callers can handle back. A sub-page pops one
     * entry; the root page slides down by the larger of its height and 12 % of the screen, at
     * least 56 px, over 280 ms, then closes. On a 2400 px screen with a 2000 px overlay that is
     * 2000 px.
     */
    fun popModernSettingsOverlayStep(): Boolean {
        val overlay = binding.modernSettingsOverlay ?: return false
        if (overlay.visibility != View.VISIBLE) return false
        val top = supportFragmentManager.findFragmentById(R.id.modern_settings_overlay)
            ?: run {
                modernSettingsOverlayIsClosing = false
                dismissModernSettingsOverlaySync()
                return true
            }
        if (top !is SettingsFragment) {
            val size = supportFragmentManager.backStackEntryCount
            if (size > 0) {
                overlay.animate().cancel()
                overlay.translationY = 0f
                overlay.alpha = 1f
                supportFragmentManager.popBackStackImmediate()
                registerModernSettingsOverlayTopBackPressed()
            } else {
                modernSettingsOverlayIsClosing = false
                dismissModernSettingsOverlaySync()
            }
            return true
        }
        if (modernSettingsOverlayIsClosing) return true
        modernSettingsOverlayIsClosing = true
        overlay.animate().cancel()
        val closePush = (resources.displayMetrics.heightPixels * 0.12f).toInt().coerceAtLeast(56)
        overlay.animate()
            .translationY(maxOf(overlay.height, closePush).toFloat())
            .alpha(0f)
            .setDuration(280)
            .setInterpolator(AccelerateInterpolator(1.2f))
            .withEndAction {
                dismissModernSettingsOverlaySync()
                modernSettingsOverlayIsClosing = false
            }
            .start()
        return true
    }

    /**
     * Shows the unread dot on whichever cabinet slot is visible; a failing unread check counts as
     * none. A running pulse on the same dot is kept, otherwise both dots are reset and the target
     * pulses in 1100 ms cycles, growing to 1.45 times and fading to 0.35.
     */
    fun refreshCabinetNotifyBadge() {
        if (!Theme.isModernHomeStyle()) return
        applyCabinetButtonPlacement()
        val dotHero = binding.modernCabinetNotifyBadge
        val dotSub = binding.modernCabinetNotifyBadgeSub
        val profileSlot = binding.modernBtnProfileWrap
        val profileSubSlot = binding.modernBtnProfileSubWrap
        val onProfile = profileSlot?.visibility == View.VISIBLE
        val onSub = profileSubSlot?.visibility == View.VISIBLE
        val ns = if (onProfile || onSub) {
            runCatching { CabinetTokenStore(this).hasAnyUnreadBadge() }.getOrDefault(false)
        } else {
            false
        }
        val targetDot = when {
            !ns -> null
            onProfile -> dotHero
            onSub -> dotSub
            else -> null
        }
        dotHero.visibility = if (ns && onProfile) View.VISIBLE else View.GONE
        dotSub.visibility = if (ns && onSub) View.VISIBLE else View.GONE
        val pulse = cabinetNotifyBadgePulse
        if (targetDot == null) {
            pulse?.cancel()
            cabinetNotifyBadgePulse = null
            dotHero?.scaleX = 1f
            dotHero?.scaleY = 1f
            dotHero?.alpha = 1f
            dotSub?.scaleX = 1f
            dotSub?.scaleY = 1f
            dotSub?.alpha = 1f
            return
        }
        if (pulse?.isRunning == true && pulse.target === targetDot) return
        pulse?.cancel()
        dotHero?.scaleX = 1f
        dotHero?.scaleY = 1f
        dotHero?.alpha = 1f
        dotSub?.scaleX = 1f
        dotSub?.scaleY = 1f
        dotSub?.alpha = 1f
        val target = targetDot
        target.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        cabinetNotifyBadgePulse = android.animation.ObjectAnimator.ofPropertyValuesHolder(
            target,
            android.animation.PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.45f, 1f),
            android.animation.PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.45f, 1f),
            android.animation.PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0.35f, 1f),
        ).apply {
            duration = 1100L
            repeatCount = android.animation.ValueAnimator.INFINITE
            interpolator = android.view.animation.LinearInterpolator()
            start()
        }
    }


    /**
     * The compact style hides the card rows and lets its controller show the list; other styles
     * sync the balancer groups and load the selected profile off the main thread before updating
     * the rows on Main.
     */
    fun refreshModernHomeSubscriptionUi() {
        if (!Theme.isModernHomeStyle()) return
        if (Theme.isCompactHomeStyle()) {
            binding.modernSubscriptionWrap?.visibility = View.GONE
            binding.modernTroubleshoot?.visibility = View.GONE
            binding.modernServerCard?.visibility = View.GONE
            compactHomeController?.attachIfNeeded()
            applyCabinetButtonPlacement()
            refreshCabinetNotifyBadge()
            return
        }
        runOnDefaultDispatcher {
            SubscriptionAutoBalancer.syncAllSubscriptionGroups()
            val profileId = DataStore.selectedProxy
            val selected = if (profileId > 0) ProfileManager.getProfile(profileId) else null
            val group = selected?.let { SagerDatabase.groupDao.getById(it.groupId) }
            val hasProfiles = SagerDatabase.proxyDao.countAll() > 0
            onMainDispatcher {
                refreshModernHomeSubscriptionUiSuspended(this@MainActivity, group, hasProfiles, selected)
            }
        }
    }


    /**
     * Loads the selection off the main thread and applies it only if this job was not replaced. A
     * connected balancer with a resolved id shows the resolved profile; a leading region flag with
     * a name after it shows as a flag, otherwise a globe appears.
     */
    fun refreshModernServerCard() {
        if (!Theme.isModernHomeStyle()) return
        refreshModernServerCardJob?.cancel()
        refreshModernServerCardJob = lifecycleScope.launch(kotlinx.coroutines.Dispatchers.Main.immediate) {
            val (profile, extra) = withContext(kotlinx.coroutines.Dispatchers.Default) {
                loadModernServerCardSelection()
            }
            if (!isActive) return@launch
            val flag = binding.modernServerFlagEmoji
            val globe = binding.modernServerGlobe
            val trafficRow = binding.modernProfileTraffic
            if (profile == null) {
                binding.modernServerTitle.text = getString(R.string.profile_empty)
                binding.modernServerSubtitle.text = getString(R.string.menu_configuration)
                binding.modernServerEditBtn.visibility = View.GONE
                flag.visibility = View.GONE
                globe.visibility = View.VISIBLE
                globe.setImageResource(R.drawable.ic_baseline_layers_24)
                trafficRow.visibility = View.GONE
                return@launch
            }
            val st = DataStore.serviceState
            val autoTunnel = st.connected && profile.isAutoBalancer &&
                DataStore.autoBalancerResolvedDisplayId > 0
            val autoConnecting = st == BaseService.State.Connecting ||
                st == BaseService.State.Connected
            val resolved = (if (autoTunnel) {
                ProfileManager.getProfile(DataStore.autoBalancerResolvedDisplayId)
            } else {
                null
            }) ?: profile
            val resolvedDisplay = resolved.displayName()
            val (flagPart, rest) = io.nekohasekai.sagernet.ktx.splitLeadingRegionFlag(resolvedDisplay)
            when {
                profile.isAutoBalancer && !autoTunnel -> {
                    flag.text = "🔥"
                    flag.textSize = 34f
                    flag.visibility = View.VISIBLE
                    globe.visibility = View.GONE
                    applyProfileDisplayName(binding.modernServerTitle, profile.displayName())
                }
                flagPart.isNotEmpty() && rest.isNotBlank() -> {
                    setFlatCountryFlag(flag, flagPart, 34f)
                    flag.visibility = View.VISIBLE
                    globe.visibility = View.GONE
                    applyProfileDisplayName(binding.modernServerTitle, rest)
                }
                else -> {
                    flag.visibility = View.GONE
                    globe.visibility = View.VISIBLE
                    globe.setImageResource(R.drawable.baseline_public_24)
                    applyProfileDisplayName(binding.modernServerTitle, resolvedDisplay)
                }
            }
            // While a balancer connects or is connected without a resolved id, the subtitle says
            // it is picking a node.
            binding.modernServerSubtitle.text = when {
                profile.isAutoBalancer && !autoTunnel && autoConnecting ->
                    getString(R.string.auto_balancer_picking_node)
                else ->
                    ModernProfileSubtitle.format(this@MainActivity, resolved)
            }
            binding.modernServerEditBtn.visibility =
                if (profile.canShowModernEditButton(extra)) View.VISIBLE else View.GONE
            trafficRow.visibility = View.VISIBLE
            updateModernSessionTrafficText()
        }
    }

    /**
     * Needs a connection, no diagnostic run and no running ping test. It checks network, DNS and
     * server in turn, updating the marks at each step, stops silently if the connection drops, and
     * on a server failure also marks the path.
     */
    fun runModernConnectionDiagnostics() {
        if (!Theme.isModernHomeStyle()) return
        val state = DataStore.serviceState
        if (!state.connected) {
            snackbar(R.string.modern_check_connect_first).show()
            return
        }
        if (modernConnectionDiagJob?.isActive == true) {
            snackbar(R.string.modern_diag_running).show()
            return
        }
        if (DataStore.runningTest) {
            snackbar(R.string.modern_ping_test_running).show()
            return
        }
        // Three stages, each shown as one check mark: network, DNS, server.
        modernConnectionDiagJob = lifecycleScope.launch {
            setModernCheckMarksUi("… · ·", R.color.modern_check_off)
            val network = withContext(Dispatchers.Default) { checkModernLocalNetwork(this@MainActivity) }
            if (!DataStore.serviceState.connected) return@launch
            if (!network.first) {
                setModernCheckMarksUi("✗ · ·", R.color.modern_check_fail)
                snackbar(
                    getString(
                        R.string.modern_diag_failed,
                        getString(R.string.modern_diag_stage_network),
                        network.second,
                    ),
                ).show()
                return@launch
            }

            setModernCheckMarksUi("✓ … ·", R.color.modern_check_on)
            val dns = ModernConnectionDiagnostics.checkDns(this@MainActivity)
            if (!DataStore.serviceState.connected) return@launch
            if (!dns.first) {
                setModernCheckMarksUi("✓ ✗ ·", R.color.modern_check_fail)
                snackbar(
                    getString(
                        R.string.modern_diag_failed,
                        getString(R.string.modern_diag_stage_dns),
                        dns.second,
                    ),
                ).show()
                return@launch
            }

            setModernCheckMarksUi("✓ ✓ …", R.color.modern_check_on)
            val reachable = ModernConnectionDiagnostics.checkServerReachability(
                this@MainActivity,
                DataStore.serviceState.connected,
                { probeModernServer(this@MainActivity) },
            )
            if (!DataStore.serviceState.connected) return@launch
            if (!reachable.first) {
                setModernCheckMarksUi("✓ ✓ ✗", R.color.modern_check_fail)
                setModernPathServerFail()
                snackbar(
                    getString(
                        R.string.modern_diag_failed,
                        getString(R.string.modern_diag_stage_server),
                        reachable.second,
                    ),
                ).show()
                return@launch
            }

            setModernCheckMarksUi("✓ ✓ ✓", R.color.modern_check_on)
            markModernPathFullyOn()
            snackbar(R.string.modern_diag_success).show()
        }
    }

    /** After the servers chosen for deletion are gone. */
    fun showProfilesCleared() = snackbar(R.string.profiles_cleared).show()

    /**
     * Closes the menu, returns to the home and closes the overlay without animation before showing
     * the hint after the next layout.
     */
    fun showWelcomeFromSettings() {
        val wasMenuOpen = binding.menuContainer.visibility == View.VISIBLE
        if (wasMenuOpen) {
            closeMenu()
        }
        displayFragmentWithId(R.id.nav_configuration)
        closeModernSettingsOverlayNow()
        binding.root.post { showWelcomeHint() }
    }

    /**
     * The hint cannot be cancelled by back or an outside tap, only by its button. TV uses 72 % of
     * the screen width and D-pad focus; it scales in from 90 % over 260 ms.
     */
    @SuppressLint("InflateParams")
    fun showWelcomeHint() {
        val inflateLayout = layoutInflater.inflate(R.layout.layout_first_launch_hint, null)
        val btnContinue = inflateLayout.findViewById<Button>(R.id.btn_continue)
        val dialog = MaterialAlertDialogBuilder(this)
            .setView(inflateLayout)
            .setCancelable(false)
            .create()
        btnContinue.setOnClickListener { dismissWelcomeHint(dialog, it) }
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            val widthRatio = if (SagerNet.isTv()) 0.72f else 1f
            val width = if (SagerNet.isTv()) {
                (resources.displayMetrics.widthPixels * widthRatio).toInt()
            } else {
                ViewGroup.LayoutParams.MATCH_PARENT
            }
            setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
        }
        if (SagerNet.isTv()) {
            applyTvDialogFocus(btnContinue)
        }
        inflateLayout.alpha = 0f
        inflateLayout.scaleX = 0.9f
        inflateLayout.scaleY = 0.9f
        inflateLayout.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(260L)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()
    }

    /**
     * Snackbars attach to the coordinator so they sit above the bottom content.
     */
    internal override fun snackbarInternal(text: CharSequence): Snackbar {
        return Snackbar.make(binding.coordinator, text, Snackbar.LENGTH_LONG)
    }

    /**
     * Stops any old server, then returns an http address from the local IP and the port the new
     * server bound, or null without a local IP. Received links are handled on the UI thread.
     */
    fun startTvReceiveServer(): String? {
        tvReceiveServer?.stop()
        val ip = TvReceiveServer.getLocalIp() ?: return null
        val server = TvReceiveServer { link ->
            runOnUiThread { onReceivedImportLink(link) }
        }
        val port = server.start()
        tvReceiveServer = server
        return "http://$ip:$port/"
    }

    /**
     * Service callbacks always animate the change; a new connection with the hotspot bridge active
     * also syncs the bridge off the main thread.
     */
    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
        changeState(state, msg, true)
        if (state == BaseService.State.Connected && DataStore.modemRootHotspotBridgeActive()) {
            runOnDefaultDispatcher {
                ModemRootHotspotToggleHelper.syncBridgeIfNeeded(applicationContext)
            }
        }
    }

    /**
     * Throws IllegalStateException when not connected or unbound; otherwise calls the service on
     * the calling thread and returns its result.
     */
    fun urlTest(): Int {
        if (!DataStore.serviceState.connected || connection.service == null) {
            error("not started")
        }
        return connection.service!!.urlTest()
    }

    fun refreshNavMenu(connected: Boolean) {
    }

    /**
     * downloadUrl may be null when no direct download is known.
     */
    data class UpdateInfo(
        val versionName: String,
        val changelog: String,
        val htmlUrl: String,
        val downloadUrl: String?,
    )

    companion object {
        const val EXTRA_OPEN_SETTINGS = "open_settings"
        const val EXTRA_SHOW_WELCOME = "show_welcome"
        const val TV_RECEIVE_QR_TAG = "tv_receive_qr"
        private const val MODERN_PING_GOOGLE_TIMEOUT_MS = 600
        private const val MODERN_PING_SERVER_TIMEOUT_MS = 800
        private const val MODERN_PING_TOTAL_TIMEOUT_MS = 4000L
        private const val MODERN_SETTINGS_BACK_STACK_ROOT = "modern_settings_overlay_root"
        private const val MODERN_SETTINGS_OVERLAY_ENTER_MS = 320L
        private const val MODERN_SETTINGS_OVERLAY_EXIT_MS = 280L
        private const val MODERN_URL_TEST_STREAK_NEED = 2
        private const val PATH_MONITOR_INTERVAL_MS = 1000L
        private const val PATH_MONITOR_START_DELAY_MS = 0L
        private const val PATH_SERVER_RX_BAD_BPS = 25L
        private const val PATH_SERVER_RX_GOOD_BPS = 200L
        private const val PATH_SERVER_RX_SUSTAIN_MS = 3000L
        private const val PATH_SERVER_TIMEOUT_MS = 15000L
        private const val PLAY_STORE_UPDATE_REQUEST_CODE = 17321
        private const val REQUEST_CODE_APP_UPDATE_PLAY_STORE = 17321

        @Volatile
        var instance: MainActivity? = null
            private set

        /**
         * Acts only on a visible panel: slides it home over 320 ms and attaches the blur to it.
         */
        private fun revealModernSettingsOverlay(panel: FrameLayout, main: MainActivity) {
            if (panel.visibility != View.VISIBLE) return
            panel.animate().translationY(0f).alpha(1f).setDuration(320L).setInterpolator(DecelerateInterpolator()).start()
            main.attachGlassBlurTo(panel)
        }

        /**
         * Closes the overlay at once and clears the closing flag.
         */
        private fun popModernSettingsOverlayStep(main: MainActivity) {
            main.dismissModernSettingsOverlaySync()
            main.modernSettingsOverlayIsClosing = false
        }

        /** How far the connected wave sinks, as a share of its bloom; no setting gives the button an irregular outline. */
        fun modernVpnWaveOvalStretchFraction(context: Context, irregularOutline: Boolean): Float =
            if (irregularOutline) 1f else 0.5f

        /**
         * Re-arms the dialog guard, forgets the pending update and refreshes the badges.
         */
        private fun resetAppUpdatePrompt(main: MainActivity) {
            main.appUpdateDialogShowing = false
            main.pendingUpdateInfo = null
            main.refreshUpdatePromoUi()
        }
    }

}
