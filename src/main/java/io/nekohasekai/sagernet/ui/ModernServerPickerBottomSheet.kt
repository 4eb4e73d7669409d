/*
 * Shows a bottom sheet that lists proxy groups and their profiles. It is used either to switch the
 * active server or, in pick mode, to return a chosen profile id to the caller as a fragment
 * result. Every change goes through reloadRows, which cancels any earlier load, builds the rows
 * off the main thread in buildRows, redraws the tab strip and hands the rows to
 * PickerAdapter.submitRows to diff against what is shown. Listeners registered in onStart and
 * removed in onStop trigger either a full reload or a narrow rebind of one row or header. The tab
 * choice is held in fields, while collapse state and scroll position live in DataStore; each build
 * reads them back.
 */
package io.nekohasekai.sagernet.ui

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.doOnPreDraw
import androidx.fragment.app.Fragment
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.AdapterListUpdateCallback
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import io.nekohasekai.sagernet.GroupType
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.aidl.TrafficData
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ManualServersGroup
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.sortedForConfigurationDisplay
import io.nekohasekai.sagernet.database.sortedProfilesForGroup
import io.nekohasekai.sagernet.group.GroupUpdater
import io.nekohasekai.sagernet.group.SubscriptionAutoBalancer
import io.nekohasekai.sagernet.ktx.applyProfileDisplayName
import io.nekohasekai.sagernet.ktx.bindProfileLeadingIcon
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.utils.Theme
import io.nekohasekai.sagernet.widget.GlassBlurEngine
import io.nekohasekai.sagernet.widget.GlassDialogs
import io.nekohasekai.sagernet.widget.LiquidGlass
import io.nekohasekai.sagernet.widget.SubscriptionRefreshFeedback
import io.nekohasekai.sagernet.widget.TvBottomSheet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.math.abs

class ModernServerPickerBottomSheet : BottomSheetDialogFragment() {

    /**
     * Entries of the picker list. PickerAdapter maps Header, Profile and AutoPick to view types 0,
     * 1 and 2. DiffUtil matches them by group id, by profile id, or as the single AutoPick row.
     */
    sealed class Row {
        data class Header(val group: ProxyGroup) : Row()
        data class Profile(val entity: ProxyEntity) : Row()
        data object AutoPick : Row()
    }

    /**
     * Set in onViewCreated and cleared in onDestroyView. reloadRows, scroll saving, scroll
     * restoring and tab switching all return early while it is null.
     */
    private var pickerListView: RecyclerView? = null
    /**
     * Holds the latest load so reloadRows can cancel it, which means only the most recent reload
     * submits rows.
     */
    private var reloadRowsJob: Job? = null
    /**
     * Main-thread scope for loads, dialog flows and row clicks. The SupervisorJob keeps one failed
     * child from cancelling the others, and onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Set by a header toggle when a collapsed group is opened. The next reloadRows reads and
     * clears it once and passes it to submitRows, so only that group's newly shown rows fade in.
     */
    var pendingExpandAnimationGroupId: Long? = null

    /** `false` = вкладка подписок, `true` = «ручной» (ungrouped). */
    private var manualTab = false
    /**
     * Written inside buildRows on Dispatchers.Default and read on the main thread by renderTabs,
     * the swipe listener and switchTab. It is true only when both ungrouped and subscription
     * groups are visible.
     */
    @Volatile
    private var tabsAvailable = false
    /**
     * Guards the one-time choice of the starting tab, so later reloads keep whichever tab the user
     * switched to.
     */
    private var tabInitialized = false

    /**
     * Runs on Dispatchers.Default. It syncs subscription balancers, loads and filters groups and
     * settles the tab, then emits a header for each group that has profiles, followed by its
     * profiles unless the group is collapsed. Example: with two subscription groups and one
     * ungrouped group, tabsAvailable true and manualTab false, only the two subscription groups
     * are listed, in sortedForConfigurationDisplay order.
     */
    internal suspend fun buildRows(): List<Row> = withContext(Dispatchers.Default) {
        SubscriptionAutoBalancer.syncAllSubscriptionGroups()
        DataStore.mergeLegacyManualGroupCollapsed()
        val db = SagerDatabase.groupDao
        var groups = db.allGroups()
        // With no groups at all, one ungrouped group is created and the list is read again, so the
        // picker starts from a default manual group rather than an empty table.
        if (groups.isEmpty()) {
            db.createGroup(
                ProxyGroup(
                    ungrouped = true,
                )
            ).also {
                groups = db.allGroups()
            }
        }
        // Groups that ManualServersGroup hides from lists are dropped before the tab logic, so
        // they affect neither tab availability nor the rows.
        groups = groups.filter { ManualServersGroup.shouldShowInLists(it) }
        val hasManual = groups.any { it.ungrouped }
        val hasSubs = groups.any { !it.ungrouped }
        // With only one kind of group present the tab filter below is skipped and every visible
        // group is listed.
        tabsAvailable = hasManual && hasSubs
        // On the first build that has tabs, the manual tab opens only when the highlighted profile
        // belongs to a visible ungrouped group. A highlight in a subscription group, or an id that
        // matches no profile, opens the subscriptions tab.
        if (tabsAvailable && !tabInitialized) {
            val hiId = getHighlightProfileId()
            val highlightEntity = SagerDatabase.proxyDao.getById(hiId)
            val manualGroupId = highlightEntity?.groupId
            manualTab = manualGroupId != null && groups.any { it.ungrouped && it.id == manualGroupId }
            tabInitialized = true
        }
        if (tabsAvailable) {
            groups = groups.filter { it.ungrouped == manualTab }
        }
        groups = groups.sortedForConfigurationDisplay()
        val rows = ArrayList<Row>()
        // The AutoPick row comes first, and only in pick mode with the allow-auto argument set;
        // choosing it returns profile id 0.
        if (isPickMode() && getAllowAutoPick()) {
            rows.add(Row.AutoPick)
        }
        for (group in groups) {
            val groupId = group.id
            var groupEntities = SagerDatabase.proxyDao.getByGroup(groupId)
            // Balancer profiles are dropped here when the legacy setting hides them. Because this
            // happens before the empty check, a group holding only balancers then disappears,
            // header included.
            if (!DataStore.showLegacyAutoBalancer) {
                groupEntities = groupEntities.filterNot { it.isAutoBalancer() }
            }
            if (groupEntities.isEmpty()) continue
            // Balancers are listed ahead of the other profiles, which keep the group's own order
            // from sortedProfilesForGroup.
            val balancers = groupEntities.filter { it.isAutoBalancer() }
            val manual = groupEntities
                .filterNot { it.isAutoBalancer() }
                .sortedProfilesForGroup(group)
            rows.add(Row.Header(group))
            // A collapsed group shows only its header. The exception is an ungrouped group while
            // tabs are shown: its profiles stay listed even when it is marked collapsed.
            if (DataStore.isProfileGroupCollapsed(group.id)) {
                if (!tabsAvailable || !group.ungrouped) continue
            }
            balancers.forEach { rows.add(Row.Profile(it)) }
            manual.forEach { rows.add(Row.Profile(it)) }
        }
        rows
    }

