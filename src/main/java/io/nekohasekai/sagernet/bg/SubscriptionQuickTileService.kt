/*
 * Quick Settings tiles that each control one subscription group, picked by position in the
 * id-sorted list of subscription groups. While a tile is visible, it opens a SagerConnection tied
 * to its slot. The service callbacks (connect, state change, selector and balancer updates) all
 * feed updateTile, which reads the group, the selection in DataStore and the profile names from
 * the database. A tap goes through toggle and runToggle to start, stop or switch the service; a
 * tap that arrives before the binder exists is queued in tapPending. The companion enables only as
 * many tile components as there are subscriptions and asks them to refresh.
 */
package io.nekohasekai.sagernet.bg

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import io.nekohasekai.sagernet.GroupType
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.bg.BaseService.State
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase

/**
 * Single Quick Settings tile backed by one of [tileClasses] slots (stable order by group id).
 * Subclasses must override [slotIndex] with a literal matching their position in [tileClasses].
 *
 * Tap starts, stops or switches to a profile of that subscription; multiple slots mean multiple
 * subscriptions can have their own tiles.
 */
abstract class SubscriptionQuickTileService : TileService(), SagerConnection.Callback {

    /** Index into [tileClasses]; must match this service’s `class` in the same array. */
    abstract val slotIndex: Int

    /**
     * Set when a tap arrives before the service binder is available; onServiceConnected clears it
     * once and replays the tap, so an early tap is not lost.
     */
    private var tapPending = false

    /**
     * Created lazily so the service context is used only after the service has been constructed
     * and attached.
     */
    private val iconIdle by lazy {
        Icon.createWithResource(this, R.drawable.ic_qs_subscription_tile_idle)
    }
    private val iconBusy by lazy {
        Icon.createWithResource(this, R.drawable.ic_qs_subscription_tile_busy)
    }
    private val iconConnected by lazy {
        Icon.createWithResource(this, R.drawable.ic_qs_subscription_tile_connected)
    }

    /**
     * Lazy because slotIndex is abstract: a subclass backing field read during base-class
     * construction would still be 0, so every slot would share one id.
     */
    private val connection by lazy {
        SagerConnection(SagerConnection.subscriptionTileConnectionId(slotIndex))
    }

