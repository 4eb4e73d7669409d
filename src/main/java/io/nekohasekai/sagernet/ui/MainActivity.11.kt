package io.nekohasekai.sagernet.ui

import android.content.Intent
import android.net.Uri
import androidx.core.app.ActivityCompat
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceDataStore
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.SagerConnection
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.preference.OnPreferenceDataStoreChangeListener
import io.nekohasekai.sagernet.group.SubscriptionGlobalIntervalTrigger
import io.nekohasekai.sagernet.group.SubscriptionUpdateNotifier
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ui.settings.ModemRootHotspotToggleHelper
import io.nekohasekai.sagernet.update.AppUpdateNotifier
import io.nekohasekai.sagernet.utils.Theme
import io.nekohasekai.sagernet.widget.GlassBlurEngine
import io.nekohasekai.sagernet.widget.LiquidGlass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ThemedActivity(),
    SagerConnection.Callback,
    OnPreferenceDataStoreChangeListener {

    private val connect = registerForActivityResult(VpnRequestActivity.StartService()) {
        if (it) snackbar(getString(R.string.vpn_permission_denied)).show()
    }

    override fun onPostResume() {
        super.onPostResume()
        lifecycleScope.launch {
            SubscriptionGlobalIntervalTrigger.awaitCheckIfNeeded()
            SubscriptionUpdateNotifier.showPendingBanners(this@MainActivity)
            withContext(Dispatchers.IO) { syncPendingBannersOnIo(this@MainActivity) }
            // 刷新通知小圆点
            refreshCabinetNotifyBadge()
        }
    }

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
                        withContext(Dispatchers.IO) { syncSelectionOnIo(prevSelected) }
                        if (DataStore.serviceState.canStop) SagerNet.reloadService()
                        refreshModernServerCard()
                        refreshModernHomeSubscriptionUi()
                    }
                    return
                }
            }
        }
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

        runOnDefaultDispatcher {
            handleDataUri(data)
        }
    }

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
            "outboundJsonDialect" -> lifecycleScope.launch { syncOutboundJsonDialect() }
            "hideManualGroup" -> lifecycleScope.launch { refreshManualGroupVisibility() }
            "showPingAllButton" ->
                binding.pingAllButton.isGone = Theme.isModernHomeStyle || !DataStore.showPingAllButton
            "vpnButtonStyle", "vpnButtonSize" -> refreshVpnButtonAppearance()
            "hideEditDeleteInSubscription" -> lifecycleScope.launch { syncEditDeleteInSubscription() }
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
                if (DataStore.serviceState.canStop) {
                    snackbar(getString(R.string.need_reload)).setAction(R.string.apply) {
                        SagerNet.reloadService()
                    }.show()
                }
            }
        }
    }

    companion object {
        @Volatile
        private var instance: MainActivity? = null
        fun getInstance(): MainActivity? = instance
    }
}