    /**
     * Add, update and remove of a whole group rebuild the list, while the id-only update rebinds
     * just that group's header. Each callback hops to the main thread and does nothing once the
     * fragment is no longer added.
     */
    private val groupRefreshListener = object : GroupManager.Listener {
        override suspend fun groupAdd(group: ProxyGroup) {
            onMainDispatcher { if (isAdded) reloadRows() }
        }

        override suspend fun groupUpdated(group: ProxyGroup) {
            onMainDispatcher { if (isAdded) reloadRows() }
        }

        override suspend fun groupUpdated(groupId: Long) {
            onMainDispatcher {
                if (isAdded) pickerAdapter?.notifyGroupHeaderChanged(groupId)
            }
        }

        override suspend fun groupRemoved(groupId: Long) {
            onMainDispatcher { if (isAdded) reloadRows() }
        }
    }

    /**
     * Adds and removals reload the list. An update rebinds only that profile's row through the
     * ping payload, and traffic updates are ignored.
     */
    private val profileRefreshListener = object : ProfileManager.Listener {
        override suspend fun onAdd(profile: ProxyEntity) {
            onMainDispatcher { if (isAdded) reloadRows() }
        }

        override suspend fun onUpdated(profile: ProxyEntity, hasChanges: Boolean) {
            val id = profile.id
            onMainDispatcher { if (isAdded) pickerAdapter?.notifyProfileRowChanged(id) }
        }

        override suspend fun onUpdated(data: TrafficData) = Unit

        override suspend fun onRemoved(groupId: Long, profileId: Long) {
            onMainDispatcher { if (isAdded) reloadRows() }
        }
    }

    /**
     * Called on each subscription refresh phase change. It rebinds that group's header so its meta
     * line and update button follow the phase.
     */
    private val subscriptionRefreshListener: (Long, SubscriptionRefreshFeedback.Phase) -> Unit =
        { groupId, _ ->
            pickerAdapter?.notifyGroupHeaderChanged(groupId)
        }

    /**
     * Sends the id under the caller's request key when one was given, then dismisses in every
     * case; an empty key only dismisses. The allowingStateLoss variant lets the dismiss run even
     * after state has been saved.
     */
    private fun deliverPickResult(profileId: Long) {
        val key = getResultRequestKey()
        if (key.isNotEmpty()) {
            parentFragmentManager.setFragmentResult(
                key,
                bundleOf(RESULT_PROFILE_ID to profileId),
            )
        }
        dismissAllowingStateLoss()
    }

    /**
     * Created by the first reloadRows and dropped in onDestroyView. Every notify call reaches it
     * through a safe call, so nothing happens while it is null.
     */
    var pickerAdapter: PickerAdapter? = null

    /**
     * Holds the current rows and binds three row kinds. main is used only for snackbars. onPick
     * receives the row's entity when a profile's select area is clicked, or the whole row on TV.
     */
    inner class PickerAdapter(
        val main: MainActivity?,
        private val onPick: (ProxyEntity) -> Unit,
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val rows = ArrayList<Row>()
        private val rowInterpolator = FastOutSlowInInterpolator()
        /**
         * Profile ids that should fade in on their next full bind. onBindViewHolder removes each
         * id as it animates, so a row animates at most once per submitRows.
         */
        private val expandAnimatedProfileIds = LinkedHashSet<Long>()

        override fun getItemCount(): Int = rows.size

        override fun getItemViewType(position: Int): Int = when (rows[position]) {
            is Row.Header -> 0
            is Row.Profile -> 1
            is Row.AutoPick -> 2
        }

        /**
         * Headers get their own layout. Types 1 and 2 share the server row layout, and the
         * AutoPick bind hides the controls that do not apply to it.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return when (viewType) {
                0 -> object : RecyclerView.ViewHolder(
                    inflater.inflate(
                        R.layout.item_modern_server_picker_header,
                        parent,
                        false,
                    )
                ) {}.also { holder ->
                    if (Theme.usesLiquidGlass()) {
                        LiquidGlass.bind(holder.itemView, LiquidGlass.Kind.GROUP)
                    } else {
                        holder.itemView.setBackgroundResource(LiquidGlass.pickerGroupRes())
                    }
                }
                else -> object : RecyclerView.ViewHolder(
                    inflater.inflate(R.layout.item_modern_server_picker, parent, false)
                ) {}
            }
        }

        /**
         * Profile and AutoPick views can be recycled in the middle of the fade-in, so their alpha,
         * scale and translation are reset before reuse.
         */
        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            if (holder.itemViewType == 1 || holder.itemViewType == 2) {
                resetProfileRowVisuals(holder)
            }
            super.onViewRecycled(holder)
        }

