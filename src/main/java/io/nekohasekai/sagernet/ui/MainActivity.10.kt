package io.nekohasekai.sagernet.ui

import android.animation.ObjectAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.SagerConnection
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SubscriptionBean
import io.nekohasekai.sagernet.database.preference.OnPreferenceDataStoreChangeListener
import io.nekohasekai.sagernet.databinding.LayoutMainBinding
import io.nekohasekai.sagernet.fmt.KryoConverters
import io.nekohasekai.sagernet.fmt.PluginEntry
import io.nekohasekai.sagernet.group.GroupInterfaceAdapter
import io.nekohasekai.sagernet.ktx.alert
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.parseProxies
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.utils.Theme
import io.nekohasekai.sagernet.widget.CreeperExplosion
import io.nekohasekai.sagernet.widget.GlassBlurEngine
import kotlinx.coroutines.launch
import moe.matsuri.nb4a.utils.Util

class MainActivity : ThemedActivity(),
    SagerConnection.Callback,
    OnPreferenceDataStoreChangeListener {

    companion object {
        /**
         * Volatile because the instance may be read from threads other than the main thread.
         */
        @Volatile
        var instance: MainActivity? = null
            private set
    }

    private var pendingDismissModernSettingsOverlayAfterUiMode = false
    private var compactHomeController: ModernCompactHomeController? = null
    private val cabinetBadgeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshCabinetNotifyBadge()
        }
    }
    private val connection = SagerConnection(2, true)
    /**
     * A true result means the VPN permission was not obtained.
     */
    private val connect = registerForActivityResult(VpnRequestActivity.StartService()) {
        if (it) Toast.makeText(this, R.string.vpn_permission_denied, Toast.LENGTH_SHORT).show()
    }

    suspend fun importProfile(uri: Uri) {
        val profile = try {
            // Only the first parsed proxy is imported. An empty result is turned into an error so
            // the catch below reports it like a parse failure.
            parseProxies(uri.toString()).getOrNull(0) ?: error(getString(R.string.no_proxies_found))
        } catch (e: Exception) {
            // This is a suspend function that may run off the main thread, so UI calls are
            // switched to the main dispatcher.
            onMainDispatcher {
                snackbar(e.readableMessage).show()
            }
            return
        }

        onMainDispatcher {
            startConfig(ProfileManager.createProfile(DataStore.selectedGroup, profile))
        }
    }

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
            // With no url parameter, the whole encoded query is the payload: Base64, then zlib,
            // then a Kryo-serialized ProxyGroup. A missing or blank query returns without any
            // message.
            val data = uri.encodedQuery.takeIf { !it.isNullOrBlank() } ?: return// not found
            try {
                // export is true only while deserializing. The returned group always has it
                // cleared before import.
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

        // The display name falls back from name to subscription link to token. If all are blank,
        // the import is dropped silently.
        val importedName = group.name?.takeIf { it.isNotBlank() }
            ?: group.subscription?.link
            ?: group.subscription?.token

        if (importedName.isNullOrBlank()) return

        // An unnamed group gets "Subscription #" followed by the current epoch milliseconds, so
        // repeated unnamed imports get different names.
        group.name = group.name?.takeIf { it.isNotBlank() } ?: ("Subscription #" + System.currentTimeMillis())

        onMainDispatcher {
            importSubscription(importedName, group)
        }

    }

    override fun missingPlugin(profileName: String?, pluginName: String?) {
        val pluginEntry = PluginEntry.find(pluginName)
        if (pluginEntry == null) {
            snackbar(getString(R.string.plugin_unknown, pluginName)).show()
            return
        }
        MaterialAlertDialogBuilder(this).apply {
            setTitle(R.string.missing_plugin)
            setMessage(getString(R.string.profile_requiring_plugin, profileName, pluginEntry.displayName))
            setPositiveButton(R.string.action_download) { _, _ -> downloadPlugin(pluginEntry) }
            setNeutralButton(android.R.string.cancel, null)
            setNeutralButton(R.string.action_learn_more) { _, _ ->
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(pluginEntry.downloadSource.downloadLink))
                launchCustomTab(intent)
            }
        }.show()
    }

    /** Modern 设置覆盖层可见时在覆盖层内跳转子页，否则走 displayFragment */
    fun navigateFromModernSettingsOverlay(fragment: Fragment) {
        val ov = binding.modernSettingsOverlay
        if (ov != null && ov.isVisible) {
            // allowStateLoss lets the page switch commit even after state is saved. Adding to the
            // back stack lets back return to the previous overlay page.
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
     * The old binding is dropped before reconnecting so the connection does not hold a dead
     * binder.
     */
    override fun onBinderDied() {
        connection.disconnect(this)
        connection.connect(this, this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The uiMode check runs before super.onConfigurationChanged. Dismissing the overlay needs
        // a fragment transaction, which can only run while started and before state is saved.
        // Otherwise the flag defers the dismissal.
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

    private var truenetWallpaperAnimator: ObjectAnimator? = null
    private var cabinetNotifyBadgePulse: ObjectAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onDestroy clears this only if it still points here, so an overlapping recreate keeps the
        // new instance.
        instance = this
        // Portrait is locked everywhere except leanback (TV) devices.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        binding = LayoutMainBinding.inflate(layoutInflater)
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

        applyMainThemeBackground()

        // Only on a fresh start. After recreation the fragment manager restores the shown fragment
        // and the ping results are kept.
        if (savedInstanceState == null) {
            clearPersistedPingResultsOnColdStart()
            displayFragmentWithId(R.id.nav_configuration)
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back finishes the activity only from the configuration home; any other page
                // returns there first.
                if (isConfigurationHome) finish() else displayFragmentWithId(R.id.nav_configuration)
            }
        })

        binding.fab.setOnClickListener {
            if (state.canStop) {
                SagerNet.stopService()
            } else {
                // prepare returns an Intent only when user consent is still needed. Null means the
                // service can start directly.
                val intent = VpnService.prepare(this)
                if (intent != null) connect.launch(null) else startService()
            }
        }
        binding.addConfigButton.setOnClickListener { addProfile() }
        binding.menuButton.setOnClickListener { binding.drawerLayout.open() }
        binding.updateBadge?.setOnClickListener { showUpdateReleaseDialog() }
        binding.connectionTestText.setOnClickListener {
            // A value of 0 or less means no proxy is selected.
            if (DataStore.selectedProxy <= 0L) {
                snackbar("请先选择一个代理节点").show()
                return@setOnClickListener
            }
            // The test requires both a live connection and the configuration page being shown.
            if (state != BaseService.State.Connected || !isConfigurationHome) {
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
                toast("请先选择配置")
            }
        }
        // The ping-all and modem help buttons are never shown in the modern home style.
        binding.pingAllButton.visibility = if (!Theme.isModernHomeStyle && DataStore.showPingAllButton) View.VISIBLE else View.GONE
        binding.modemHelpButton.visibility = if (!Theme.isModernHomeStyle && DataStore.modemMode) View.VISIBLE else View.GONE
        binding.modemHelpButton.setOnClickListener {
            startActivity(Intent(this, ModemHelpActivity::class.java))
        }

        applyModernHomeShell()
        applyVpnTimerSlotStyle()
        applyVpnButtonLayout()
        // The view tree must be set as content before inset handlers are attached.
        // requestApplyInsets then forces a fresh dispatch so they get current values.
        setContentView(binding.root)
        applyUpdateBannerWindowInsets()
        applyHomePageWindowInsets()
        updateModernHomeLayout()
        applyStatsBarVisibilityForHome()
        binding.root.requestApplyInsets()

        repairSelectedLoopbackIfNeeded()

        refreshUpdatePromoUi()
        // Posting defers the check until after onCreate has returned.
        binding.root.post { checkFirmwareUpdate() }
        changeState(BaseService.State.Idle)
        binding.fab.startAnimation(android.view.animation.AnimationUtils.loadAnimation(this, R.anim.service_button_pulse))
        connection.connect(this, this)
        DataStore.configurationStore.registerChangeListener(this)
        GroupManager.userInterface = GroupInterfaceAdapter(this)
        // Not exported, so only broadcasts from this app reach the badge receiver.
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
        // A launch via ACTION_VIEW goes through the same path as later intents delivered to
        // onNewIntent.
        if (intent?.action == Intent.ACTION_VIEW) onNewIntent(intent)

        refreshNavMenu(DataStore.enableClashAPI)
        handleOpenSettingsIntent(intent)
        handleShowWelcomeIntent(intent)
        lifecycleScope.launch {
            refreshAppUpdateFromNetwork(true)
        }

        // POST_NOTIFICATIONS is a runtime permission only from API 33.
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
            // unregisterReceiver throws if the receiver was never registered.
            unregisterReceiver(cabinetBadgeReceiver)
        } catch (_: Throwable) {
            // not registered
        }
        stopModernPathMonitor()
        runCatching { GlassBlurEngine.detach(binding.root) }
        compactHomeController?.detach()
        compactHomeController = null
        super.onDestroy()
        GroupManager.userInterface = null
        DataStore.configurationStore.unregisterChangeListener(this)
        connection.disconnect(this)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The activity handles keys first. The toolbar fragment sees a key only if the activity
        // did not consume it.
        var result = super.onKeyDown(keyCode, event)
        if (result) return true
        val mainFragment = supportFragmentManager.findFragmentById(R.id.fragment_holder)
        if (mainFragment is ToolbarFragment && mainFragment.onKeyDown(keyCode, event)) {
            result = true
        }

        return result
    }

}
