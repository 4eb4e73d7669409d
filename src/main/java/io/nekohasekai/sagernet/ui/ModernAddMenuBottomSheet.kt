/*
 * Shows the add-profile menu as a bottom sheet whose rows are built by hand from an inflated menu
 * resource. onViewCreated inflates the menu into a PopupMenu that only holds it, checks off the
 * main thread whether any subscription group exists, adjusts which items are visible, puts the
 * root level on the stack and calls render. render draws whatever level is on top of the stack. A
 * row with a submenu pushes that level, the back row pops it, and any other row passes its item to
 * MainActivity and closes the sheet. render reads the card and stack fields, so onViewCreated must
 * set both before render runs.
 */
package io.nekohasekai.sagernet.ui

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.SupportMenuInflater
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.databinding.LayoutSettingsDividerInsetBinding
import io.nekohasekai.sagernet.databinding.LayoutSettingsNavRowBinding
import io.nekohasekai.sagernet.ktx.ViewPressAnimation
import io.nekohasekai.sagernet.ktx.showAllowingStateLoss
import io.nekohasekai.sagernet.utils.Theme
import io.nekohasekai.sagernet.widget.LiquidGlass
import io.nekohasekai.sagernet.widget.TvBottomSheet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bottom sheet listing the entries of `R.menu.add_profile_menu`. Items with a
 * submenu drill into it in place, with a back row returning to the parent
 * level; other items are dispatched to `MainActivity.handleAddProfileMenuItem`.
 */
class ModernAddMenuBottomSheet : BottomSheetDialogFragment() {
    companion object {
        fun show(activity: MainActivity) {
            // The tag lets the fragment manager find this sheet, and the state-loss variant allows
            // showing it even after the activity has saved its state.
            ModernAddMenuBottomSheet().showAllowingStateLoss(activity.supportFragmentManager, "modern_add_menu")
        }
    }

    /**
     * Assigned in onViewCreated before the coroutine that dereferences it with !! is launched.
     */
    private var menuHost: PopupMenu? = null

    /** Current drill-down stack. Base = root menu. */
    private val stack = ArrayDeque<Pair<CharSequence, Menu>>()

