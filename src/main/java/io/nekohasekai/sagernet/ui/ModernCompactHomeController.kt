/*
 * Drives the compact home list by building a flat list of group headers and server rows from the
 * database on a background dispatcher, diffing it into a RecyclerView adapter, and binding each
 * header's controls or server card. Profile and group listener callbacks hop to the main thread.
 * They either rebuild the whole list through reload or rebind a single row by id. Selection,
 * collapse toggles and group reordering write to DataStore or the database and then call reload,
 * so structural changes always come from a fresh rebuild. A swipe callback on the same
 * RecyclerView turns a rightward drag into a queued ping that fires when the row is released.
 * attachIfNeeded has to run first, because reload returns early while listView is still null.
 */
package io.nekohasekai.sagernet.ui

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.aidl.TrafficData
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ManualServersGroup
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.SubscriptionBean
import io.nekohasekai.sagernet.database.SubscriptionUserinfoParse
import io.nekohasekai.sagernet.database.sortedForConfigurationDisplay
import io.nekohasekai.sagernet.database.sortedProfilesForGroup
import io.nekohasekai.sagernet.group.GroupUpdater
import io.nekohasekai.sagernet.group.SubscriptionAutoBalancer
import io.nekohasekai.sagernet.ktx.applyProfileDisplayName
import io.nekohasekai.sagernet.ktx.bindProfileLeadingIcon
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ui.settings.AutoBalancerSettingsBottomSheet
import io.nekohasekai.sagernet.utils.Theme
import io.nekohasekai.sagernet.widget.GlassDialogs
import io.nekohasekai.sagernet.widget.LockableNestedScrollView
import io.nekohasekai.sagernet.widget.SubscriptionRefreshFeedback
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moe.matsuri.nb4a.utils.toBytesString

/**
 * Compact home screen: one flat list of [Row.Group] / [Row.Profile] fed from the
 * database + listeners. Tapping a group header collapses/expands it, tapping a
 * server row selects it, swiping a server row to the right pings it.
 *
 * [attachIfNeeded] only wires listeners, adapter and loading when the list view
 * exists in the layout and the compact style is active; [reload] re-checks the style
 * on every call. Leaving the style (or [detach]) removes all listeners.
 */
class ModernCompactHomeController(internal val activity: MainActivity) {

    /** One row of the flat list. DiffUtil-friendly (data classes). */
    sealed class Row {
        /**
         * collapsed is part of the data-class equality, so flipping it makes DiffUtil report a
         * content change and the header is rebound with the new background and chevron.
         */
        data class Group(val group: ProxyGroup, val collapsed: Boolean) : Row()
        /**
         * selected takes part in equality, so a selection change rebinds both the old and the new
         * selected row even when the entity itself is unchanged.
         */
        data class Profile(val entity: ProxyEntity, val selected: Boolean) : Row()
    }

    /**
     * Guards listener registration, so attachIfNeeded adds the two listeners once and
     * detachListeners removes them once, however often either is called.
     */
    private var attached = false
    private var listView: RecyclerView? = null
    /**
     * Null after detach, so listener callbacks that reach adapter?. then do nothing.
     */
    internal var adapter: CompactAdapter? = null
    /**
     * Created once per attach and bound to the current list view. detach unbinds it before
     * clearing the reference.
     */
    private var swipeHelper: ItemTouchHelper? = null

    /** Running reload; cancelled when a newer reload starts. */
    private var reloadJob: Job? = null

    /** Last active proxy id seen by the compact highlight animation, so tapping an
     *  already-selected row (a rebind) never re-triggers it. -1 = none seen yet. */
    private var lastSelectedId: Long = -1L

    /**
     * Additions and removals change which rows exist, so they trigger a full rebuild. A single
     * profile update only rebinds that row in place.
     */
    private val profileListener = object : ProfileManager.Listener {
        override suspend fun onAdd(profile: ProxyEntity) {
            onMainDispatcher { reload() }
        }

        override suspend fun onUpdated(data: TrafficData) {
        }

        // Rebinding by id keeps the scroll position and skips the diff. If the profile has no row,
        // for example because its group is collapsed, notifyProfileChanged returns without
        // touching the list.
        override suspend fun onUpdated(profile: ProxyEntity, dueToGroupDelete: Boolean) {
            onMainDispatcher { adapter?.notifyProfileChanged(profile.id) }
        }

        override suspend fun onRemoved(groupId: Long, profileId: Long) {
            onMainDispatcher { reload() }
        }
    }

    /**
     * Mirrors the profile listener: structural group changes rebuild the list, while an id-only
     * update rebinds just that header.
     */
    private val groupListener = object : GroupManager.Listener {
        override suspend fun groupAdd(group: ProxyGroup) {
            onMainDispatcher { reload() }
        }

        override suspend fun groupUpdated(group: ProxyGroup) {
            onMainDispatcher { reload() }
        }

        // Used for header-only changes such as subscription refresh state. The row's collapsed
        // flag is re-read from DataStore during the rebind.
        override suspend fun groupUpdated(groupId: Long) {
            onMainDispatcher { adapter?.notifyGroupChanged(groupId) }
        }

        override suspend fun groupRemoved(groupId: Long) {
            onMainDispatcher { reload() }
        }
    }

