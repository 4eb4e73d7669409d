/*
 * Shows the route rule list: a RecyclerView whose first row is a fixed studio header card and
 * whose other rows are the rules from ProfileManager. onViewCreated picks one of two chromes (a
 * custom header with its own toolbar, or the inherited toolbar), then wires up the adapter, the
 * undo snackbar and a drag/swipe helper. RuleAdapter keeps ruleList as a local mirror of the
 * stored rules, offset by one for the header row, and applies listener callbacks through posts to
 * the list view. Drags rewrite userOrder in memory and save it when the gesture ends; swiped rules
 * leave the list at once but are deleted from storage only when the undo manager commits.
 */
package io.nekohasekai.sagernet.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.RuleEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.databinding.LayoutEmptyRouteBinding
import io.nekohasekai.sagernet.databinding.LayoutRouteItemBinding
import io.nekohasekai.sagernet.ktx.FixedLinearLayoutManager
import io.nekohasekai.sagernet.ktx.ViewPressAnimation
import io.nekohasekai.sagernet.ktx.needReload
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ui.settings.SettingsUiHelper
import io.nekohasekai.sagernet.utils.Theme
import io.nekohasekai.sagernet.widget.LiquidGlass
import io.nekohasekai.sagernet.widget.ListListener
import io.nekohasekai.sagernet.widget.UndoSnackbarManager

/**
 * The host activity changes behaviour: inside RouteActivity the header button and system back
 * finish the activity, while under MainActivity the header button opens the menu.
 */