    /**
     * Set in onViewCreated; render quietly does nothing while this is still null.
     */
    private var card: LinearLayout? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        val view = inflater.inflate(R.layout.bottom_sheet_modern_add_menu, container, false)
        // With liquid glass the view is bound as a sheet surface; otherwise it just gets the
        // static sheet background drawable.
        if (Theme.usesLiquidGlass()) LiquidGlass.bind(view, LiquidGlass.Kind.SHEET) else view.setBackgroundResource(LiquidGlass.sheetRes())
        LiquidGlass.applySurfaces(view)
        LiquidGlass.applySheetStroke(view)
        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Apply the selected font to the dialog's own context.
        Theme.applyFontOverlay(dialog.context)
        // Runs when the dialog appears, because the design_bottom_sheet container can be looked up
        // from that point; if the fragment view is null, the stroke step is skipped.
        dialog.setOnShowListener {
            LiquidGlass.applyToBottomSheet(dialog)
            dialog.findViewById<View>(R.id.design_bottom_sheet)?.let(LiquidGlass::applySurfaces)
            view?.let(LiquidGlass::applySheetStroke)
            TvBottomSheet.expandFully(dialog)
        }
        return dialog
    }

    /** Shows or hides the menu entries depending on TV mode, subscriptions and the current tab. */
    private fun applyVisibility(m: Menu, hasSubscriptions: Boolean) {
        val isTv = SagerNet.isTv
        m.findItem(R.id.action_scan_qr_code)?.isVisible = !isTv
        m.findItem(R.id.action_show_qr_code_tv)?.isVisible = hasSubscriptions
        m.findItem(R.id.action_import_clipboard)?.isVisible = !isTv
        m.findItem(R.id.action_paste_from_clipboard_tv)?.isVisible = isTv
        m.findItem(R.id.action_show_qr_receive_tv)?.isVisible = isTv
        m.findItem(R.id.action_add)?.isVisible = !isTv
        m.findItem(R.id.action_misc)?.isVisible = !isTv

        // If the host is not a MainActivity this is null, so showSearch is false and the search
        // item is hidden.
        val currentTab = (activity as? MainActivity)?.supportFragmentManager
            ?.findFragmentById(R.id.fragment_holder)
        val showSearch = currentTab is ConfigurationFragment
        val searchItem = m.findItem(R.id.action_search)
        if (!isTv && showSearch) {
            // Search moves into the Misc submenu.
            val miscMenu = m.findItem(R.id.action_misc)?.subMenu
            if (miscMenu != null && searchItem != null) {
                // The copy has order 0, so when the Misc level is sorted it comes before any item
                // with a higher order.
                miscMenu.add(0, R.id.action_search, 0, getString(android.R.string.search_go))
                // The root entry is removed so that search appears only once, inside Misc.
                m.removeItem(R.id.action_search)
            }
        } else {
            // This covers TV mode and every tab other than ConfigurationFragment.
            searchItem?.isVisible = false
        }
    }

    private fun render() {
        val root = view ?: return
        // last() throws on an empty deque, so render must only be called after the root level has
        // been pushed.
        val (title, menu) = stack.last()

        root.findViewById<TextView>(R.id.sheet_title).text = title
        root.findViewById<TextView>(R.id.sheet_subtitle).text =
            if (stack.size == 1) getString(R.string.modern_add_menu_subtitle) else ""
        root.findViewById<ImageView>(R.id.sheet_icon).setImageResource(R.drawable.ic_action_note_add)

        val card = card ?: return
        card.removeAllViews()
        var firstFocusable: View? = null

        if (stack.size > 1) {
            // The back row has no chevron but is followed by a divider, and it takes first focus
            // on TV.
            val back = addRow(card, getString(R.string.modern_menu_back), false, true) {
                stack.removeLast()
                render()
            }
            firstFocusable = back
        }

        // hasSubMenu() drives the chevron, but drilling in needs a non-empty submenu. An item
        // whose submenu is empty shows a chevron yet behaves as a leaf. A drilled level uses the
        // item title, or add_profile if the title is null.
        fun addRow(title: CharSequence, item: MenuItem, withDivider: Boolean): View {
            return addRow(card, title.toString(), item.hasSubMenu(), withDivider) {
                val sub = item.subMenu
                if (sub != null && sub.size() > 0) {
                    stack.addLast((item.title ?: getString(R.string.add_profile)) to sub)
                    render()
                } else {
                    (activity as? MainActivity)?.handleAddProfileMenuItem(item)
                    dismiss()
                }
            }
        }

        // Visible items, ordered by their menu order.
        val items = (0 until menu.size()).map { menu.getItem(it) }
            .filter { it.isVisible }
            .sortedBy { it.order }
        items.forEachIndexed { index, item ->
            val view = addRow(item.title?.toString() ?: "", item, index < items.lastIndex)
            if (firstFocusable == null) firstFocusable = view
        }
        LiquidGlass.applySurfaces(card)
        // Posting delays the focus request until after the rows just added have been laid out.
        if (SagerNet.isTv) firstFocusable?.post { firstFocusable?.requestFocus() }
    }

    private fun addRow(
        card: LinearLayout, title: String, hasChevron: Boolean, withDivider: Boolean, onClick: () -> Unit,
    ): View {
        val row = LayoutSettingsNavRowBinding.inflate(layoutInflater, card, false)
        row.navRowIconWrap.isGone = true
        row.navRowTitle.text = title
        row.navRowSubtitle.isGone = true
        row.navRowValue.isGone = true
        // The row's last child is the chevron.
        (row.root.getChildAt(row.root.childCount - 1) as? TextView)?.isVisible = hasChevron
        row.root.apply {
            isFocusable = true
            isClickable = true
            setOnClickListener { onClick() }
            if (SagerNet.isTv) {
                // Keep D-pad focus on the row itself, not its children.
                descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                // Converts 64dp to pixels; at a density of 2.0 that is 128px.
                minimumHeight = (64 * resources.displayMetrics.density).toInt()
                foreground = ContextCompat.getDrawable(requireContext(), R.drawable.bg_tv_focusable)
            }
        }
        card.addView(row.root)
        if (withDivider) {
            val d = LayoutSettingsDividerInsetBinding.inflate(layoutInflater, card, false)
            card.addView(d.root)
        }
        return row.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ViewPressAnimation.setOnClick(view.findViewById(R.id.sheet_close)) { dismiss() }
        card = view.findViewById(R.id.add_menu_card)

        val ctx = requireContext()
        // The popup menu is only used as a holder for the inflated menu.
        menuHost = PopupMenu(ctx, view)
        // The support inflater fills the PopupMenu's menu, which serves as the root of the stack.
        SupportMenuInflater(ctx).inflate(R.menu.add_profile_menu, menuHost!!.menu)
        viewLifecycleOwner.lifecycleScope.launch {
            val hasSubscriptions = withContext(Dispatchers.Default) {
                // Any grouped group of subscription type (1).
                runCatching { SagerDatabase.groupDao.allGroups().any { !it.ungrouped && it.type == 1 } }
                    .getOrDefault(false)
            }
            // Skips the UI work if the fragment was detached while the query was running.
            if (!isAdded) return@launch
            applyVisibility(menuHost!!.menu, hasSubscriptions)
            // Clearing first makes sure a recreated view starts over from the root level instead
            // of stacking onto old levels.
            stack.clear()
            stack.addLast(getString(R.string.add_profile) to menuHost!!.menu)
            render()
        }
    }
}