    /**
     * Resolves the list view (absent on older layouts — no-op then), wires the
     * adapter + listeners once, then defers to [reload].
     */
    fun attachIfNeeded() {
        // Passing a nullable type means a layout without this id yields null, and the whole method
        // becomes a no-op that leaves the previous state untouched.
        val rv = activity.findViewById<RecyclerView?>(R.id.modern_compact_list) ?: return
        listView = rv
        // listView is stored before the style check, so a later reload can still find and hide the
        // view after the style changes.
        if (!Theme.isCompactHomeStyle()) {
            // Compact list is only shown in the compact home style.
            rv.isVisible = false
            detachListeners()
            return
        }
        rv.isVisible = true
        // The list does not hand scrolling to a parent. The outer page scroller is switched off
        // via isScrollingEnabled and reset to the top, so the list itself handles vertical
        // scrolling.
        rv.isNestedScrollingEnabled = false
        activity.findViewById<LockableNestedScrollView?>(R.id.modern_home_page_scroll)?.let { outer ->
            outer.isScrollingEnabled = false
            outer.scrollTo(0, 0)
        }
        // An existing layout manager is kept, so repeated attach calls do not reset the list's
        // scroll state.
        if (rv.layoutManager == null) {
            rv.layoutManager = LinearLayoutManager(activity)
        }
        // Installed only when another animator type is present. With supportsChangeAnimations
        // false, notifyItemChanged rebinds the same holder instead of crossfading two copies,
        // which the in-place fill animation in bindProfile relies on.
        if (rv.itemAnimator !is DefaultItemAnimator) {
            rv.itemAnimator = DefaultItemAnimator().apply {
                addDuration = 180L
                removeDuration = 160L
                moveDuration = 180L
                changeDuration = 140L
                supportsChangeAnimations = false
            }
        }
        // One adapter per attach. detach sets it back to null, so the next attach creates a new
        // one and sets it on the view.
        if (adapter == null) {
            adapter = CompactAdapter().also { rv.adapter = it }
        }
        if (swipeHelper == null) {
            swipeHelper = ItemTouchHelper(CompactSwipePingCallback()).also {
                it.attachToRecyclerView(rv)
            }
        }
        // Registration happens only on the first successful attach. Later calls skip straight to
        // refreshing the selection and rows.
        if (!attached) {
            attached = true
            ProfileManager.addListener(profileListener)
            GroupManager.addListener(groupListener)
        }
        // Seeding with the current selection means the first bind of the already-selected row
        // paints its fill without playing the highlight animation.
        lastSelectedId = DataStore.selectedProxy
        reload()
    }

    /** MainActivity's group listener: subscription groups changed, so the list is rebuilt. */
    fun onSubscriptionGroupsChanged() = reload()

    /** Drops listeners, the swipe helper and any running reload. */
    fun detach() {
        // Listeners go first, so no callback can schedule a reload after the job below has been
        // cancelled.
        detachListeners()
        swipeHelper?.attachToRecyclerView(null)
        swipeHelper = null
        // Cancelling here stops a reload that is still building from submitting rows to an adapter
        // that is about to be dropped.
        reloadJob?.cancel()
        reloadJob = null
        listView = null
        adapter = null
    }

    private fun detachListeners() {
        // Safe to call repeatedly: a second call finds attached false and returns before touching
        // the managers.
        if (!attached) return
        attached = false
        ProfileManager.removeListener(profileListener)
        GroupManager.removeListener(groupListener)
    }

    /** Full rebuild: groups, subscriptions, selection, collapse toggles. */
    fun reload() {
        // The style is checked on every reload, so switching away hides the list at once.
        // Listeners stay registered until the next attachIfNeeded or detach.
        if (!Theme.isCompactHomeStyle()) {
            listView?.isVisible = false
            return
        }
        val rv = listView ?: return
        rv.isVisible = true
        // Only the newest build reaches the adapter. A cancelled job still inside withContext gets
        // a cancellation when it returns, so its rows are never submitted.
        reloadJob?.cancel()
        reloadJob = activity.lifecycleScope.launch {
            // Rows are built on Dispatchers.Default. submit then runs back on the lifecycle
            // scope's main dispatcher, where DiffUtil results can be dispatched to the adapter.
            val rows = withContext(Dispatchers.Default) { buildRows() }
            adapter?.submit(rows)
        }
    }

    /**
     * Builds the flat row list from the live database state: one [Row.Group]
     * per visible, non-empty group (persisted expanded/collapsed flag), followed by
     * that group's children while expanded (auto balancers first, then servers by the
     * group order).
     */
    internal suspend fun buildRows(): List<Row> {
        // Both sync steps run before groups are read, so the rows reflect their effects within the
        // same build.
        SubscriptionAutoBalancer.syncAllSubscriptionGroups()
        DataStore.mergeLegacyManualGroupCollapsed()
        var groups = SagerDatabase.groupDao.allGroups()
        // An empty group table gets one newly created group and is read again, so a fresh database
        // still produces a list.
        if (groups.isEmpty()) {
            SagerDatabase.groupDao.createGroup(ProxyGroup(0L, 0L, true))
            groups = SagerDatabase.groupDao.allGroups()
        }
        // Hidden groups are dropped before sorting, so they produce neither a header nor children.
        val visibleGroups = groups.filter { ManualServersGroup.shouldShowInLists(it) }
        val rows = ArrayList<Row>()
        for (group in sortedForConfigurationDisplay(visibleGroups)) {
            val all = SagerDatabase.proxyDao.getByGroup(group.id)
            // Loopback SOCKS profiles are never listed, and auto balancers appear only when
            // showLegacyAutoBalancer is on.
            val raw = all.filter {
                !it.isLoopbackSocksProfile &&
                    (DataStore.showLegacyAutoBalancer || !it.isAutoBalancer)
            }
            // A group left with no displayable profiles gets no header at all, not an empty
            // header.
            if (raw.isEmpty()) continue
            val collapsed = DataStore.isProfileGroupCollapsed(group.id)
            rows.add(Row.Group(group, collapsed))
            // A collapsed group contributes only its header row.
            if (collapsed) continue
            // Example for an expanded group holding balancer A and servers S1 and S2: the rows are
            // Group, A, then S1 and S2 in the order sortedProfilesForGroup returns. Each row's
            // selected flag is true only when its id equals selectedProxy.
            val selected = DataStore.selectedProxy
            val autoBalancers = raw.filter { it.isAutoBalancer }
            val rest = raw.filter { !it.isAutoBalancer }
            for (e in autoBalancers) {
                rows.add(Row.Profile(e, e.id == selected))
            }
            for (e in sortedProfilesForGroup(rest, group)) {
                rows.add(Row.Profile(e, e.id == selected))
            }
        }
        return rows
    }