class RouteFragment : ToolbarFragment(R.layout.layout_route),
    Toolbar.OnMenuItemClickListener {

    lateinit var ruleListView: RecyclerView
    /**
     * Assigned in onViewCreated, so onDestroy checks isInitialized before it unregisters the
     * listener.
     */
    lateinit var ruleAdapter: RuleAdapter
    lateinit var themedHost: ThemedActivity
    /**
     * Holds swiped rules as (adapter position, rule) pairs until RuleAdapter.commit deletes them
     * or RuleAdapter.undo puts them back.
     */
    lateinit var undoManager: UndoSnackbarManager<RuleEntity>

    /**
     * Decides both the header chrome built in onViewCreated and the row styling in
     * applyRuleRowTheme, so both follow the same branch.
     */
    private fun useIncyRouteChrome(): Boolean =
        Theme.isModernHomeStyle() || requireActivity() is RouteActivity

    /** Applies the studio card background and the liquid-glass card styling. */
    private fun applyStudioCard(view: View) {
        view.setBackgroundResource(R.drawable.bg_incy_card)
        LiquidGlass.bind(view, LiquidGlass.Kind.CARD)
    }

    /** Flattens the route card and colors the fast-scroll list for the Incy chrome. */
    private fun styleIncyRouteChrome(view: View) {
        val ctx = requireContext()
        // The safe call skips the card styling when the layout has no route_card.
        view.findViewById<MaterialCardView>(R.id.route_card)?.apply {
            radius = resources.getDimension(R.dimen.card_corner_radius)
            strokeWidth = 0
            setCardBackgroundColor(Color.TRANSPARENT)
            cardElevation = 0f
        }
        (ruleListView as? FastScrollRecyclerView)?.apply {
            setThumbColor(ContextCompat.getColor(ctx, R.color.incy_accent))
            setThumbInactiveColor(ContextCompat.getColor(ctx, R.color.incy_text_secondary))
            setTrackColor(ContextCompat.getColor(ctx, R.color.incy_switch_track_off))
            setPopupBgColor(ContextCompat.getColor(ctx, R.color.incy_card_bg))
            setPopupTextColor(ContextCompat.getColor(ctx, R.color.modern_primary_on_home))
        }
    }

    /** Clears the toolbar background and tints the menu and overflow icons. */
    private fun styleIncyRouteMenuToolbar(tb: Toolbar) {
        val tint = ContextCompat.getColor(requireContext(), R.color.modern_nav_icon_tint)
        tb.setBackgroundColor(Color.TRANSPARENT)
        for (i in 0 until tb.menu.size()) {
            // mutate() gives each icon its own drawable state, so the tint does not spread to
            // other users of the same drawable.
            tb.menu.getItem(i).icon?.mutate()?.setTint(tint)
        }
        tb.overflowIcon?.mutate()?.setTint(tint)
    }

    /**
     * Returns true for every id, recognized or not, so the toolbar always treats the click as
     * handled.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_route_studio_help -> {
                // The tag lookup stops repeated taps from stacking a second help sheet on top of
                // the first.
                if (childFragmentManager.findFragmentByTag("route_studio_help") == null) {
                    RouteStudioHelpSheet().show(childFragmentManager, "route_studio_help")
                }
            }
            R.id.action_manage_assets -> {
                startActivity(Intent(requireContext(), AssetsActivity::class.java))
            }
            R.id.action_reset_route -> {
                MaterialAlertDialogBuilder(themedHost).apply {
                    setTitle(R.string.confirm)
                    setMessage(R.string.clear_profiles_message)
                    setPositiveButton(R.string.yes) { _, _ ->
                        runOnDefaultDispatcher {
                            SagerDatabase.rulesDao.reset()
                            DataStore.rulesFirstCreate = false
                            ruleAdapter.reload()
                        }
                    }
                    setNegativeButton(R.string.no, null)
                }.show()
            }
        }
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The host must be a ThemedActivity; the cast throws for any other activity.
        themedHost = requireActivity() as ThemedActivity
        ViewCompat.setOnApplyWindowInsetsListener(view, ListListener)
        ruleListView = view.findViewById(R.id.route_list)
        val classicAppBar = view.findViewById<View>(R.id.route_modern_classic_appbar)
        val incyHeader = view.findViewById<View>(R.id.route_modern_ios_header)
        val toolbar = view.findViewById<Toolbar>(R.id.route_modern_menu_toolbar)
        if (useIncyRouteChrome()) {
            classicAppBar.isVisible = false
            incyHeader.isVisible = true
            // The top padding is the status bar inset plus 6dp. For example, a 24px status bar at
            // density 2.0 gives 24 + 12 = 36px. The insets are returned unconsumed.
            ViewCompat.setOnApplyWindowInsetsListener(incyHeader) { v, insets ->
                val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top +
                    (6 * resources.displayMetrics.density).toInt()
                v.setPadding(
                    v.paddingLeft,
                    top,
                    v.paddingRight,
                    v.paddingBottom
                )
                insets
            }
            // Asks for a fresh inset pass so the listener runs even if insets were dispatched
            // before it was set.
            ViewCompat.requestApplyInsets(incyHeader)
            view.findViewById<TextView>(R.id.route_modern_title).setText(R.string.route_studio_title)
            val hdrBack = view.findViewById<AppCompatImageButton>(R.id.route_modern_ios_back)
            // Under RouteActivity the button is a back chevron that finishes the activity;
            // anywhere else it is a menu icon.
            if (requireActivity() is RouteActivity) {
                hdrBack.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_ios_chevron_back))
                hdrBack.imageTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.modern_nav_icon_tint))
                ViewPressAnimation.setOnClick(hdrBack) { requireActivity().finish() }
            } else {
                hdrBack.setImageDrawable(
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_navigation_menu)
                )
                hdrBack.imageTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.modern_nav_icon_tint))
                ViewPressAnimation.setOnClick(hdrBack) {
                    // Nothing happens unless the host is a MainActivity, and the menu opens only
                    // when popModernSettingsOverlayStep returns false.
                    val m = activity as? MainActivity ?: return@setOnClick
                    if (m.popModernSettingsOverlayStep()) return@setOnClick
                    m.openMenu()
                }
            }
            // The menu is cleared before inflating, so only the items of add_route_menu are shown.
            toolbar.menu.clear()
            toolbar.inflateMenu(R.menu.add_route_menu)
            toolbar.setOnMenuItemClickListener(this)
            styleIncyRouteMenuToolbar(toolbar)
            view.setBackgroundResource(Theme.currentBackgroundRes())
            styleIncyRouteChrome(view)
            LiquidGlass.applySurfaces(view)
        } else {
            classicAppBar.isVisible = true
            incyHeader.isVisible = false
            // this.toolbar is the toolbar inherited from ToolbarFragment, not the local toolbar
            // used by the custom header.
            this.toolbar.setTitle(R.string.route_studio_title)
            this.toolbar.inflateMenu(R.menu.add_route_menu)
            this.toolbar.setOnMenuItemClickListener(this)
            view.setBackgroundResource(Theme.currentBackgroundRes())
        }
        ruleListView.layoutManager = FixedLinearLayoutManager(ruleListView)

        ruleAdapter = RuleAdapter()
        // Registers the adapter for rule changes; onDestroy removes it again.
        ProfileManager.addListener(ruleAdapter)

        ruleListView.adapter = ruleAdapter
        // The adapter is passed as the undo manager's Interface, which receives the commit and
        // undo calls.
        undoManager = UndoSnackbarManager(themedHost, ruleAdapter)

        // The callback is bound to viewLifecycleOwner, so it goes away with the view; hosts other
        // than RouteActivity keep their default back handling.
        if (requireActivity() is RouteActivity) {
            requireActivity().onBackPressedDispatcher.addCallback(
                viewLifecycleOwner, object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() {
                        requireActivity().finish()
                    }
                })
        }
        // Rules can be dragged up or down; a swipe toward START removes a rule.
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.START
        ) {
            override fun getDragDirs(
                recyclerView: RecyclerView, viewHolder: ViewHolder
            ): Int {
                // The header row can be neither dragged nor swiped.
                if (viewHolder is RuleAdapter.DocumentHolder) return 0
                return super.getDragDirs(recyclerView, viewHolder)
            }

            override fun getSwipeDirs(
                recyclerView: RecyclerView, viewHolder: ViewHolder
            ): Int {
                if (viewHolder is RuleAdapter.DocumentHolder) return 0
                return super.getSwipeDirs(recyclerView, viewHolder)
            }

            override fun onMove(
                recyclerView: RecyclerView, viewHolder: ViewHolder, target: ViewHolder
            ): Boolean {
                // A rule dropped on the header is refused, so no rule can take adapter position 0.
                if (target is RuleAdapter.DocumentHolder) return false
                ruleAdapter.move(
                    viewHolder.bindingAdapterPosition, target.bindingAdapterPosition
                )
                return true
            }

            override fun onSwiped(viewHolder: ViewHolder, direction: Int) {
                // The adapter position includes the header offset; remove, the undo manager and
                // later undo all use that same position.
                val index = viewHolder.bindingAdapterPosition
                ruleAdapter.remove(index)
                undoManager.remove(index to (viewHolder as RuleAdapter.RuleHolder).rule)
            }

            // clearView runs once the gesture ends, so the order changes from many move steps are
            // saved in one commitMove.
            override fun clearView(recyclerView: RecyclerView, viewHolder: ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                ruleAdapter.commitMove()
            }
        }).attachToRecyclerView(ruleListView)
    }

    inner class RuleAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
        ProfileManager.RuleListener, UndoSnackbarManager.Interface<RuleEntity> {

        /**
         * reload touches ruleList and ruleAdapter only inside a runnable posted to the view.
         * onViewCreated is still running on the main thread while this adapter is built, so that
         * runnable cannot run until ruleList exists and ruleAdapter is assigned.
         */
        init {
            runOnDefaultDispatcher {
                reload()
            }
        }

        val ruleList = ArrayList<RuleEntity>()

        /**
         * The extra item is the header, so an empty rule list still shows one row.
         */
        override fun getItemCount() = ruleList.size + 1

        /**
         * View type 0 is the header at position 0; type 1 is a rule row.
         */
        override fun getItemViewType(position: Int) = if (position == 0) 0 else 1

        inner class DocumentHolder(private val emptyBinding: LayoutEmptyRouteBinding) : RecyclerView.ViewHolder(emptyBinding.root) {
            fun bind() {
                val ctx = itemView.context
                applyStudioCard(emptyBinding.routeStudioOptions)
                applyStudioCard(emptyBinding.routeStudioForm)
                emptyBinding.emptyRouteText.setTextColor(ContextCompat.getColor(ctx, R.color.incy_text_secondary))
                SettingsUiHelper.styleIosSwitchCompat(emptyBinding.routeStudioIgnoreJson)
                // The editor form is built only once; later binds keep the children already added.
                if (emptyBinding.routeStudioForm.childCount == 0) {
                    bindStudioEditor(this@RouteFragment, emptyBinding.routeStudioForm)
                }

                // The listener is detached first, so setting the state in code does not write
                // DataStore or trigger a reload.
                emptyBinding.routeStudioIgnoreJson.setOnCheckedChangeListener(null)
                // The switch shows the inverse of the stored flag: checked means
                // ignoreJsonSubscriptionRouting is false.
                emptyBinding.routeStudioIgnoreJson.setChecked(!DataStore.ignoreJsonSubscriptionRouting)
                emptyBinding.routeStudioIgnoreJson.setOnCheckedChangeListener { _, isChecked ->
                    DataStore.ignoreJsonSubscriptionRouting = !isChecked
                    needReload()
                }
            }
        }

        inner class RuleHolder(binding: LayoutRouteItemBinding) :
            RecyclerView.ViewHolder(binding.root) {
            lateinit var rule: RuleEntity

            val profileName: TextView = binding.profileName
            val profileType: TextView = binding.profileType
            val routeOutbound: TextView = binding.routeOutbound
            val editButton: AppCompatImageButton = binding.edit
            val bindingDelete: AppCompatImageButton = binding.deleteRoute
            val enableSwitch: SwitchCompat = binding.enable

            private fun applyRuleRowTheme() {
                val ctx = itemView.context
                // Binds the item view again to reach the content views that are not kept as holder
                // fields.
                val rowBinding = LayoutRouteItemBinding.bind(itemView)
                if (useIncyRouteChrome()) {
                    rowBinding.content.strokeWidth = 0
                    rowBinding.content.setCardBackgroundColor(Color.TRANSPARENT)
                    applyStudioCard(rowBinding.contentLin)
                    profileName.setTextColor(ContextCompat.getColor(ctx, R.color.modern_primary_on_home))
                    profileType.setTextColor(ContextCompat.getColor(ctx, R.color.incy_text_secondary))
                    routeOutbound.setTextColor(ContextCompat.getColor(ctx, R.color.incy_text_secondary))
                    SettingsUiHelper.styleIosSwitchCompat(enableSwitch)
                    editButton.imageTintList =
                        ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.incy_accent))
                } else {
                    // The stroke is 1dp in pixels with a floor of 1. Density 0.75 gives 0, which
                    // becomes 1; density 3.0 gives 3.
                    rowBinding.content.strokeWidth =
                        (1 * ctx.resources.displayMetrics.density).toInt().coerceAtLeast(1)
                    rowBinding.content.setStrokeColor(ContextCompat.getColor(ctx, R.color.popup_menu_stroke))
                    rowBinding.content.setCardBackgroundColor(Color.TRANSPARENT)
                    applyStudioCard(rowBinding.contentLin)
                    profileName.setTextColor(ContextCompat.getColor(ctx, R.color.modern_primary_on_home))
                    profileType.setTextColor(ContextCompat.getColor(ctx, R.color.incy_text_secondary))
                    routeOutbound.setTextColor(ContextCompat.getColor(ctx, R.color.incy_text_secondary))
                    // Null tint lists return the switch and edit icon to their default look.
                    enableSwitch.trackTintList = null
                    enableSwitch.thumbTintList = null
                    editButton.imageTintList = null
                }
            }

            /** Counts the non-blank entries separated by whitespace, commas or semicolons. */
            private fun countEntries(value: String): Int {
                // For example, "a.com, b.com;;c" splits into three entries. An empty string splits
                // to one blank entry and counts as 0.
                val split = value.split(Regex("[\\s,;]+"))
                return split.count { it.isNotBlank() }
            }

            fun bind(entity: RuleEntity) {
                rule = entity
                profileName.text = rule.displayName()
                profileType.text = getString(
                    R.string.route_studio_counts,
                    countEntries(rule.domains),
                    countEntries(rule.ip),
                    rule.packages.size
                )
                routeOutbound.text = rule.displayOutbound()

                // A tap on the row goes through the switch, so it takes the same path as toggling
                // the switch directly.
                itemView.setOnClickListener {
                    enableSwitch.performClick()
                }
                // Detaching first stops a recycled holder from firing an update for the rule it
                // showed before.
                enableSwitch.setOnCheckedChangeListener(null)
                enableSwitch.isChecked = rule.enabled

                enableSwitch.setOnCheckedChangeListener { _, isChecked ->
                    runOnDefaultDispatcher {
                        // Saves a copy with the new flag off the main thread; ruleList is not
                        // changed here.
                        ProfileManager.updateRule(entity.copy(enabled = isChecked))
                    }
                }

                bindingDelete.setOnClickListener {
                    routeStudioDialog(it.context).apply {
                        setTitle(R.string.delete_route_prompt)
                        setNegativeButton(android.R.string.cancel, null)
                        setPositiveButton(R.string.yes) { _, _ ->
                            runOnDefaultDispatcher {
                                // Only the stored rule is deleted here; onRemoved takes the row
                                // out when it is called with this id.
                                ProfileManager.deleteRule(entity.id)
                            }
                        }
                    }.show()
                }
                editButton.setOnClickListener {
                    // Rules the studio editor supports open in it; any other rule opens
                    // RouteSettingsActivity with its id in the "id" extra.
                    if (rule.supportsStudioEditor()) {
                        openStudioEditor(this@RouteFragment, rule)
                    } else {
                        startActivity(Intent(it.context, RouteSettingsActivity::class.java).apply {
                            putExtra("id", rule.id)
                        })
                    }
                }

                applyRuleRowTheme()
            }

        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // position - 1 turns an adapter position into a ruleList index, for example position 1
            // into the first rule.
            if (holder is DocumentHolder) holder.bind() else if (holder is RuleHolder) holder.bind(
                ruleList[position - 1]
            )
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = if (viewType == 0) {
            DocumentHolder(LayoutEmptyRouteBinding.inflate(layoutInflater, parent, false))
        } else {
            RuleHolder(LayoutRouteItemBinding.inflate(layoutInflater, parent, false))
        }

        /**
         * The header reports 0; each rule reports its stored id.
         */
        override fun getItemId(position: Int) = if (position == 0) 0L else ruleList[position - 1].id

        /**
         * Fetches the rules in the calling coroutine, then swaps the whole list on the view's
         * thread with one notifyDataSetChanged.
         */
        suspend fun reload() {
            val newRules = ProfileManager.getRules()
            ruleListView.post {
                ruleList.clear()
                ruleList.addAll(newRules)
                ruleAdapter.notifyDataSetChanged()
            }
        }

        override suspend fun onAdd(entity: RuleEntity) {
            ruleListView.post {
                ruleList.add(entity)
                // After the add, the new rule sits at list index size - 1, which is adapter
                // position size. For example, 3 rules grow to 4, and position 4 is notified.
                notifyItemInserted(ruleList.size)
                needReload()
            }
        }

        override suspend fun onUpdated(entity: RuleEntity) {

            ruleListView.post {
                val index = ruleList.indexOfFirst { it.id == entity.id }
                // An update for an id that is not in the list is dropped without a reload.
                if (index == -1) return@post
                ruleList[index] = entity
                notifyItemChanged(index + 1)

                needReload()
            }
        }

        override suspend fun onRemoved(ruleId: Long) {
            ruleListView.post {
                val index = ruleList.indexOfFirst { it.id == ruleId }
                // An id that is not in the list still triggers needReload, but the list stays as
                // it is.
                if (index == -1) {
                    needReload()
                    return@post
                }
                ruleList.removeAt(index)
                notifyItemRemoved(index + 1)

                needReload()
            }
        }

        override suspend fun onCleared() {
            ruleListView.post {
                ruleList.clear()
                notifyDataSetChanged()

                needReload()
            }
        }

        /**
         * Takes an adapter position and removes list index index - 1. Only memory changes here;
         * the stored rule is deleted in commit.
         */
        fun remove(index: Int) {
            ruleList.removeAt(index - 1)
            notifyItemRemoved(index)
        }

        /**
         * Deletes every swiped rule in one deleteRules call off the main thread; the saved
         * positions are not used.
         */
        override fun commit(actions: List<Pair<Int, RuleEntity>>) {
            val rules = ArrayList<RuleEntity>(actions.size)
            for ((_, entity) in actions) {
                rules.add(entity)
            }
            runOnDefaultDispatcher {
                ProfileManager.deleteRules(rules)
            }
        }

        /**
         * Each rule goes back at its saved adapter position minus one, in the order given, so
         * every insert shifts the rows after it.
         */
        override fun undo(actions: List<Pair<Int, RuleEntity>>) {
            for ((index, profile) in actions) {
                ruleList.add(index - 1, profile)
                notifyItemInserted(index)
            }
        }

        /**
         * Collects the rules whose userOrder changed during a drag until commitMove saves them.
         */
        private val updated = HashSet<RuleEntity>()

        /**
         * Shifts each rule between the two slots one step toward the start slot, handing userOrder
         * values along so the set of orders stays the same. Example: from 1 to 3 over rules A, B,
         * C with orders 10, 20, 30: B gets 10, C gets 20, and A takes 30 at the last slot, giving
         * B, C, A with 10, 20, 30.
         */
        fun move(from: Int, to: Int) {
            val fromPosition = from - 1
            val toPosition = to - 1

            val fromProfile = ruleList[fromPosition]
            var previousOrder = fromProfile.userOrder
            run {
                val (step, range) = if (from < to) {
                    1 to (fromPosition until toPosition)
                } else {
                    -1 to (fromPosition downTo toPosition + 1)
                }
                // When from equals to, the range is empty and the moved rule keeps its own order.
                if (range.isEmpty()) return@run
                var index = range.first
                val end = range.last
                while (true) {
                    val nextProfile = ruleList[index + step]
                    val order = nextProfile.userOrder
                    nextProfile.userOrder = previousOrder
                    previousOrder = order

                    ruleList[index] = nextProfile
                    updated.add(nextProfile)

                    if (index == end) {
                        break
                    } else {
                        index += step
                    }
                }
            }

            // previousOrder now holds the order of the last shifted rule, which the moved rule
            // takes at its target slot.
            fromProfile.userOrder = previousOrder
            ruleList[toPosition] = fromProfile
            updated.add(fromProfile)

            notifyItemMoved(from, to)
        }

        /**
         * Saves all changed rules in one update off the main thread, then clears the set and
         * requests a reload; a gesture that changed no order writes nothing.
         */
        fun commitMove() = runOnDefaultDispatcher {
            if (updated.isNotEmpty()) {
                SagerDatabase.rulesDao.updateRules(updated.toList())
                updated.clear()
                needReload()
            }
        }

    }

    /**
     * The listener is removed only if onViewCreated got as far as creating the adapter.
     */
    override fun onDestroy() {
        if (::ruleAdapter.isInitialized) {
            ProfileManager.removeListener(ruleAdapter)
        }
        super.onDestroy()
    }

}