    /**
     * Tile.subtitle only exists from API 29 (Q); on older systems the subtitle is simply not
     * shown.
     */
    private fun applySubtitle(tile: Tile, sequence: CharSequence?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.subtitle = sequence
        }
    }

    /**
     * For example, subscription groups with ids 7, 3 and 12 give slot 0 the group with id 3 and
     * slot 2 the group with id 12; slot 3 gets null.
     */
    private fun groupForSlot(): ProxyGroup? {
        val groups = subscriptionGroupsOrdered()
        return groups.getOrNull(slotIndex)
    }

    /**
     * Uses the remembered profile only if it still exists and is still in this group; otherwise it
     * takes the first id of the group. For example, if saved profile 42 was moved to another
     * group, the group's first profile is used. A result of 0 means the group has no profiles.
     */
    private fun profileIdForGroup(group: ProxyGroup): Long {
        val saved = DataStore.getSubscriptionQuickTileLastProfile(group.id)
        if (saved != null && saved > 0L) {
            val p = SagerDatabase.proxyDao.getById(saved)
            if (p != null && p.groupId == group.id) return saved
        }
        return SagerDatabase.proxyDao.getIdsByGroup(group.id).firstOrNull() ?: 0L
    }

    /**
     * True only when the globally selected proxy lives in this group, which is what marks this
     * tile's subscription as the one running.
     */
    private fun selectedProfileBelongsToGroup(groupId: Long): Boolean {
        val selected = DataStore.selectedProxy
        if (selected <= 0L) return false
        val dbProxy = SagerDatabase.proxyDao.getById(selected) ?: return false
        return dbProxy.groupId == groupId
    }

    /**
     * Uses the same filter as syncSubscriptionTileComponentsEnabled, so the number of enabled
     * slots matches the length of this list.
     */
    private fun subscriptionGroupsOrdered(): List<ProxyGroup> =
        SagerDatabase.groupDao.allGroups()
            .filter { it.type == GroupType.SUBSCRIPTION && !it.ungrouped }
            .sortedBy { it.id }

    /**
     * Group and profile are checked before the binder, so taps on an empty slot are never queued.
     */
    private fun toggle() {
        val group = groupForSlot() ?: return
        val profileId = profileIdForGroup(group)
        if (profileId <= 0L) return

        val svc = connection.service
        if (svc == null) {
            tapPending = true
            return
        }
        runToggle(svc)
    }

    /**
     * Group and profile are resolved again because this may run later, from onServiceConnected,
     * after the data has changed.
     */
    private fun runToggle(svc: ISagerNetService) {
        val group = groupForSlot() ?: return
        val profileId = profileIdForGroup(group)
        if (profileId <= 0L) return

        // The service state is used as an ordinal into State.values(), so its numbering must
        // follow the enum's declaration order.
        val st = State.values()[svc.state]
        // If this group's profile is already running, a tap stops the service; if another group's
        // profile is running, it switches over. States that are neither stoppable nor Stopped
        // ignore the tap.
        if (st.canStop) {
            if (selectedProfileBelongsToGroup(group.id)) {
                SagerNet.stopService()
            } else {
                // The selection is written before reloadService so the reload picks up this
                // profile; remembering it makes it this tile's default next time.
                DataStore.selectedProxy = profileId
                DataStore.selectedGroup = group.id
                DataStore.currentProfile = profileId
                DataStore.rememberSubscriptionQuickTileProfile(profileId)
                SagerNet.reloadService()
            }
        } else if (st == State.Stopped) {
            DataStore.selectedProxy = profileId
            DataStore.selectedGroup = group.id
            DataStore.currentProfile = profileId
            DataStore.rememberSubscriptionQuickTileProfile(profileId)
            SagerNet.startService()
        }
    }

    private fun updateTile(state: State, profileName: String?) {
        val tile = qsTile ?: return
        val group = groupForSlot()
        if (group == null) {
            // No subscription at this slot.
            tile.state = Tile.STATE_UNAVAILABLE
            tile.icon = iconIdle
            tile.label = getString(R.string.qs_subscription_tile)
            applySubtitle(tile, null)
            tile.updateTile()
            return
        }

        // The tile is active only when the running profile belongs to this group; otherwise a tap
        // would switch to it.
        val profileId = profileIdForGroup(group)
        val groupIsActive = selectedProfileBelongsToGroup(group.id)

        when (state) {
            State.Idle -> throw IllegalStateException("serviceState")
            State.Connecting -> {
                tile.icon = iconBusy
                tile.state = Tile.STATE_ACTIVE
                tile.label = group.displayName()
                // While connecting, the subtitle shows the profile this tile would use, or nothing
                // if the group has no profiles.
                applySubtitle(tile, profileId.takeIf { it > 0L }?.let { id ->
                    SagerDatabase.proxyDao.getById(id)?.displayName()
                })
            }
            State.Connected -> {
                if (groupIsActive) {
                    tile.icon = iconConnected
                    tile.state = Tile.STATE_ACTIVE
                    tile.label = profileName ?: group.displayName()
                    applySubtitle(tile, null)
                } else {
                    tile.icon = iconIdle
                    tile.state = Tile.STATE_INACTIVE
                    tile.label = group.displayName()
                    applySubtitle(tile, getString(R.string.qs_subscription_tap_switch))
                }
            }
            State.Stopping -> {
                tile.icon = iconBusy
                tile.state = Tile.STATE_UNAVAILABLE
                tile.label = group.displayName()
                applySubtitle(tile, null)
            }
            // The subtitle names the profile a tap would start; for 0, the "no servers" text
            // matches toggle ignoring the tap.
            State.Stopped -> {
                tile.icon = iconIdle
                tile.state = Tile.STATE_INACTIVE
                tile.label = group.displayName()
                applySubtitle(tile, if (profileId > 0L) {
                    SagerDatabase.proxyDao.getById(profileId)?.displayName()
                } else {
                    getString(R.string.qs_subscription_no_servers)
                })
            }
        }
        tile.updateTile()
    }

    /**
     * The connection stays open only while the tile is listening; onStopListening closes it.
     */
    override fun onStartListening() {
        super.onStartListening()
        connection.connect(this, this)
    }

    override fun onStopListening() {
        connection.disconnect(this)
        super.onStopListening()
    }

    override fun onClick() {
        // On the lock screen, the toggle is deferred until the user unlocks.
        if (isLocked) {
            unlockAndRun { toggle() }
        } else {
            toggle()
        }
    }

    override fun onServiceConnected(service: ISagerNetService) {
        // Draws the current state right away, then replays any tap that was deferred.
        updateTile(State.values()[service.state], service.profileName)
        if (tapPending) {
            tapPending = false
            runToggle(service)
        }
    }

    override fun stateChanged(state: State, profileName: String?, msg: String?) {
        updateTile(state, profileName)
    }

    override fun cbSelectorUpdate(id: Long) {
        val p = SagerDatabase.proxyDao.getById(id) ?: return
        // A selector change is shown as connected, with the newly chosen profile's name as the
        // label.
        updateTile(State.Connected, p.displayName())
    }

    override fun cbAutoBalancerResolved(id: Long) {
        // An id of 0 or below falls back to the name of the globally selected proxy.
        if (id <= 0L) {
            val sel = DataStore.selectedProxy
            updateTile(
                State.Connected,
                SagerDatabase.proxyDao.getById(sel)?.displayName()
            )
            return
        }
        val p = SagerDatabase.proxyDao.getById(id) ?: return
        updateTile(State.Connected, p.displayName())
    }

    companion object {
        /**
         * The array order fixes slot numbers: each subclass's slotIndex must equal its position
         * here, and the eight entries cap the number of tiles at eight.
         */
        private val tileClasses: Array<Class<out SubscriptionQuickTileService>> = arrayOf(
            SubscriptionQuickTile0Service::class.java,
            SubscriptionQuickTile1Service::class.java,
            SubscriptionQuickTile2Service::class.java,
            SubscriptionQuickTile3Service::class.java,
            SubscriptionQuickTile4Service::class.java,
            SubscriptionQuickTile5Service::class.java,
            SubscriptionQuickTile6Service::class.java,
            SubscriptionQuickTile7Service::class.java,
        )

        /** Disables tile components beyond subscription count. */
        fun syncSubscriptionTileComponentsEnabled(context: Context) {
            // TileService needs API 24 (N), so older systems skip all tile handling.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return
            val pm = context.packageManager
            val n = SagerDatabase.groupDao.allGroups().count {
                it.type == GroupType.SUBSCRIPTION && !it.ungrouped
            }
            // For example, 10 subscriptions enable all 8 slots; 3 subscriptions enable slots 0–2
            // and disable slots 3–7.
            val slots = n.coerceIn(0, tileClasses.size)
            tileClasses.forEachIndexed { i, cls ->
                val cn = ComponentName(context, cls)
                val target = when {
                    i < slots -> PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    else -> PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                }
                // The setting is written only when it differs from the target, so unchanged
                // components are left alone.
                if (pm.getComponentEnabledSetting(cn) != target) {
                    pm.setComponentEnabledSetting(cn, target, PackageManager.DONT_KILL_APP)
                }
            }
        }

        fun requestRefreshAll(context: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return
            val pm = context.packageManager
            tileClasses.forEach { cls ->
                val cn = ComponentName(context, cls)
                // Only enabled slots are asked to rebind; rebinding reaches onStartListening and
                // so redraws the tile.
                if (pm.getComponentEnabledSetting(cn) ==
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                ) {
                    return@forEach
                }
                TileService.requestListeningState(context, cn)
            }
        }

        /**
         * Enables only as many tile slots as there are subscription groups,
         * then refreshes tile content.
         */
        fun syncSubscriptionTilesAfterGroupChange(context: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return
            // Components are enabled first so the refresh also reaches slots that were just turned
            // on.
            syncSubscriptionTileComponentsEnabled(context)
            requestRefreshAll(context)
        }
    }
}