    /**
     * Two view types (group header / server row) in one flat list. Rebuilt lists are
     * applied through DiffUtil, so only the rows that actually changed are rebound.
     */
    inner class CompactAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * The adapter's current rows. They are replaced wholesale in submit and patched one slot
         * at a time by the notify methods.
         */
        private val items = ArrayList<Row>()
        /**
         * Replaces the row with a fresh entity and a recomputed selected flag. If the profile can
         * no longer be loaded, the old row stays but is still rebound. Returns early when the
         * profile has no row.
         */
        fun notifyProfileChanged(profileId: Long) {
            val index = items.indexOfFirst {
                it is Row.Profile && it.entity.id == profileId
            }
            if (index < 0) return
            val profile = ProfileManager.getProfile(profileId)
            if (profile != null) {
                val selected = profile.id == DataStore.selectedProxy
                items[index] = Row.Profile(profile, selected)
            }
            notifyItemChanged(index)
        }

        /** Rebinds a group header from the database. */
        fun notifyGroupChanged(groupId: Long) {
            // Replaces the header with a fresh group and the persisted collapsed flag. This
            // changes only the header, so children are added or removed only through reload.
            val index = items.indexOfFirst { it is Row.Group && it.group.id == groupId }
            if (index < 0) return
            val group = SagerDatabase.groupDao.getById(groupId)
            if (group != null) {
                items[index] = Row.Group(
                    group,
                    DataStore.isProfileGroupCollapsed(groupId),
                )
            }
            notifyItemChanged(index)
        }

        init {
            // Stable ids let RecyclerView keep each view attached to its row across rebuilds. The
            // flag must be set before an observer is registered, which this init block does at
            // construction.
            setHasStableIds(true)
        }

        /**
         * The view type numbers must match the check in onCreateViewHolder: 0 inflates a group
         * header, anything else a server row.
         */
        override fun getItemViewType(position: Int) = when (items[position]) {
            is Row.Group -> 0
            is Row.Profile -> 1
        }

        override fun getItemCount() = items.size

        /**
         * The low bit tags the row kind, so ids from the two tables cannot collide. For example,
         * group id 5 becomes 10 and profile id 5 becomes 11.
         */
        override fun getItemId(position: Int): Long {
            return when (val row = items[position]) {
                is Row.Group -> row.group.id shl 1
                is Row.Profile -> (row.entity.id shl 1) or 1L
            }
        }

        /**
         * Returns null for any out-of-range position, including NO_POSITION (-1) from a holder
         * that is being removed.
         */
        fun rowAt(position: Int): Row? = items.getOrNull(position)

        /** Applies a rebuilt row list; the difference to the current rows is computed here. */
        fun submit(newItems: List<Row>) {
            // A snapshot copy is needed because items is overwritten before the diff is
            // dispatched, while the callback still has to read the old rows.
            val oldItems = items.toList()
            val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize() = oldItems.size

                override fun getNewListSize() = newItems.size

                // Rows match only when they are the same kind with the same id. A group and a
                // profile never count as the same item, even if their ids are equal.
                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    val oldRow = oldItems[oldItemPosition]
                    val newRow = newItems[newItemPosition]
                    return when {
                        oldRow is Row.Group && newRow is Row.Group -> oldRow.group.id == newRow.group.id
                        oldRow is Row.Profile && newRow is Row.Profile -> oldRow.entity.id == newRow.entity.id
                        else -> false
                    }
                }