        /**
         * Replaces the shown rows and saves scroll first. When a group id is given, that group's
         * profile rows that were not shown before are marked for the fade-in; if none were shown,
         * all of them are marked. Example: old ids {5} and new ids {5,7,9} animate 7 and 9, while
         * old {} animates 5, 7 and 9.
         */
        fun submitRows(newRows: List<Row>, animateProfileGroupId: Long?) {
            saveScrollPosition()
            if (animateProfileGroupId != null) {
                val groupId = animateProfileGroupId
                val oldProfileIds = rows
                    .filterIsInstance<Row.Profile>()
                    .map { it.entity }
                    .filter { it.groupId == groupId }
                    .map { it.id }
                    .toSet()
                val newProfileIds = newRows
                    .filterIsInstance<Row.Profile>()
                    .map { it.entity }
                    .filter { it.groupId == groupId }
                    .map { it.id }
                    .toSet()
                expandAnimatedProfileIds.clear()
                expandAnimatedProfileIds.addAll(
                    if (oldProfileIds.isEmpty()) newProfileIds.toSet()
                    else newProfileIds - oldProfileIds
                )
            } else {
                expandAnimatedProfileIds.clear()
            }
            // The first fill has nothing to diff against, so it notifies a full data change and
            // restores scroll directly.
            if (rows.isEmpty()) {
                rows.addAll(newRows)
                notifyDataSetChanged()
                restoreScrollPosition()
                return
            }
            // A snapshot of the old rows is taken because rows is replaced before the diff is
            // dispatched.
            val oldRows = rows.toList()
            val diff = DiffUtil.calculateDiff(
                object : DiffUtil.Callback() {
                    override fun getOldListSize(): Int = oldRows.size

                    override fun getNewListSize(): Int = newRows.size

                    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                        val oldRow = oldRows[oldItemPosition]
                        val newRow = newRows[newItemPosition]
                        return when {
                            oldRow is Row.Header && newRow is Row.Header -> oldRow.group.id == newRow.group.id
                            oldRow is Row.Profile && newRow is Row.Profile -> oldRow.entity.id == newRow.entity.id
                            oldRow is Row.AutoPick && newRow is Row.AutoPick -> true
                            else -> false
                        }
                    }

                    // Contents compare by data-class equality of the rows, so a row whose group or
                    // entity compares unequal is rebound.
                    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                        oldRows[oldItemPosition] == newRows[newItemPosition]
                }
            )
            rows.clear()
            rows.addAll(newRows)
            val listView = pickerListView
            val prevAnimator = listView?.itemAnimator
            // The item animator is detached until the dispatched diff is laid out so inserts, removals and
            // moves land without stock animations. Newly shown rows get their own fade-in in
            // onBindViewHolder, driven by expandAnimatedProfileIds.
            listView?.itemAnimator = null
            diff.dispatchUpdatesTo(AdapterListUpdateCallback(this))
            // The saved animator is put back before the next draw, unless another animator was
            // assigned in the meantime.
            listView?.doOnPreDraw {
                if (listView.itemAnimator == null) listView.itemAnimator = prevAnimator
            }
            restoreScrollPosition()
        }

        /** Обновляет строку сервера частичным биндом (пинг и подпись). */
        fun notifyProfileRowChanged(profileId: Long) {
            // Finds the first row for the id by a linear scan. If ProfileManager returns a fresh
            // entity it replaces the stored one, then the row is rebound with a payload so only
            // ping and subtitle are redrawn. An id that is not in the list does nothing.
            var payloadPos = -1
            for ((i, row) in rows.withIndex()) {
                if (row is Row.Profile && row.entity.id == profileId) {
                    payloadPos = i
                    break
                }
            }
            if (payloadPos >= 0) {
                ProfileManager.getProfile(profileId)?.let { fresh ->
                    rows[payloadPos] = Row.Profile(fresh)
                }
                notifyItemChanged(payloadPos, PROFILE_PAYLOAD_PING)
            }
        }

        /**
         * Rebinds the header of the given group fully, with no payload; a group that is not in the
         * rows is ignored.
         */
        fun notifyGroupHeaderChanged(groupId: Long) {
            val pos = rows.indexOfFirst { row -> row is Row.Header && row.group.id == groupId }
            if (pos >= 0) {
                notifyItemChanged(pos)
            }
        }

        /**
         * Any non-empty payload on a profile row takes the partial path; the payload value is
         * never checked. Separator rows fall back to a full bind because they have no ping column
         * or standard subtitle.
         */
        override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder,
            position: Int,
            payloads: MutableList<Any>,
        ) {
            if (payloads.isNotEmpty() && holder.itemViewType == 1) {
                val row = rows[position] as Row.Profile
                val entity = ProfileManager.getProfile(row.entity.id) ?: row.entity
                if (entity.isSelectServerPointer()) {
                    onBindViewHolder(holder, position)
                    return
                }
                bindProfilePingState(holder, entity)
                val subtitleView = holder.itemView.findViewById<TextView>(R.id.picker_subtitle)
                subtitleView.visibility = View.VISIBLE
                subtitleView.text = ModernProfileSubtitle.format(holder.itemView.context, entity, false)
                subtitleView.maxLines = subtitleMaxLines(entity)
                return
            }
            onBindViewHolder(holder, position)
        }

        /**
         * Full bind for all three kinds. Each branch sets every view property it relies on,
         * because holders of the shared layout are reused between AutoPick, separator and normal
         * rows.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = rows[position]

            // AutoPick shows as selected when the highlighted id is 0 or less, which is the value
            // that picking it delivers.
            if (row is Row.AutoPick) {
                val selected = getHighlightProfileId() <= 0L
                holder.itemView.setBackgroundResource(LiquidGlass.pickerRowRes(selected))
                if (Theme.usesLiquidGlass()) {
                    LiquidGlass.bind(
                        holder.itemView,
                        if (selected) LiquidGlass.Kind.ROW_SELECTED else LiquidGlass.Kind.ROW,
                    )
                }
                val flag = holder.itemView.findViewById<TextView>(R.id.picker_flag)
                val title = holder.itemView.findViewById<TextView>(R.id.picker_title)
                val subtitle = holder.itemView.findViewById<TextView>(R.id.picker_subtitle)
                val selectArea = holder.itemView.findViewById<LinearLayout>(R.id.picker_row_select_area)
                val pingOneBtn = holder.itemView.findViewById<ImageButton>(R.id.picker_ping_one)
                val pingProgressRow = holder.itemView.findViewById<View>(R.id.picker_ping_progress)
                val editBtn = holder.itemView.findViewById<ImageButton>(R.id.picker_edit)
                val deleteBtn = holder.itemView.findViewById<ImageButton>(R.id.picker_delete)
                flag.visibility = View.VISIBLE
                flag.text = "\uD83D\uDD04"
                flag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
                applyProfileDisplayName(title, holder.itemView.context.getString(R.string.network_vpn_mobile_auto))
                title.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                subtitle.visibility = View.VISIBLE
                subtitle.text = holder.itemView.context.getString(R.string.network_vpn_mobile_server_summary)
                subtitle.maxLines = 4
                (pingOneBtn.parent as? View)?.visibility = View.GONE
                // The ping column is hidden together with the edit, delete and ping buttons,
                // leaving only the flag, title and summary.
                holder.itemView.findViewById<View>(R.id.picker_ping_value).visibility = View.GONE
                title.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
                editBtn.visibility = View.GONE
                deleteBtn.visibility = View.GONE
                pingOneBtn.visibility = View.GONE
                pingProgressRow.visibility = View.GONE
                // selectableItemBackground is resolved from the theme so the select area gets the
                // standard touch feedback drawable.
                val typedValue = TypedValue()
                holder.itemView.context.theme.resolveAttribute(
                    android.R.attr.selectableItemBackground,
                    typedValue,
                    true,
                )
                selectArea.isClickable = true
                selectArea.isFocusable = true
                selectArea.setBackgroundResource(typedValue.resourceId)
                selectArea.setOnClickListener { deliverPickResult(0L) }
                selectArea.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                (selectArea.layoutParams as? LinearLayout.LayoutParams)?.marginStart =
                    (8 * selectArea.resources.displayMetrics.density + 0.5f).toInt()
                return
            }

            if (row is Row.Header) {
                val ctx = holder.itemView.context
                val title = holder.itemView.findViewById<TextView>(R.id.picker_header_title)
                title.text = row.group.displayName()
                val meta = holder.itemView.findViewById<TextView>(R.id.picker_header_meta)
                val swipeBar = holder.itemView.findViewById<ProgressBar>(R.id.picker_header_update_progress)
                // A group counts as updating if either the feedback phase is Updating or
                // GroupUpdater lists it. The meta line shows the updating text in both cases and
                // the stats otherwise.
                val updating = SubscriptionRefreshFeedback.phase(row.group.id) ==
                    SubscriptionRefreshFeedback.Phase.Updating ||
                    GroupUpdater.updating.contains(row.group.id)
                swipeBar.visibility = View.GONE
                if (updating) {
                    meta.text = ctx.getString(R.string.subscription_updating_inline)
                    meta.visibility = View.VISIBLE
                } else {
                    // Blank stats hide the meta line instead of leaving an empty gap.
                    val stats = ModernSubscriptionSheetMeta.format(ctx, row.group)
                    if (stats.isNotBlank()) {
                        meta.text = stats
                        meta.visibility = View.VISIBLE
                    } else {
                        meta.text = ""
                        meta.visibility = View.GONE
                    }
                }
                val collapseBtn = holder.itemView.findViewById<ImageButton>(R.id.picker_header_collapse)
                collapseBtn.visibility = View.VISIBLE
                // A collapsed group shows the arrow at 0 degrees and an expanded one at 180. The
                // animated path cancels any running rotation first, so quick repeated taps do not
                // stack animations.
                fun refreshCollapseIcon(animate: Boolean) {
                    val collapsed = DataStore.isProfileGroupCollapsed(row.group.id)
                    collapseBtn.setImageResource(R.drawable.ic_expand_more)
                    val rotation = if (collapsed) 0f else 180f
                    if (animate) {
                        collapseBtn.animate().cancel()
                        collapseBtn.animate().rotation(rotation).setDuration(180L).start()
                    } else {
                        collapseBtn.rotation = rotation
                    }
                }
                // Flips the stored collapse flag and records the group for the fade-in only when
                // it goes from collapsed to open. It then turns the icon and reloads the list.
                fun toggleCollapsed() {
                    val wasCollapsed = DataStore.isProfileGroupCollapsed(row.group.id)
                    DataStore.setProfileGroupCollapsed(row.group.id, !wasCollapsed)
                    if (wasCollapsed) pendingExpandAnimationGroupId = row.group.id
                    refreshCollapseIcon(true)
                    reloadRows()
                }
                refreshCollapseIcon(false)
                collapseBtn.setOnClickListener { toggleCollapsed() }
                title.setOnClickListener { toggleCollapsed() }
                // Only subscription groups react to a long press; returning false for others
                // leaves the event unconsumed. For a subscription group, every subscription group
                // is collapsed and a menu offers moving this one to the top or bottom.
                title.setOnLongClickListener {
                    if (row.group.type != GroupType.SUBSCRIPTION) return@setOnLongClickListener false
                    collapseAllSubscriptionGroupsForReorder()
                    val popup = PopupMenu(ctx, title, Gravity.END, 0, R.style.Widget_App_PopupMenu)
                    popup.menu.add(0, Menu.FIRST + 0, 0, R.string.subscription_move_to_top)
                    popup.menu.add(0, Menu.FIRST + 1, 1, R.string.subscription_move_to_bottom)
                    popup.setOnMenuItemClickListener { item ->
                        when (item.itemId) {
                            Menu.FIRST + 0 -> moveSubscriptionGroupToEdge(row.group.id, toTop = true)
                            Menu.FIRST + 1 -> moveSubscriptionGroupToEdge(row.group.id, toTop = false)
                        }
                        true
                    }
                    popup.show()
                    true
                }

                val updateSubBtn = holder.itemView.findViewById<ImageButton>(R.id.picker_header_update_sub)
                val openSubLinkBtn = holder.itemView.findViewById<ImageButton>(R.id.picker_header_open_sub_link)
                // The link is trimmed once here and captured by the open-link listener below.
                val subLinkClean = row.group.subscription?.link?.trim()
                if (row.group.type == GroupType.SUBSCRIPTION && row.group.subscription != null) {
                    updateSubBtn.visibility = View.VISIBLE
                    val color = ContextCompat.getColor(ctx, R.color.modern_picker_title)
                    SubscriptionRefreshFeedback.applyTo(updateSubBtn, row.group.id, color, false)
                    // A tap while the refresh phase is Updating is ignored. Otherwise the update
                    // starts and the button is switched into its feedback state.
                    updateSubBtn.setOnClickListener {
                        if (SubscriptionRefreshFeedback.phase(row.group.id) ==
                            SubscriptionRefreshFeedback.Phase.Updating
                        ) {
                            return@setOnClickListener
                        }
                        GroupUpdater.startUpdate(row.group, true)
                        SubscriptionRefreshFeedback.applyTo(
                            updateSubBtn,
                            row.group.id,
                            color,
                        )
                    }
                    // The open button appears only for a non-blank link, and its listener checks
                    // again and shows a snackbar if the link is blank.
                    val canOpen = !subLinkClean.isNullOrBlank()
                    openSubLinkBtn.visibility = if (canOpen) View.VISIBLE else View.GONE
                    openSubLinkBtn.setOnClickListener {
                        if (subLinkClean.isNullOrBlank()) {
                            main?.snackbar(R.string.modern_refresh_subscription_no_sub)?.show()
                            return@setOnClickListener
                        }
                        // Any failure to start a viewer, such as a link no installed app can
                        // handle, is caught and shown as a snackbar with its message, or with the
                        // generic error title when it has none.
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(subLinkClean)))
                        } catch (e: Throwable) {
                            main?.snackbar(e.localizedMessage ?: ctx.getString(R.string.error_title))
                                ?.show()
                        }
                    }
                } else {
                    updateSubBtn.visibility = View.GONE
                    updateSubBtn.setOnClickListener(null)
                    SubscriptionRefreshFeedback.unbind(updateSubBtn)
                    openSubLinkBtn.visibility = View.GONE
                    openSubLinkBtn.setOnClickListener(null)
                }
                val deleteSubBtn = holder.itemView.findViewById<ImageButton>(R.id.picker_header_delete_sub)
                // Only subscription groups get a delete button. Deletion runs after confirmation
                // in the fragment's lifecycle scope, followed by refreshAfterHeaderDelete.
                if (row.group.type == GroupType.SUBSCRIPTION) {
                    deleteSubBtn.visibility = View.VISIBLE
                    deleteSubBtn.setOnClickListener {
                        GlassDialogs.showConfirm(
                            ctx,
                            R.string.modern_delete_subscription,
                            ctx.getString(
                                R.string.modern_delete_subscription_confirm,
                                row.group.displayName(),
                            ),
                        ) {
                            lifecycleScope.launch {
                                deleteHeaderGroup(row)
                                refreshAfterHeaderDelete(this@ModernServerPickerBottomSheet, this@PickerAdapter)
                            }
                        }
                    }
                } else {
                    deleteSubBtn.visibility = View.GONE
                    deleteSubBtn.setOnClickListener(null)
                }
                // Asks ModernConnectionPing to ping the whole group; the lambda passed in shows
                // the running-test snackbar.
                holder.itemView.findViewById<ImageButton>(R.id.picker_header_ping_group).setOnClickListener {
                    ModernConnectionPing.pingGroup(row.group.id) {
                        main?.snackbar(R.string.modern_ping_test_running)?.show()
                    }
                }
                return
            }

            // Anything left is a profile row. The entity is read again from ProfileManager so the
            // bind shows current data, falling back to the row's own copy.
            row as Row.Profile
            val entity = ProfileManager.getProfile(row.entity.id) ?: row.entity
            val title = entity.displayName()
            val rowIsSeparator = entity.isSelectServerPointer()
            val flag = holder.itemView.findViewById<TextView>(R.id.picker_flag)
            val titleView = holder.itemView.findViewById<TextView>(R.id.picker_title)
            val subtitleView = holder.itemView.findViewById<TextView>(R.id.picker_subtitle)
            val selectArea = holder.itemView.findViewById<LinearLayout>(R.id.picker_row_select_area)
            val pingOneBtn = holder.itemView.findViewById<ImageButton>(R.id.picker_ping_one)
            val pingProgressRow = holder.itemView.findViewById<View>(R.id.picker_ping_progress)
            val editBtn = holder.itemView.findViewById<ImageButton>(R.id.picker_edit)
            val deleteBtn = holder.itemView.findViewById<ImageButton>(R.id.picker_delete)
            val pingValuePill = holder.itemView.findViewById<TextView>(R.id.picker_ping_value)

            // Select-server pointer rows draw as a centred label between two line drawables and
            // take no taps.
            if (rowIsSeparator) {
                holder.itemView.background = null
                pingValuePill.visibility = View.GONE
                val lineDrawable = ContextCompat.getDrawable(holder.itemView.context, R.drawable.separator_line)
                // The right-hand line is a separate mutated copy, so the two sides do not share
                // one mutable drawable state.
                val lineDrawableMirror = lineDrawable?.constantState?.newDrawable()?.mutate()
                titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(lineDrawable, null, lineDrawableMirror, null)
                titleView.compoundDrawablePadding = (10 * resources.displayMetrics.density).toInt()
                holder.itemView.isClickable = false
                holder.itemView.isFocusable = false
                holder.itemView.setOnClickListener(null)
                flag.visibility = View.GONE
                (pingOneBtn.parent as? View)?.visibility = View.GONE
                editBtn.visibility = View.GONE
                deleteBtn.visibility = View.GONE
                applyProfileDisplayName(titleView, title)
                titleView.gravity = Gravity.CENTER_HORIZONTAL
                titleView.includeFontPadding = false

                // Pixel sizes add 0.5 to the dp product and truncate. At density 2.0, 6 dp gives
                // 12 px and 12 dp gives 24 px.
                val density = resources.displayMetrics.density
                val density6 = (6 * density + 0.5f).toInt()
                val desc = entity.serverDescriptionForUi()
                holder.itemView.setPadding(
                    (12 * density + 0.5f).toInt(),
                    density6,
                    (8 * density + 0.5f).toInt(),
                    density6,
                )
                // A non-blank server description is shown under the label in smaller centred text,
                // up to four lines; otherwise the subtitle is hidden.
                if (desc.isNotBlank()) {
                    subtitleView.visibility = View.VISIBLE
                    subtitleView.gravity = Gravity.CENTER_HORIZONTAL
                    subtitleView.text = desc
                    subtitleView.maxLines = 4
                    subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                    subtitleView.includeFontPadding = false
                    (subtitleView.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                        it.topMargin = (1 * density + 0.5f).toInt()
                        subtitleView.layoutParams = it
                    }
                } else {
                    subtitleView.visibility = View.GONE
                }
                pingOneBtn.visibility = View.GONE
                pingProgressRow.visibility = View.GONE
                selectArea.isClickable = false
                selectArea.isFocusable = false
                selectArea.background = null
                selectArea.setOnClickListener(null)
                selectArea.gravity = Gravity.CENTER
                (selectArea.layoutParams as? LinearLayout.LayoutParams)?.marginStart = 0
                selectArea.setPadding(0, 0, 0, 0)
            } else {
                // Normal rows undo every separator setting, because the holder may have been bound
                // as a separator before.
                titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
                // Background and glass kind mark the row as selected when its id equals the
                // highlighted id. That id is the pick argument in pick mode and the stored
                // selected proxy otherwise.
                holder.itemView.setBackgroundResource(
                    LiquidGlass.pickerRowRes(entity.id == getHighlightProfileId()),
                )
                if (Theme.usesLiquidGlass()) {
                    LiquidGlass.bind(
                        holder.itemView,
                        if (entity.id == getHighlightProfileId()) {
                            LiquidGlass.Kind.ROW_SELECTED
                        } else {
                            LiquidGlass.Kind.ROW
                        },
                    )
                }
                // Outside TV the row itself takes no clicks. Only the select area picks, so the
                // ping, edit and delete buttons keep their own taps.
                holder.itemView.isClickable = false
                holder.itemView.setOnClickListener(null)
                flag.visibility = View.VISIBLE
                (pingOneBtn.parent as? View)?.visibility = View.VISIBLE
                editBtn.visibility = View.VISIBLE
                deleteBtn.visibility = View.VISIBLE
                titleView.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                titleView.includeFontPadding = true

                val density = resources.displayMetrics.density
                val density12 = (12 * density + 0.5f).toInt()
                val density8 = (8 * density + 0.5f).toInt()
                holder.itemView.setPadding(density12, density12, density8, density12)

                val typedValue = TypedValue()
                holder.itemView.context.theme.resolveAttribute(
                    android.R.attr.selectableItemBackground,
                    typedValue,
                    true,
                )
                selectArea.isClickable = true
                selectArea.isFocusable = true
                selectArea.setBackgroundResource(typedValue.resourceId)
                selectArea.setOnClickListener { onPick(row.entity) }
                selectArea.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                (selectArea.layoutParams as? LinearLayout.LayoutParams)?.marginStart =
                    density8
                val areaPadV = (2 * density + 0.5f).toInt()
                selectArea.setPadding(0, areaPadV, 0, areaPadV)
                subtitleView.gravity = Gravity.START
                subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                subtitleView.includeFontPadding = true
                (subtitleView.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                    it.topMargin = (3 * density + 0.5f).toInt()
                    subtitleView.layoutParams = it
                }

                // On TV the whole row becomes focusable, gets a focus foreground and picks on
                // click. The buttons stay focusable for d-pad movement inside the row.
                if (SagerNet.isTv) {
                    holder.itemView.isFocusable = true
                    holder.itemView.isClickable = true
                    holder.itemView.foreground = ContextCompat.getDrawable(holder.itemView.context,
                        R.drawable.bg_tv_focusable
                    )
                    holder.itemView.setOnClickListener { onPick(row.entity) }
                    pingOneBtn.isFocusable = true
                    editBtn.isFocusable = editBtn.visibility == View.VISIBLE
                    deleteBtn.isFocusable = deleteBtn.visibility == View.VISIBLE
                }

                // Balancers get a fixed flag glyph at 22 sp; other profiles go through the shared
                // leading-icon binder.
                if (entity.isAutoBalancer()) {
                    flag.text = "🔥"
                    flag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
                    flag.visibility = View.VISIBLE
                    applyProfileDisplayName(titleView, title)
                } else {
                    bindProfileLeadingIcon(flag, titleView, title)
                }
                subtitleView.visibility = View.VISIBLE
                subtitleView.text = ModernProfileSubtitle.format(holder.itemView.context, entity, false)
                subtitleView.maxLines = subtitleMaxLines(entity)
                bindProfilePingState(holder, entity)

                // On a balancer row the ping button becomes an edit button that opens the balancer
                // dialog for the balancer's group.
                if (entity.isAutoBalancer()) {
                    pingOneBtn.setImageResource(android.R.drawable.ic_menu_manage)
                    pingOneBtn.contentDescription = holder.itemView.context.getString(
                        R.string.modern_auto_balancer_edit,
                    )
                    pingOneBtn.setOnClickListener {
                        showAutoBalancerEditDialog(entity.groupId)
                    }
                } else {
                    pingOneBtn.setImageResource(R.drawable.ic_bolt_24)
                    pingOneBtn.contentDescription = holder.itemView.context.getString(
                        R.string.modern_ping_this_server,
                    )
                    // The row is rebound right after the ping starts so it reflects the ping state
                    // without waiting for a profile update.
                    pingOneBtn.setOnClickListener {
                        ModernConnectionPing.pingProfile(entity.id, {})
                        notifyProfileRowChanged(entity.id)
                    }
                }
                // The group is looked up during bind. It decides whether the edit button shows and
                // whether the settings screen opens for a subscription profile.
                val group = SagerDatabase.groupDao.getById(entity.groupId)
                editBtn.visibility = if (entity.canShowModernEditButton(group)) View.VISIBLE else View.GONE
                if (editBtn.visibility == View.VISIBLE) {
                    editBtn.setOnClickListener {
                        startActivity(
                            entity.settingIntent(
                                holder.itemView.context,
                                group != null && group.type == GroupType.SUBSCRIPTION,
                            )
                        )
                    }
                } else {
                    editBtn.setOnClickListener(null)
                }
                // Delete is offered only for manual, non-balancer profiles. It asks for
                // confirmation, then runs deletePickerProfile in the lifecycle scope.
                deleteBtn.visibility = if (ManualServersGroup.isManualProfile(entity) &&
                    !entity.isAutoBalancer()
                ) View.VISIBLE else View.GONE
                if (deleteBtn.visibility == View.VISIBLE) {
                    deleteBtn.setOnClickListener {
                        MaterialAlertDialogBuilder(holder.itemView.context).apply {
                            setTitle(R.string.delete)
                            setMessage(R.string.delete_confirm_prompt)
                            setPositiveButton(R.string.yes) { _, _ ->
                                lifecycleScope.launch { deletePickerProfile(entity) }
                            }
                            setNegativeButton(R.string.no, null)
                        }.show()
                    }
                } else {
                    deleteBtn.setOnClickListener(null)
                }
            }

            // Each marked id animates once: the row starts transparent and 10 dp lower, then
            // slides up and fades in over 220 ms. The start delay grows with position but is
            // capped at 8 steps, so position 3 waits 42 ms and position 20 waits 112 ms.
            if (expandAnimatedProfileIds.remove(entity.id)) {
                holder.itemView.scaleX = 1f
                holder.itemView.scaleY = 1f
                val startY = holder.itemView.resources.displayMetrics.density * 10f
                holder.itemView.alpha = 0f
                holder.itemView.translationY = startY
                holder.itemView.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setStartDelay((position.coerceAtMost(8) * 14L))
                    .setDuration(220L)
                    .setInterpolator(rowInterpolator)
                    .start()
            }
        }

    }

    /**
     * Marker payload for partial profile rebinds; only its presence matters to the partial path in
     * onBindViewHolder.
     */
    private val PROFILE_PAYLOAD_PING = "profile_ping"

    private fun resetProfileRowVisuals(holder: RecyclerView.ViewHolder) {
        holder.itemView.alpha = 1f
        holder.itemView.scaleX = 1f
        holder.itemView.scaleY = 1f
        holder.itemView.translationY = 0f
    }

    /**
     * Shows the progress view while a ping runs, otherwise the latency pill when it has text,
     * otherwise neither. The ping button stays visible but its icon turns fully transparent
     * whenever progress or the pill fills the slot. Balancers never count as pinging.
     */
    private fun bindProfilePingState(holder: RecyclerView.ViewHolder, entity: ProxyEntity) {
        val pingBtn = holder.itemView.findViewById<ImageButton>(R.id.picker_ping_one)
        val pingProgress = holder.itemView.findViewById<View>(R.id.picker_ping_progress)
        val isAutoBalancer = entity.isAutoBalancer()
        val profilePingActive = !isAutoBalancer && ModernConnectionPing.isProfilePingActive(entity.id)
        pingProgress.visibility = if (profilePingActive) View.VISIBLE else View.GONE
        pingBtn.visibility = View.VISIBLE
        val pingValText = holder.itemView.findViewById<TextView>(R.id.picker_ping_value)
        if (profilePingActive) pingValText.visibility = View.GONE
        val showPingValue = !profilePingActive && bindPingLabel(pingValText, entity)
        pingBtn.imageAlpha = if (profilePingActive || showPingValue) 0 else 255
    }

    /**
     * Sets the pill text and colour and returns whether the pill is shown. Status 1 with a
     * positive ping gives the ms text coloured by PingColors, and status 2 or 3 gives the n/a text
     * in the bad colour. Every other case hides the pill; for example, status 1 with ping 0 is
     * hidden.
     */
    private fun bindPingLabel(view: TextView, entity: ProxyEntity): Boolean {
        val ctx = view.context
        val (text, colorRes) = when {
            entity.isAutoBalancer() || entity.isSelectServerPointer() -> "" to R.color.modern_picker_subtitle
            ModernConnectionPing.isProfilePingActive(entity.id) -> "" to R.color.modern_picker_subtitle
            entity.status == 1 && entity.ping > 0 ->
                ctx.getString(R.string.modern_ping_ms_suffix, entity.ping) to PingColors.INSTANCE.colorRes(entity.ping)
            entity.status == 2 || entity.status == 3 ->
                ctx.getString(R.string.ping_na) to R.color.modern_ping_bad
            else -> "" to R.color.modern_picker_subtitle
        }
        view.text = text
        view.setTextColor(ContextCompat.getColor(ctx, colorRes))
        view.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        return text.isNotEmpty()
    }

    /**
     * Returns four lines for balancers and for descriptions shown under the description setting,
     * and one line otherwise.
     */
    private fun subtitleMaxLines(entity: ProxyEntity): Int {
        val desc = entity.serverDescriptionForUi()
        return when {
            entity.isAutoBalancer() -> 4
            DataStore.useServerDescription && desc.isNotBlank() -> 4
            else -> 1
        }
    }

    /**
     * Scrolls to the stored first position and pixel offset in a posted runnable, after the new
     * rows have been dispatched. It does nothing when the keep-scroll setting is off.
     */
    fun restoreScrollPosition() {
        if (!DataStore.modernServerPickerKeepScroll) return
        val list = pickerListView ?: return
        val pos = DataStore.modernServerPickerScrollPosition
        val offset = DataStore.modernServerPickerScrollOffset
        list.post {
            (list.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(pos, offset)
        }
    }

    /**
     * Stores the first visible position and that view's top, or 0 when the view is not found. With
     * no visible item the stored values are left as they were.
     */
    private fun saveScrollPosition() {
        if (!DataStore.modernServerPickerKeepScroll) return
        val lm = pickerListView?.layoutManager as? LinearLayoutManager ?: return
        val pos = lm.findFirstVisibleItemPosition()
        if (pos == RecyclerView.NO_POSITION) return
        DataStore.modernServerPickerScrollPosition = pos
        val firstView = lm.findViewByPosition(pos)
        DataStore.modernServerPickerScrollOffset = firstView?.top ?: 0
    }

    /**
     * Starts the balancer edit flow for the group in the main scope.
     */
    private fun showAutoBalancerEditDialog(groupId: Long) {
        scope.launch {
            showAutoBalancerEditDialogIfNeeded(groupId)
        }
    }

    internal suspend fun showAutoBalancerEditDialogOnMain(groupId: Long) = AutoBalancerEditShow(this, groupId).run()

    /**
     * Shows the tab strip only when both group kinds exist. It styles the active tab with the
     * accent text colour and a rounded tint and the other tab with the muted colour and no
     * background. It returns early when there is no view.
     */
    internal fun renderTabs() {
        val root = view ?: return
        val container = root.findViewById<View>(R.id.picker_tabs) ?: return
        container.visibility = if (tabsAvailable) View.VISIBLE else View.GONE
        val ctx = requireContext()
        val accent = Theme.accentColor(ctx)
        val muted = ContextCompat.getColor(ctx, R.color.modern_picker_subtitle)
        for ((id, isManual) in listOf(
            R.id.picker_tab_subs to false,
            R.id.picker_tab_manual to true,
        )) {
            val tv = root.findViewById<TextView>(id) ?: continue
            val active = isManual == manualTab
            tv.setTextColor(if (active) accent else muted)
            tv.background = if (active) {
                GradientDrawable().apply {
                    cornerRadius = 12 * tv.resources.displayMetrics.density
                    // The tint keeps the accent's RGB bits and replaces its alpha byte with the
                    // one from the constant.
                    setColor(0x24000000 or (accent and 0x00FFFFFF))
                }
            } else null
        }
    }

    /** Свайп по списку серверов переключает вкладку «Подписки» / «Ручной». */
    private fun setupTabSwipe(list: RecyclerView) {
        // Twice the system touch slop decides between a vertical scroll and a horizontal tab
        // swipe.
        val slop = ViewConfiguration.get(requireContext()).scaledTouchSlop * 2
        var downX = 0f
        var downY = 0f
        var tracking = false
        list.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(
                rv: RecyclerView,
                e: MotionEvent,
            ): Boolean {
                if (!tabsAvailable) return false
                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        downX = e.x
                        downY = e.y
                        tracking = true
                    }
                    // Vertical travel past the slop ends tracking so the list scrolls normally.
                    // Horizontal travel past the slop and more than 1.5 times the vertical travel
                    // takes the gesture and tells the parent not to intercept. Example with slop
                    // 32 px: dx 40 with dy 20 intercepts, but dx 40 with dy 30 does not, because
                    // 40 < 45.
                    MotionEvent.ACTION_MOVE -> if (tracking) {
                        val dx = e.x - downX
                        val dy = e.y - downY
                        if (abs(dy) > slop) {
                            tracking = false
                        } else if (abs(dx) > slop && abs(dx) > abs(dy) * 1.5f) {
                            rv.parent?.requestDisallowInterceptTouchEvent(true)
                            return true
                        }
                    }
                }
                return false
            }

            // Called only after interception. On release, a horizontal distance over 56 dp
            // switches tab: a leftward swipe (negative dx) opens manual and a rightward one opens
            // subscriptions.
            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
                if (e.actionMasked == MotionEvent.ACTION_UP) {
                    tracking = false
                    val dx = e.x - downX
                    val threshold = 56 * resources.displayMetrics.density
                    if (abs(dx) > threshold) {
                        val targetManual = dx < 0
                        if (targetManual != manualTab) switchTab(targetManual)
                    }
                } else if (e.actionMasked == MotionEvent.ACTION_CANCEL) {
                    tracking = false
                }
            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) = Unit
        })
    }

    /** Переключение вкладки со свайп-анимацией списка. dir=1 — вперёд (влево), -1 — назад. */
    private fun switchTab(byManual: Boolean, dir: Int = if (byManual) 1 else -1) {
        // Does nothing when already on that tab or when tabs are hidden. Otherwise it updates the
        // strip, then slides the list a quarter of its width out while fading it over 110 ms. It
        // then reloads, jumps to the top and slides back in from the opposite side over 180 ms.
        // Example: width 1000 px and dir 1 move the list out to -250 and bring it in from +250.
        if (byManual == manualTab || !tabsAvailable) return
        manualTab = byManual
        renderTabs()
        val list = pickerListView ?: return
        // Holding the current height as the minimum keeps a tab with fewer rows from shrinking the
        // list during the swap.
        list.minimumHeight = maxOf(list.minimumHeight, list.height)
        val width = list.width.toFloat()
        val offset = width * 0.25f * dir
        list.animate().cancel()
        list.animate()
            .translationX(-offset)
            .alpha(0f)
            .setDuration(110L)
            .withEndAction {
                reloadRows()
                list.scrollToPosition(0)
                list.translationX = offset
                list.animate()
                    .translationX(0f)
                    .alpha(1f)
                    .setDuration(180L)
                    .setInterpolator(FastOutSlowInInterpolator())
                    .start()
            }
            .start()
    }

    /**
     * Marks every non-ungrouped subscription group as collapsed on Dispatchers.Default, then
     * reloads on the main thread.
     */
    private fun collapseAllSubscriptionGroupsForReorder() {
        scope.launch(Dispatchers.Default) {
            SagerDatabase.groupDao.subscriptions().forEach { group ->
                if (!group.ungrouped) {
                    DataStore.setProfileGroupCollapsed(group.id, true)
                }
            }
            onMainDispatcher {
                reloadRows()
            }
        }
    }

    /**
     * The move runs on Dispatchers.Default through MoveSubscriptionGroupToEdge, with this sheet
     * passed in.
     */
    private fun moveSubscriptionGroupToEdge(groupId: Long, toTop: Boolean) {
        scope.launch(Dispatchers.Default) {
            MoveSubscriptionGroupToEdge(toTop, groupId, this@ModernServerPickerBottomSheet).run()
        }
    }

    /**
     * Cancels any load in flight and starts a new one in the main scope. buildRows switches to
     * Default for the database work, so renderTabs and submitRows run afterwards on the main
     * thread with the tab state that build produced.
     */
    internal fun reloadRows() {
        val list = pickerListView ?: return
        val main = activity as? MainActivity
        reloadRowsJob?.cancel()
        reloadRowsJob = scope.launch {
            val rows = buildRows()
            renderTabs()
            // The adapter is created on the first load and attached to the list; later loads reuse
            // it.
            val adapter = pickerAdapter ?: PickerAdapter(main) { onRowClicked(it) }.also {
                pickerAdapter = it
                list.adapter = it
            }
            // The pending group id is read and cleared before submitting, so the expand animation
            // applies to this load only.
            val expandedGroupId = pendingExpandAnimationGroupId
            pendingExpandAnimationGroupId = null
            adapter.submitRows(rows, expandedGroupId)
        }
    }

    fun notifyPickerDataChanged() {
        reloadRows()
    }

    /**
     * Glass styling of the sheet container and TvBottomSheet.expandFully run in the show listener,
     * once the dialog has been shown.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        Theme.applyFontOverlay(dialog.context)
        dialog.setOnShowListener {
            LiquidGlass.applyToBottomSheet(dialog)
            dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)?.let {
                LiquidGlass.applySurfaces(it)
            }
            view?.let { LiquidGlass.applySheetStroke(it) }
            GlassBlurEngine.forceRefresh()
            TvBottomSheet.expandFully(dialog)
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val root = inflater.inflate(R.layout.dialog_modern_server_picker, container, false)
        if (Theme.usesLiquidGlass()) {
            LiquidGlass.bind(root, LiquidGlass.Kind.SHEET)
        } else {
            root.setBackgroundResource(R.drawable.bg_modern_server_sheet)
        }
        LiquidGlass.applySurfaces(root)
        LiquidGlass.applySheetStroke(root)
        GlassBlurEngine.forceRefresh()
        return root
    }

    /**
     * Saves scroll before teardown and clears the job, list and adapter so later callbacks find
     * nothing to touch. The scope itself lives on until onDestroy.
     */
    override fun onDestroyView() {
        saveScrollPosition()
        reloadRowsJob?.cancel()
        reloadRowsJob = null
        pickerListView = null
        pickerAdapter = null
        super.onDestroyView()
    }

    /**
     * Cancelling the scope stops any load, dialog flow or row click still running in it.
     */
    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }


    /**
     * Listeners are active only between onStart and onStop, so a stopped sheet gets no refreshes;
     * each listener also checks isAdded before acting.
     */
    override fun onStart() {
        super.onStart()
        ProfileManager.addListener(profileRefreshListener)
        GroupManager.addListener(groupRefreshListener)
        SubscriptionRefreshFeedback.addListener(subscriptionRefreshListener)
    }

    override fun onStop() {
        SubscriptionRefreshFeedback.removeListener(subscriptionRefreshListener)
        ProfileManager.removeListener(profileRefreshListener)
        GroupManager.removeListener(groupRefreshListener)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no arguments or a title resource of 0, the layout's own title text is kept.
        val titleRes = arguments?.getInt(ARG_TITLE_RES, 0) ?: 0
        val titleView = view.findViewById<TextView>(R.id.picker_sheet_title)
        if (titleRes != 0) titleView?.setText(titleRes)
        titleView?.setTextColor(Theme.resolveColor(requireContext(), R.color.modern_picker_title))
        val list = view.findViewById<RecyclerView>(R.id.picker_list)
        pickerListView = list
        list.layoutManager = LinearLayoutManager(requireContext())
        // Change animations are off so payload rebinds of the ping state redraw in place without a
        // crossfade.
        list.itemAnimator = DefaultItemAnimator().apply {
            addDuration = 240L
            removeDuration = 190L
            moveDuration = 220L
            changeDuration = 120L
            supportsChangeAnimations = false
        }
        view.findViewById<TextView>(R.id.picker_tab_subs)?.setOnClickListener { switchTab(false, dir = -1) }
        view.findViewById<TextView>(R.id.picker_tab_manual)?.setOnClickListener { switchTab(true, dir = 1) }
        setupTabSwipe(list)
        reloadRows()
        if (SagerNet.isTv) {
            list.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
    }

    companion object {
        const val ARG_PICK_MODE = "pick_mode"
        const val ARG_RESULT_REQUEST_KEY = "result_request_key"
        const val ARG_SELECTED_PROFILE_ID = "selected_profile_id"
        const val ARG_ALLOW_AUTO = "allow_auto"
        const val ARG_TITLE_RES = "title_res"
        const val RESULT_PROFILE_ID = "profile_id"

        const val REQUEST_NETWORK_VPN_HOME = "network_vpn_home_server"
        const val REQUEST_NETWORK_VPN_MOBILE = "network_vpn_mobile_server"

        /**
         * Opens the sheet with no arguments, so it is not in pick mode and rows switch servers
         * instead of returning a result.
         */
        fun show(activity: MainActivity) {
            ModernServerPickerBottomSheet().show(
                activity.supportFragmentManager,
                "modern_server_picker",
            )
        }

        /**
         * Opens the sheet in pick mode on the fragment's parent manager, which is the manager
         * deliverPickResult posts to, with selectedProfileId highlighted.
         */
        fun showForPick(
            fragment: Fragment,
            resultRequestKey: String,
            selectedProfileId: Long,
            allowAuto: Boolean = false,
            titleRes: Int = R.string.modern_pick_server_title,
        ) {
            ModernServerPickerBottomSheet().apply {
                arguments = bundleOf(
                    ARG_PICK_MODE to true,
                    ARG_SELECTED_PROFILE_ID to selectedProfileId,
                    ARG_ALLOW_AUTO to allowAuto,
                    ARG_TITLE_RES to titleRes,
                    ARG_RESULT_REQUEST_KEY to resultRequestKey,
                )
            }.show(fragment.parentFragmentManager, "modern_server_picker_pick")
        }
    }

    /**
     * This id drives row highlighting and the choice of the first tab.
     */
    private fun getHighlightProfileId(): Long =
        if (isPickMode()) {
            arguments?.getLong(ARG_SELECTED_PROFILE_ID, 0L) ?: 0L
        } else {
            DataStore.selectedProxy
        }

    private fun isPickMode(): Boolean = arguments?.getBoolean(ARG_PICK_MODE) == true

    private fun getAllowAutoPick(): Boolean = arguments?.getBoolean(ARG_ALLOW_AUTO) == true

    private fun getResultRequestKey(): String = arguments?.getString(ARG_RESULT_REQUEST_KEY).orEmpty()

    /**
     * In pick mode a non-pointer row returns its id and closes the sheet. Otherwise the fresh
     * entity, or the given one if none is found, goes to ServerRowClick in the main scope. Pointer
     * rows are ignored in both modes.
     */
    internal fun onRowClicked(entity: ProxyEntity) {
        if (isPickMode()) {
            if (entity.isSelectServerPointer()) return
            deliverPickResult(entity.id)
            return
        }
        val selected = ProfileManager.getProfile(entity.id) ?: entity
        if (selected.isSelectServerPointer()) return
        scope.launch { ServerRowClick(selected, this@ModernServerPickerBottomSheet).run() }
    }

    /**
     * An adapter with zero items, whose holder would be a zero-size view and whose bind does
     * nothing.
     */
    class EmptyPickerListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = View(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(0, 0)
            }
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
    }
}
