/*
 * Builds a screen of boolean toggles from SettingsExtrasToggleCatalog, each backed by a key in
 * DataStore.configurationStore. onViewCreated styles the root view and, only when hosted by
 * SettingsExtrasActivity, swaps the classic app bar for the header-style one and makes back finish
 * the activity. bindExtrasToggles rebuilds every row from scratch on creation, on each resume and
 * whenever a rule callback asks for it. Each switch change passes through
 * SettingsToggleRules.apply before it is stored, and a rejected change is flipped back on screen.
 */
package io.nekohasekai.sagernet.ui

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout

import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.databinding.LayoutSettingsToggleItemIosBinding
import io.nekohasekai.sagernet.ktx.ViewPressAnimation
import io.nekohasekai.sagernet.ui.settings.SettingsExtrasToggleCatalog
import io.nekohasekai.sagernet.ui.settings.SettingsExtrasToggleSpec
import io.nekohasekai.sagernet.ui.settings.SettingsToggleRules
import io.nekohasekai.sagernet.ui.settings.SettingsUiHelper
import io.nekohasekai.sagernet.utils.Theme
import io.nekohasekai.sagernet.widget.ListListener

class SettingsExtrasTogglesFragment :
    ToolbarFragment(R.layout.layout_settings_extras_toggles) {

    private lateinit var togglesContainer: LinearLayout

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundResource(Theme.currentBackgroundRes())
        ViewCompat.setOnApplyWindowInsetsListener(view, ListListener)
        if (requireActivity() is SettingsExtrasActivity) {
            view.findViewById<View>(R.id.extras_modern_classic_appbar).visibility = View.GONE
            val extrasIosHeader = view.findViewById<View>(R.id.extras_modern_ios_header)
            // Keeps the left, right and bottom padding and replaces only the top, so at density
            // 2.0 a 48 px status bar gives 60 px.
            ViewCompat.setOnApplyWindowInsetsListener(extrasIosHeader) { v, insets ->
                // Push the header below the status bar with a small extra gap
                val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top +
                    (6 * resources.displayMetrics.density).toInt()
                v.setPadding(v.paddingLeft, top, v.paddingRight, v.paddingBottom)
                insets
            }
            // Asks for a fresh inset pass so the padding is applied even if insets were dispatched
            // before this listener was attached.
            ViewCompat.requestApplyInsets(extrasIosHeader)
            ViewPressAnimation.setOnClick(view.findViewById(R.id.extras_modern_ios_back)) {
                requireActivity().finish()
            }
            // Bound to viewLifecycleOwner, so the callback is removed when the view is destroyed.
            requireActivity().onBackPressedDispatcher.addCallback(
                viewLifecycleOwner,
                object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() {
                        requireActivity().finish()
                    }
                }
            )
        }
        togglesContainer = view.findViewById(R.id.extras_toggles_container)
        bindExtrasToggles()
        view.findViewById<View>(R.id.extras_open_legacy_settings).setOnClickListener {
            startActivity(Intent(requireContext(), SettingsLegacyActivity::class.java))
            requireActivity().overridePendingTransition(R.anim.modern_activity_route_enter, 0)
        }
    }

    override fun onResume() {
        super.onResume()
        // The guard skips the rebuild if the view was never set up; otherwise rebinding shows
        // values that changed while this screen was hidden.
        if (::togglesContainer.isInitialized) {
            bindExtrasToggles()
        }
    }

    private fun bindExtrasToggles() {
        val container = togglesContainer
        // Clearing first stops repeated binds from stacking duplicate rows.
        container.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        SettingsExtrasToggleCatalog.extrasToggleSpecs().forEachIndexed { index, spec ->
            if (index > 0) {
                val divider = inflater.inflate(
                    R.layout.layout_settings_divider_inset,
                    container,
                    false,
                )
                container.addView(divider)
            }
            container.addView(createToggleView(spec))
        }
    }

    private fun createToggleView(spec: SettingsExtrasToggleSpec): View {
        val inflater = LayoutInflater.from(requireContext())
        // The container is passed only for layout params; bindExtrasToggles adds the row itself.
        val binding = LayoutSettingsToggleItemIosBinding.inflate(
            inflater,
            togglesContainer,
            false,
        )
        binding.toggleTitle.setText(spec.titleRes)
        spec.summaryRes?.let { summaryRes ->
            binding.toggleSummary.visibility = View.VISIBLE
            binding.toggleSummary.setText(summaryRes)
        } ?: run {
            binding.toggleSummary.visibility = View.GONE
        }

        SettingsUiHelper.styleIosSwitch(binding.toggleSwitch)
        val store = DataStore.configurationStore
        // The switch gets its stored value, or the spec default, before any listener is attached,
        // so this does not run the rules.
        binding.toggleSwitch.isChecked = store.getBoolean(spec.key, spec.defaultValue)

        // A tap anywhere on the row flips the switch, which runs the same listener as tapping the
        // switch.
        binding.root.setOnClickListener {
            binding.toggleSwitch.toggle()
        }
        // Declared before assignment so the lambda can re-attach itself after a revert.
        var listener: CompoundButton.OnCheckedChangeListener? = null
        listener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
            if (!SettingsToggleRules.apply(this, spec.key, isChecked) {
                    togglesContainer.post { bindExtrasToggles() }
                }
            ) {
                // Rejected by the rules: revert the switch without re-triggering this listener
                binding.toggleSwitch.setOnCheckedChangeListener(null)
                binding.toggleSwitch.isChecked = !isChecked
                binding.toggleSwitch.setOnCheckedChangeListener(listener)
                return@OnCheckedChangeListener
            }
            // Only accepted changes reach the store.
            store.putBoolean(spec.key, isChecked)
        }
        binding.toggleSwitch.setOnCheckedChangeListener(listener)

        val typedValue = TypedValue()
        requireContext().theme.resolveAttribute(
            android.R.attr.selectableItemBackground,
            typedValue,
            true,
        )
        // Uses the theme's selectable background so the row shows press feedback.
        binding.root.setBackgroundResource(typedValue.resourceId)

        if (SagerNet.isTv()) {
            binding.root.isFocusable = true
            binding.root.isClickable = true
            // On TV the row is focusable for remote navigation, with a minimum height of 64 dp,
            // for example 128 px at density 2.0.
            binding.root.minimumHeight = (64 * resources.displayMetrics.density).toInt()
            binding.root.foreground =
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.bg_tv_focusable,
                )
            binding.toggleSwitch.isFocusable = true
        }
        return binding.root
    }
}