                // Uses the data-class equality of Row, so a changed entity, collapsed flag or
                // selected flag marks the row for rebinding.
                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    return oldItems[oldItemPosition] == newItems[newItemPosition]
                }
            })
            // The new rows are stored before dispatching, so any bind triggered by
            // dispatchUpdatesTo reads the new list at the new positions.
            items.clear()
            items.addAll(newItems)
            diff.dispatchUpdatesTo(this)
        }

        /**
         * The holders keep no view references. Every bind looks its child views up again with
         * findViewById.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == 0) {
                val view = inflater.inflate(R.layout.item_modern_compact_group, parent, false)
                object : RecyclerView.ViewHolder(view) {}
            } else {
                val view = inflater.inflate(R.layout.item_modern_compact_server, parent, false)
                object : RecyclerView.ViewHolder(view) {}
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Each branch rebinds every property it touches, because a holder of the same type may
            // have been showing a different row before.
            when (val row = items[position]) {
                is Row.Group -> bindGroup(holder.itemView, row.group, row.collapsed)
                is Row.Profile -> bindProfile(
                    holder.itemView,
                    row.entity,
                    row.selected,
                    position,
                )
            }
        }

        /** Toggles expand/collapse, persists, and rebuilds immediately for feedback. */
        private fun toggleGroupCollapse(
            group: ProxyGroup,
            chevron: ImageButton,
        ) {
            // The next state comes from the persisted flag rather than the bound row, so two quick
            // taps toggle twice even before the list rebuilds.
            val next = !DataStore.isProfileGroupCollapsed(group.id)
            DataStore.setProfileGroupCollapsed(group.id, next)
            // Uses the same mapping as bindGroup (0f collapsed, 180f expanded), so the later
            // rebind finds the chevron near its target and does not restart the turn.
            chevron.animate()
                .rotation(if (next) 0f else 180f)
                .setDuration(200)
                .start()
            // The rebuild adds or removes the group's children through DiffUtil, which gives the
            // add and remove animations configured in attachIfNeeded.
            reload()
        }

        private fun bindGroup(itemView: View, group: ProxyGroup, collapsed: Boolean) {
            val titleView = itemView.findViewById<TextView>(R.id.compact_header_title)
            val collapseButton = itemView.findViewById<ImageButton>(R.id.compact_header_collapse)
            val refreshButton = itemView.findViewById<ImageButton>(R.id.compact_header_refresh)
            val pingButton = itemView.findViewById<ImageButton>(R.id.compact_header_ping)
            val moreButton = itemView.findViewById<ImageButton>(R.id.compact_header_more)
            val updateProgress =
                itemView.findViewById<ProgressBar>(R.id.compact_header_update_progress)
            val expireView = itemView.findViewById<TextView>(R.id.compact_header_expire)
            val updatedView = itemView.findViewById<TextView>(R.id.compact_header_updated)
            val announceView = itemView.findViewById<TextView>(R.id.compact_header_announce)
            val trafficWrap = itemView.findViewById<FrameLayout>(R.id.compact_traffic_bar_container)
            val trafficBar = itemView.findViewById<ProgressBar>(R.id.compact_traffic_bar)
            val trafficText = itemView.findViewById<TextView>(R.id.compact_traffic_bar_text)
            titleView.text = group.displayName()
            titleView.setTextColor(Theme.resolveColor(activity, R.color.modern_picker_title))
            // A collapsed header looks like a standalone server card, while an expanded one uses
            // the group background that the child rows sit under.
            itemView.setBackgroundResource(
                if (collapsed) R.drawable.bg_modern_server_card else R.drawable.bg_modern_compact_group,
            )

            // A recycled header far from its target rotation animates there, while a header
            // already within half a degree is simply set. For example, a holder at 0f bound to an
            // expanded group turns to 180f, but rebinding the same expanded header just sets it.
            val targetRotation = if (collapsed) 0f else 180f
            if (abs(collapseButton.rotation - targetRotation) > 0.5f) {
                collapseButton.animate()
                    .rotation(targetRotation)
                    .setDuration(200)
                    .start()
            } else {
                collapseButton.rotation = targetRotation
            }
            // The body holds the expiry, update, traffic and announcement views, so collapsing
            // hides them all at once.
            itemView.findViewById<LinearLayout>(R.id.compact_header_body).isVisible = !collapsed
            // Both the chevron and the title toggle the group.
            collapseButton.setOnClickListener { toggleGroupCollapse(group, collapseButton) }
            titleView.setOnClickListener { toggleGroupCollapse(group, collapseButton) }

            // The progress bar is always hidden here. Refresh state is shown through the refresh
            // button's feedback instead.
            updateProgress.isVisible = false
            // type 1: subscription group
            val canRefresh = group.type == 1 && group.subscription != null
            // Non-subscription groups hide the refresh button, but the click listener below is
            // still installed on it.
            refreshButton.isVisible = canRefresh
            val neutralRefreshTint = ContextCompat.getColor(activity, R.color.modern_picker_icon_tint)
            if (canRefresh) {
                // Subscription groups attach refresh feedback for their group id. Other groups
                // call unbind, because the recycled button may have carried a subscription
                // header's feedback before.
                SubscriptionRefreshFeedback.applyTo(
                    refreshButton,
                    group.id,
                    neutralRefreshTint,
                    false,
                )
            } else {
                SubscriptionRefreshFeedback.unbind(refreshButton)
            }
            // Taps during an update are ignored. Otherwise the update starts and the header is
            // rebound so it reflects the new refresh phase.
            refreshButton.setOnClickListener {
                if (SubscriptionRefreshFeedback.phase(group.id) ==
                    SubscriptionRefreshFeedback.Phase.Updating
                ) {
                    return@setOnClickListener
                }
                GroupUpdater.startUpdate(group, true)
                notifyGroupChanged(group.id)
            }
            // Pings the whole group. The lambda passed in shows the running-test snackbar.
            pingButton.setOnClickListener {
                ModernConnectionPing.pingGroup(group.id) {
                    activity.snackbar(R.string.modern_ping_test_running).show()
                }
            }
            // The menu is built fresh on each tap from the group bound at this moment.
            moreButton.setOnClickListener { view -> showGroupMenu(view, group) }

            // Collapsed headers stop here. Their body is hidden, so its detail views are left as
            // they were.
            if (collapsed) return

            val sub = group.subscription
            if (canRefresh) {
                val expireText = SubscriptionUserinfoParse.formatSubscriptionExpireDate(
                    sub?.subscriptionUserinfo,
                )
                if (expireText != null) {
                    expireView.isVisible = true
                    expireView.text = activity.getString(R.string.subscription_valid_until, expireText)
                } else {
                    expireView.isVisible = false
                }
                // lastUpdated is in seconds. A missing or zero value formats to an empty string,
                // which hides the line.
                val lastUpdated = sub?.lastUpdated ?: 0
                val updatedText = formatUpdated(lastUpdated)
                if (updatedText.isNotEmpty()) {
                    updatedView.isVisible = true
                    updatedView.text = activity.getString(R.string.subscription_last_updated, updatedText)
                } else {
                    updatedView.isVisible = false
                }
                // A null pair, meaning no traffic data at all, hides the whole bar container.
                val traffic = trafficPair(sub)
                if (traffic != null) {
                    val (used, total) = traffic
                    trafficWrap.isVisible = true
                    activity.applyModernTrafficBarTint(trafficBar)
                    // A total of zero or less means unlimited: the bar is drawn full and only the
                    // used amount is shown.
                    if (total <= 0L) {
                        trafficBar.progress = 100
                        trafficText.text = activity.getString(
                            R.string.subscription_traffic_unlimited,
                            used.toBytesString(),
                        )
                    } else {
                        // Example: 3 GB used of 10 GB gives 30. Usage above the total would exceed
                        // 100, so it is clamped to a full bar.
                        trafficBar.progress = ((used * 100.0) / total).toInt().coerceIn(0, 100)
                        trafficText.text = "${used.toBytesString()} / ${total.toBytesString()}"
                    }
                } else {
                    trafficWrap.isVisible = false
                }
                val announce =
                    SubscriptionUserinfoParse.extractAnnounce(sub?.subscriptionUserinfo)
                // Blank or missing announcements hide the view rather than showing an empty line.
                if (!announce.isNullOrBlank()) {
                    announceView.isVisible = true
                    announceView.gravity = Gravity.CENTER_HORIZONTAL
                    announceView.text = announce
                } else {
                    announceView.isVisible = false
                }
            } else {
                // Non-subscription groups never show these views, and hiding them clears anything
                // left from a recycled subscription header.
                expireView.isVisible = false
                updatedView.isVisible = false
                trafficWrap.isVisible = false
                announceView.isVisible = false
            }
        }

        private fun bindProfile(
            itemView: View,
            profileHint: ProxyEntity,
            selected: Boolean,
            position: Int,
        ) {
            // The freshest copy from ProfileManager is preferred, and the row's entity is used
            // when none is returned. The selected flag still comes from the row.
            val profile = ProfileManager.getProfile(profileHint.id) ?: profileHint
            itemView.isVisible = true
            val contentRow = itemView.findViewById<View>(R.id.compact_server_content)
            val dividerView = itemView.findViewById<View>(R.id.compact_server_divider)
            // Pointer rows never get the selected card and are made non-clickable, even when their
            // id is the selected one.
            val isPointer = profile.isSelectServerPointer
            val showSelectedCard = !isPointer && selected
            val neutralFill = ContextCompat.getColor(activity, R.color.modern_picker_row_fill)
            val selectedFill =
                ContextCompat.getColor(activity, R.color.modern_picker_row_selected_fill)
            val targetFill = if (showSelectedCard) selectedFill else neutralFill
            dividerView.isVisible = true
            if (isPointer) {
                contentRow.setBackgroundResource(R.drawable.bg_modern_compact_server_row_pointer)
                contentRow.isClickable = false
                contentRow.isFocusable = false
                contentRow.setOnClickListener(null)
                itemView.isClickable = false
                itemView.setOnClickListener(null)
            } else {
                // The current fill is known only when the background is a ColorDrawable. Any other
                // background gives null, which never equals the target, so the row is repainted.
                val currentFill = (contentRow.background as? ColorDrawable)?.color
                if (currentFill != targetFill) {
                    // Only a row turning selected whose id differs from lastSelectedId animates.
                    // For example, selecting id 7 when lastSelectedId is 3 fades the fill and pops
                    // the scale once, then stores 7, so later rebinds of row 7 set the color
                    // directly.
                    val newlySelected =
                        showSelectedCard && profile.id != lastSelectedId
                    if (newlySelected) {
                        val animator = ValueAnimator.ofObject(
                            ArgbEvaluator(),
                            currentFill ?: neutralFill,
                            targetFill,
                        )
                        animator.duration = 180L
                        animator.addUpdateListener { contentRow.setBackgroundColor(it.animatedValue as Int) }
                        animator.start()
                        // Any running scale animation is cancelled before the pop starts, so two
                        // quick selections do not fight over the scale values.
                        contentRow.animate().cancel()
                        contentRow.scaleX = 0.985f
                        contentRow.scaleY = 0.985f
                        contentRow.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .setDuration(160L)
                            .start()
                        lastSelectedId = profile.id
                    } else {
                        // Deselected rows, and selected rows already recorded, snap to their fill
                        // without animation.
                        contentRow.setBackgroundColor(targetFill)
                    }
                }
                contentRow.isClickable = true
                contentRow.isFocusable = true
                itemView.isClickable = true
            }
            // Margins are reset on every bind, so a holder keeps the same horizontal inset
            // whichever row it showed before.
            val density = activity.resources.displayMetrics.density
            val rowLp = itemView.layoutParams as ViewGroup.MarginLayoutParams
            val edge = activity.resources.getDimensionPixelSize(R.dimen.modern_home_block_margin_h)
            rowLp.marginStart = edge
            rowLp.marginEnd = edge
            rowLp.topMargin = 0
            rowLp.bottomMargin = 0
            itemView.layoutParams = rowLp

            val flag = itemView.findViewById<TextView>(R.id.picker_flag)
            val title = itemView.findViewById<TextView>(R.id.picker_title)
            val subtitle = itemView.findViewById<TextView>(R.id.picker_subtitle)
            val selectArea = itemView.findViewById<LinearLayout>(R.id.picker_row_select_area)
            val pingButton = itemView.findViewById<ImageButton>(R.id.picker_ping_one)
            val pingProgress = itemView.findViewById<View>(R.id.picker_ping_progress)
            val pingValue = itemView.findViewById<TextView>(R.id.picker_ping_value)
            val edit = itemView.findViewById<ImageButton>(R.id.picker_edit)
            val delete = itemView.findViewById<ImageButton>(R.id.picker_delete)
            // Delete, the single-ping button and the select area background are cleared on every
            // bind. Neither row kind turns them back on here.
            delete.isVisible = false
            pingButton.isVisible = false
            pingButton.setOnClickListener(null)
            selectArea.background = null

            // The pointer layout is a centered, non-interactive label. The method returns before
            // any click listeners are attached.
            if (isPointer) {
                flag.isVisible = false
                edit.isVisible = false
                pingProgress.isVisible = false
                pingValue.isVisible = false
                applyProfileDisplayName(title, profile.displayName())
                title.gravity = Gravity.CENTER_HORIZONTAL
                title.typeface = Theme.baseTypeface(activity) ?: android.graphics.Typeface.DEFAULT
                title.setTextColor(ContextCompat.getColor(activity, R.color.modern_picker_title))
                title.includeFontPadding = false
                // Converts dp to pixels with rounding. For example, 4 dp at density 2.75 gives
                // 11.5, truncated to 11 px.
                val pad = (4 * density + 0.5f).toInt()
                contentRow.setPadding(
                    (12 * density + 0.5f).toInt(),
                    pad,
                    (8 * density + 0.5f).toInt(),
                    pad,
                )
                val pointerSubtitle = profile.serverDescriptionForUi()
                if (pointerSubtitle.isNotBlank()) {
                    subtitle.isVisible = true
                    subtitle.gravity = Gravity.CENTER_HORIZONTAL
                    subtitle.text = pointerSubtitle
                    subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                    subtitle.includeFontPadding = false
                    (subtitle.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
                        lp.topMargin = (1 * density + 0.5f).toInt()
                        subtitle.layoutParams = lp
                    }
                } else {
                    subtitle.isVisible = false
                }
                selectArea.gravity = Gravity.CENTER
                (selectArea.layoutParams as? LinearLayout.LayoutParams)?.let { lp ->
                    lp.marginStart = 0
                }
                selectArea.setPadding(0, 0, 0, 0)
                selectArea.isClickable = false
                selectArea.setOnClickListener(null)
                title.isClickable = false
                title.setOnClickListener(null)
                return
            }

            // Normal rows undo everything the pointer branch changed (gravity, padding, font
            // padding, margins), because both kinds share one view type and holders move between
            // them.
            title.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            title.includeFontPadding = true
            selectArea.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            (selectArea.layoutParams as? LinearLayout.LayoutParams)?.let { lp ->
                lp.marginStart = (6 * density).toInt()
            }
            selectArea.setPadding(0, 0, 0, 0)
            val cardPad = (8 * density + 0.5f).toInt()
            contentRow.setPadding(
                (12 * density + 0.5f).toInt(),
                cardPad,
                cardPad,
                cardPad,
            )

            // Starts visible, but the ping branches below may make it INVISIBLE or give it other
            // content.
            pingValue.isVisible = true
            subtitle.gravity = Gravity.START
            subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            subtitle.includeFontPadding = true
            (subtitle.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
                lp.topMargin = (2 * density + 0.5f).toInt()
                subtitle.layoutParams = lp
            }
            val displayName = profile.displayName()
            // Auto balancers get a fixed emoji as their leading icon. Other profiles get their
            // icon from bindProfileLeadingIcon, which also sets the title.
            if (profile.isAutoBalancer) {
                flag.text = "🔥"
                flag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                flag.isVisible = true
                applyProfileDisplayName(title, displayName)
            } else {
                bindProfileLeadingIcon(flag, title, displayName)
                flag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            }
            // Selected rows use bold on the current typeface. Other rows go back to the theme's
            // base typeface, or the platform default when that is null.
            if (selected) {
                title.setTypeface(title.typeface, android.graphics.Typeface.BOLD)
                title.setTextColor(
                    Theme.resolveColor(activity, R.color.modern_picker_title),
                )
            } else {
                title.typeface =
                    Theme.baseTypeface(activity) ?: android.graphics.Typeface.DEFAULT
                title.setTextColor(ContextCompat.getColor(activity, R.color.modern_picker_title))
            }
            subtitle.isVisible = true
            subtitle.text = ModernProfileSubtitle.format(
                activity,
                profile,
                false,
            )

            // Loads the group on the calling thread during bind. The edit intent receives true
            // only when the group's type is 1.
            val group = SagerDatabase.groupDao.getById(profile.groupId)
            val canEdit = profile.canShowModernEditButton(group)
            edit.isVisible = canEdit
            if (canEdit) {
                edit.setOnClickListener {
                    activity.startActivity(
                        profile.settingIntent(activity, group?.type == 1),
                    )
                }
            } else {
                edit.setOnClickListener(null)
            }

            val secondaryColor = ContextCompat.getColor(activity, R.color.modern_picker_subtitle)
            // Read once per bind. A row changes between progress and result only when something
            // rebinds it.
            val profilePinging = ModernConnectionPing.isProfilePingActive(profile.id)
            val rowSelectClick = View.OnClickListener { selectProfile(profile) }
            // An auto balancer's ping slot becomes a gear that opens that group's balancer
            // settings instead of showing a latency.
            if (profile.isAutoBalancer) {
                pingProgress.isVisible = false
                pingValue.isVisible = true
                pingValue.text = "⚙"
                pingValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                pingValue.setTextColor(secondaryColor)
                pingValue.setOnClickListener {
                    AutoBalancerSettingsBottomSheet.show(
                        activity.supportFragmentManager,
                        profile.groupId,
                    )
                }
            } else {
                // Tapping the ping value selects the row, just like the rest of the card.
                pingValue.setOnClickListener(rowSelectClick)
                // INVISIBLE rather than GONE keeps the value's space, so the row layout does not
                // shift while the spinner shows.
                if (profilePinging) {
                    pingProgress.isVisible = true
                    pingValue.visibility = View.INVISIBLE
                } else {
                    pingProgress.isVisible = false
                    when {
                        // A latency is shown only for status 1 with a positive ping. Statuses 2
                        // and 3 show N/A in the bad color, and anything else leaves an empty slot.
                        profile.status == 1 && profile.ping > 0 -> {
                            pingValue.isVisible = true
                            pingValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
                            pingValue.setTextColor(
                                ContextCompat.getColor(activity, PingColors.INSTANCE.colorRes(profile.ping)),
                            )
                            pingValue.text =
                                activity.getString(R.string.modern_ping_ms_suffix, profile.ping)
                        }

                        profile.status == 2 || profile.status == 3 -> {
                            pingValue.isVisible = true
                            pingValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9f)
                            pingValue.setTextColor(
                                ContextCompat.getColor(activity, R.color.modern_ping_bad),
                            )
                            pingValue.text = activity.getString(R.string.ping_na)
                        }

                        else -> {
                            pingValue.isVisible = true
                            pingValue.text = ""
                        }
                    }
                }
            }
            // The same select listener goes on every child that can take a tap, so a tap anywhere
            // on the card selects it.
            contentRow.isClickable = true
            contentRow.isFocusable = true
            contentRow.setOnClickListener(rowSelectClick)
            selectArea.isClickable = true
            selectArea.isFocusable = true
            selectArea.setOnClickListener(rowSelectClick)
            flag.isClickable = true
            flag.setOnClickListener(rowSelectClick)
            title.isClickable = true
            title.setOnClickListener(rowSelectClick)
            subtitle.isClickable = true
            subtitle.setOnClickListener(rowSelectClick)
            itemView.isClickable = true
            itemView.setOnClickListener(rowSelectClick)
        }
    }

    /**
     * Makes the row's server the selected one (pointer rows and the already selected
     * server are ignored), then refreshes the server card, subscription UI and list.
     */
    private fun selectProfile(profile: ProxyEntity) {
        // Pointer rows and the current selection return at once, so re-tapping the selected row
        // starts no work.
        if (profile.isSelectServerPointer) {
            return
        }
        if (profile.id == DataStore.selectedProxy) {
            return
        }
        // The selection is stored on Dispatchers.Default. The card and subscription refreshes and
        // the reload then run back on the main dispatcher, in that order.
        activity.lifecycleScope.launch {
            withContext(Dispatchers.Default) {
                ProfileManager.selectProfile(profile)
            }
            activity.refreshModernServerCard()
            activity.refreshModernHomeSubscriptionUi()
            reload()
        }
    }

    /** Moves a group to the top ([up]) or the bottom of the display order. */
    private fun moveGroup(groupId: Long, up: Boolean) {
        // Reorders every group, hidden ones included, and rewrites userOrder as 0..n-1 for each.
        // For example, [A, B, C] with C moved up becomes [C, A, B] with orders 0, 1, 2. An unknown
        // id writes nothing and skips the reload.
        activity.lifecycleScope.launch(Dispatchers.Default) {
            val groups = sortedForConfigurationDisplay(SagerDatabase.groupDao.allGroups()).toMutableList()
            val index = groups.indexOfFirst { it.id == groupId }
            if (index < 0) return@launch
            val moved = groups.removeAt(index)
            if (up) groups.add(0, moved) else groups.add(moved)
            groups.forEachIndexed { order, item ->
                item.userOrder = order.toLong()
                SagerDatabase.groupDao.updateGroup(item)
            }
            // Runs on Dispatchers.Default, so the rebuild is sent back to the main thread.
            onMainDispatcher { reload() }
        }
    }

    /**
     * The delete action runs only after the user confirms, inside the activity's lifecycle scope.
     */
    private fun confirmDelete(group: ProxyGroup) {
        GlassDialogs.showConfirm(
            activity,
            R.string.modern_delete_subscription,
            activity.getString(R.string.modern_delete_subscription_confirm, group.displayName()),
        ) {
            activity.lifecycleScope.launch { ConfirmDeleteAction(this@ModernCompactHomeController, group).run() }
        }
    }

    /**
     * Only subscription groups get menu entries, so for other groups the popup is shown with an
     * empty menu.
     */
    private fun showGroupMenu(anchor: View, group: ProxyGroup) {
        // Anchored at the end edge of the more button, using the app's popup style.
        val popup = PopupMenu(activity, anchor, Gravity.END, 0, R.style.Widget_App_PopupMenu)
        // type 1: subscription group
        if (group.type == 1) {
            popup.menu.add(0, 1, 0, R.string.subscription_move_to_top)
            popup.menu.add(0, 2, 1, R.string.subscription_move_to_bottom)
            popup.menu.add(0, 3, 2, R.string.modern_delete_subscription)
        }
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                1 -> activity.lifecycleScope.launch(Dispatchers.Default) { moveGroup(true, group.id) }
                2 -> activity.lifecycleScope.launch(Dispatchers.Default) { moveGroup(false, group.id) }
                // Delete first asks for confirmation. The other two ids reorder the group.
                3 -> confirmDelete(group)
            }
            // Returning true marks every click as handled, including ids with no branch.
            true
        }
        popup.show()
    }

    /**
     * Converts epoch seconds to milliseconds and formats the result in the device's default locale
     * and time zone.
     */
    private fun formatUpdated(lastUpdated: Int): String {
        if (lastUpdated <= 0) return ""
        val cal = Calendar.getInstance().apply { timeInMillis = lastUpdated.toLong() * 1000L }
        return SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(cal.time)
    }

    /**
     * Example: 2 GB used and 8 GB remaining gives (2 GB, 10 GB). 5 GB used with nothing remaining
     * gives a total of 0, which the header shows as unlimited. When both values are zero or
     * missing, the pair is parsed from the userinfo string instead.
     */
    private fun trafficPair(sub: SubscriptionBean?): Pair<Long, Long>? {
        sub ?: return null
        var used = sub.bytesUsed ?: 0L
        val remaining = sub.bytesRemaining ?: 0L
        if (used <= 0L && remaining <= 0L) {
            return SubscriptionUserinfoParse.parseSubscriptionTraffic(sub.subscriptionUserinfo)
        }
        val total = if (remaining > 0L) used + remaining else 0L
        return used to total
    }

    /**
     * Swipe a compact server row (right) to queue a connection ping once the swipe passes
     * the trigger fraction. The row is never actually dismissed (threshold above 1);
     * the queued ping runs in [clearView] when the row is released.
     */
    inner class CompactSwipePingCallback : ItemTouchHelper.Callback() {

        /**
         * Fills the strip revealed behind the row with the theme's accent color.
         */
        private val swipePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Theme.accentColor(activity)
        }
        /**
         * Loaded lazily on the first draw, then reused for later frames.
         */
        private var pingIcon: Drawable? = null
        /**
         * Makes the tick fire once per crossing of the trigger point rather than on every frame.
         */
        private var hapticFired = false

        /** Profile queued for ping while the finger still drags; fired on release. */
        private var pendingPingProfileId: Long? = null

        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
        ): Int {
            // Only plain server rows can be swiped. Headers, auto balancers, pointer rows and
            // missing positions get 0, which disables any gesture.
            val row = adapter?.rowAt(viewHolder.bindingAdapterPosition)
            if (row !is Row.Profile || row.entity.isAutoBalancer ||
                row.entity.isSelectServerPointer
            ) {
                return 0
            }
            // Right swipes only, and no drag directions, so rows cannot be reordered.
            return makeMovementFlags(0, ItemTouchHelper.RIGHT)
        }

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder,
        ): Boolean {
            // Never called, since no drag direction is enabled.
            return false
        }

        /**
         * With the threshold above 1, a swipe is not expected to complete. If one does, rebinding
         * the row returns it to place.
         */
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // never actually dismiss: nudge the row back
            viewHolder.bindingAdapterPosition.takeIf { it >= 0 }?.let {
                adapter?.notifyItemChanged(it)
            }
        }

        override fun onChildDraw(
            c: Canvas,
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            dX: Float,
            dY: Float,
            actionState: Int,
            isCurrentlyActive: Boolean,
        ) {
            val itemView = viewHolder.itemView
            // Any non-swipe state or a non-positive offset draws nothing. At zero or below, the
            // queued ping and the haptic flag are also cleared, so a drag that comes back to the
            // start pings nothing.
            if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE || dX <= 0f) {
                if (dX <= 0f) {
                    pendingPingProfileId = null
                    hapticFired = false
                }
                slide(itemView, dX)
                return
            }
            // Width is at least 1 to keep the fractions meaningful. Example with 1000 px: the
            // reveal is capped at 450 px, and a ping is queued once the row passes 200 px.
            val width = itemView.width.coerceAtLeast(1)
            val clampedDx = dX.coerceAtMost(width * 0.45f)
            if (clampedDx > width * 0.20f) {
                val row = adapter?.rowAt(viewHolder.bindingAdapterPosition)
                pendingPingProfileId = (row as? Row.Profile)?.entity?.id
                if (!hapticFired) {
                    hapticFired = true
                    itemView.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                }
            } else if (isCurrentlyActive) {
                pendingPingProfileId = null
                hapticFired = false
            }
            // Drawn on the list canvas beneath the translated row, so it covers exactly the
            // revealed strip.
            c.drawRect(
                itemView.left.toFloat(),
                itemView.top.toFloat(),
                itemView.left + clampedDx,
                itemView.bottom.toFloat(),
                swipePaint,
            )
            // A mutated copy is tinted, so the white tint does not change other users of the same
            // drawable.
            val icon = pingIcon ?: ContextCompat.getDrawable(activity, R.drawable.ic_bolt_24)
                ?.mutate()
                ?.also {
                    DrawableCompat.setTint(it, Color.WHITE)
                    pingIcon = it
                }
            icon?.let {
                // The icon appears once the reveal is wider than its intrinsic width. It is
                // centered in the strip at 20 dp and placed at least 8 dp from the left edge.
                if (clampedDx > it.intrinsicWidth) {
                    val size = (20 * activity.resources.displayMetrics.density).toInt()
                    val left = itemView.left + ((clampedDx - size) / 2f).toInt()
                        .coerceAtLeast((8 * activity.resources.displayMetrics.density).toInt())
                    val top = itemView.top + (itemView.height - size) / 2
                    it.setBounds(left, top, left + size, top + size)
                    it.draw(c)
                }
            }
            // The row moves by the clamped offset, so it never slides past 45% of its width,
            // however far the finger goes.
            slide(itemView, clampedDx)
        }

        private fun slide(view: View, dx: Float) {
            view.translationX = dx
            view.translationY = 0f
        }

        /**
         * A threshold above 1 means no drag distance can complete the swipe, so the row always
         * springs back.
         */
        override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder) = 1.1f

        /**
         * Raising the escape velocity tenfold keeps a fast fling from completing the swipe as
         * well.
         */
        override fun getSwipeEscapeVelocity(defaultValue: Float) = defaultValue * 10f

        /**
         * The queued id is read and cleared before super restores the view, and the ping starts
         * only afterwards. Each release fires at most one ping for the row queued during the drag.
         */
        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            val pingId = pendingPingProfileId
            pendingPingProfileId = null
            hapticFired = false
            super.clearView(recyclerView, viewHolder)
            pingId?.let {
                ModernConnectionPing.pingProfile(it, {
                    activity.snackbar(R.string.modern_ping_test_running).show()
                })
            }
        }
    }
}
