package io.nekohasekai.sagernet.ui.settings

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.preference.RoomPreferenceDataStore
import io.nekohasekai.sagernet.databinding.LayoutSettingsDividerInsetBinding
import io.nekohasekai.sagernet.databinding.LayoutSettingsToggleItemIosBinding
import io.nekohasekai.sagernet.ktx.ViewPressAnimation
import io.nekohasekai.sagernet.utils.Theme
import io.nekohasekai.sagernet.widget.AccentRecolor
import io.nekohasekai.sagernet.widget.LiquidGlass
import io.nekohasekai.sagernet.widget.TvBottomSheet

/**
 * Shared scaffolding for settings bottom sheets.
 *
 * Provides the shared sheet header (title / subtitle / icon / focusable close), persisting a
 * Boolean preference, and building a switch row out of [LayoutSettingsToggleItemIosBinding] —
 * gated by a confirm-intercept so a risky toggle can warn first and only latch when confirmed.
 */
abstract class BaseIncSettingsBottomSheet(
    @LayoutRes private val sheetLayout: Int,
) : BottomSheetDialogFragment() {

    /** Bind the shared header inside [view]. */
    fun bindHeader(view: View, @StringRes title: Int, @StringRes subtitle: Int, @DrawableRes icon: Int) {
        view.findViewById<TextView>(R.id.sheet_title).setText(title)
        view.findViewById<TextView>(R.id.sheet_subtitle).setText(subtitle)
        view.findViewById<ImageView>(R.id.sheet_icon).setImageResource(icon)
        view.findViewById<View>(R.id.sheet_close).apply {
            ViewPressAnimation.setOnClick(this) { dismiss() }
            if (SagerNet.isTv()) {
                // Make the close button reachable with the D-pad.
                isFocusable = true
                foreground = ContextCompat.getDrawable(requireContext(), R.drawable.bg_tv_focusable)
                // Request focus explicitly so the sheet receives D-pad input.
                post { requestFocus() }
            }
        }
    }

    /**
     * A boolean preference, persisted as it flips. [defaultValue] is the value shown when the key has
     * not been stored yet.
     */
    data class BoolToggle(
        val key: String,
        @StringRes val title: Int,
        @StringRes val summary: Int? = null,
        val defaultValue: Boolean = false,
    )

    /** The preference store backing this sheet: the configuration store. */
    val store: RoomPreferenceDataStore
        get() = DataStore.configurationStore

    /**
     * Build a switch row and append it to [container], followed by an inset divider when
     * [divider] is set. The binding is returned to the caller.
     *
     * [confirm] is called with (key, newValue). Return false to veto — the switch snaps back to
     * its prior checked state and the pref is not written.
     */
    fun bindToggle(
        container: LinearLayout,
        toggle: BoolToggle,
        divider: Boolean,
        confirm: (key: String, newValue: Boolean) -> Boolean,
    ): LayoutSettingsToggleItemIosBinding {
        // Not attached on inflate; added to the container further down, so the divider always
        // follows its row.
        val binding = LayoutSettingsToggleItemIosBinding.inflate(layoutInflater, container, false)
        binding.toggleTitle.setText(toggle.title)
        // Visibility is set both ways, so the row never relies on the layout's default.
        toggle.summary?.let {
            binding.toggleSummary.visibility = View.VISIBLE
            binding.toggleSummary.setText(it)
        } ?: run { binding.toggleSummary.visibility = View.GONE }

        // Style the switch; its checked state is set right after.
        SettingsUiHelper.styleIosSwitch(binding.toggleSwitch)
        // Falls back to toggle.defaultValue when the key has not been stored yet.
        binding.toggleSwitch.isChecked = store.getBoolean(toggle.key, toggle.defaultValue)
        // Tapping the row toggles the switch; the listener below performs persistence + confirm.
        binding.root.setOnClickListener { binding.toggleSwitch.toggle() }
        // Self-reference so the listener can be removed BEFORE reverting isChecked — otherwise the
        // revert would re-fire onCheckedChanged.
        lateinit var listener: CompoundButton.OnCheckedChangeListener
        listener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
            if (confirm(toggle.key, isChecked)) {
                // Written before onTogglePersisted runs, so the hook always sees the new value
                // already in the store.
                store.putBoolean(toggle.key, isChecked)
                onTogglePersisted(toggle.key, isChecked)
            } else {
                binding.toggleSwitch.setOnCheckedChangeListener(null)
                // The listener only fires on an actual change, so !isChecked is the state before
                // this flip; restoring it leaves the store untouched.
                binding.toggleSwitch.isChecked = !isChecked
                binding.toggleSwitch.setOnCheckedChangeListener(listener)
            }
        }
        // Attached only after the stored value is loaded, so setting the initial checked state
        // never calls confirm or writes back to the store.
        binding.toggleSwitch.setOnCheckedChangeListener(listener)
        if (SagerNet.isTv()) {
            binding.root.apply {
                isFocusable = true
                // With focus, D-pad select on the row runs the same click listener that toggles
                // the switch.
                isClickable = true
                // 64 dp in pixels, truncated; at density 2.0 this is 128 px.
                minimumHeight = (64 * resources.displayMetrics.density).toInt()
                foreground = ContextCompat.getDrawable(requireContext(), R.drawable.bg_tv_focusable)
            }
            // The switch takes focus on its own as well, so it can be selected directly.
            binding.toggleSwitch.isFocusable = true
        }
        container.addView(binding.root)
        if (divider) {
            // With divider false, for example on the last row, no divider is added.
            container.addView(LayoutSettingsDividerInsetBinding.inflate(layoutInflater, container, false).root)
        }
        return binding
    }

    /**
     * Fires after a confirmed toggle value lands in the store. Subclasses can do post-persist
     * updates here; the default is a no-op.
     */
    open fun onTogglePersisted(key: String, value: Boolean) = Unit

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast gives access to the BottomSheetDialog used by the show listener below.
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Apply the sheet typeface to the dialog context.
        Theme.applyFontOverlay(dialog.context)
        // Deferred until the dialog is shown, when its view hierarchy, including
        // design_bottom_sheet, is in place.
        dialog.setOnShowListener {
            LiquidGlass.applyToBottomSheet(dialog)
            // The sheet's visible background lives on the design_bottom_sheet container, outside
            // the fragment root — theme it (plus its hairline) too.
            dialog.findViewById<View>(R.id.design_bottom_sheet)?.let { sheet ->
                LiquidGlass.applySurfaces(sheet)
                // The fragment root may be null here; if so, only the container surfaces get
                // themed.
                view?.let { LiquidGlass.applySheetStroke(it) }
            }
            TvBottomSheet.expandFully(dialog)
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(sheetLayout, container, false)
        // Liquid glass themes bind the themed sheet background; others use the plain sheet resource.
        if (Theme.usesLiquidGlass()) {
            LiquidGlass.bind(root, LiquidGlass.Kind.SHEET)
        } else {
            root.setBackgroundResource(LiquidGlass.sheetRes())
        }
        // Runs for every theme, after either background choice.
        LiquidGlass.applySurfaces(root)
        LiquidGlass.applySheetStroke(root)
        return root
    }

    override fun onStart() {
        super.onStart()
        // Recolor with the dynamic accent after every (re)attach.
        AccentRecolor.apply(view)
    }
}
