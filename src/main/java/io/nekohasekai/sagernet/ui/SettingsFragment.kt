/*
 * Builds the settings overview screen. It first chooses between a classic toolbar layout and a
 * transparent header, which is used when the screen sits inside the main activity's visible modern
 * settings overlay. It then wires each row to open an activity, a bottom sheet or a dialog. The
 * overlay check runs before the superclass view setup. The view binding created afterwards is
 * shared by the click handlers, onResume and the info refresher. The theme label and the version
 * info are filled on creation and again on every resume, so changes made on screens opened from
 * here show up on return.
 */
package io.nekohasekai.sagernet.ui

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.databinding.LayoutSettingsOverviewBinding
import io.nekohasekai.sagernet.ktx.ViewPressAnimation
import io.nekohasekai.sagernet.ui.settings.SettingsConnectionBottomSheet
import io.nekohasekai.sagernet.ui.settings.SettingsProvidersBottomSheet
import io.nekohasekai.sagernet.ui.settings.SettingsTunnelBottomSheet
import io.nekohasekai.sagernet.ui.settings.SettingsUiHelper
import io.nekohasekai.sagernet.utils.Theme
import io.nekohasekai.sagernet.widget.GlassBlurEngine
import io.nekohasekai.sagernet.widget.LiquidGlass
import io.nekohasekai.sagernet.widget.ListListener

class SettingsFragment : ToolbarFragment(R.layout.layout_settings_overview) {

    private var binding: LayoutSettingsOverviewBinding? = null

    /**
     * True only when the modern home style is active and the host activity has a visible view with
     * the overlay id. A missing activity or view gives false, which selects the classic layout.
     */
    private fun isSettingsInModernOverlay(): Boolean =
        Theme.isModernHomeStyle() &&
            activity?.findViewById<View>(R.id.modern_settings_overlay)?.visibility == View.VISIBLE

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val modernOverlay = isSettingsInModernOverlay()
        // Both headers are toggled before super.onViewCreated so the header choice is already in
        // place when the superclass setup runs.
        view.findViewById<View>(R.id.settings_classic_appbar).isVisible = !modernOverlay
        view.findViewById<View>(R.id.modern_settings_ios_header).isVisible = modernOverlay
        super.onViewCreated(view, savedInstanceState)
        ViewCompat.setOnApplyWindowInsetsListener(view, ListListener)
        binding = LayoutSettingsOverviewBinding.bind(view)

        if (modernOverlay) {
            view.setBackgroundColor(Color.TRANSPARENT)
            binding?.modernSettingsIosHeader?.let { header ->
                // Push the header below the status bar with a small extra gap
                ViewCompat.setOnApplyWindowInsetsListener(header) { v, insets ->
                    val statusTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
                    // Converts 6 dp to whole pixels. For example, at density 2.75 this gives 16.5,
                    // truncated to 16, which is added to the status bar height.
                    val extra = (6 * resources.displayMetrics.density).toInt()
                    v.setPadding(
                        v.paddingLeft,
                        statusTop + extra,
                        v.paddingRight,
                        v.paddingBottom,
                    )
                    insets
                }
                // Asks for a new insets pass so the padding is applied even if insets were
                // dispatched before this listener was set.
                ViewCompat.requestApplyInsets(header)
            }
            // If popModernSettingsOverlayStep returns false, the back press falls through to
            // opening the main menu instead.
            ViewPressAnimation.setOnClick(binding?.modernSettingsIosBack) {
                (activity as? MainActivity)?.let { main ->
                    if (!main.popModernSettingsOverlayStep()) {
                        main.openMenu()
                    }
                }
            }
        } else {
            toolbar.setTitle(R.string.settings)
            view.setBackgroundResource(Theme.currentBackgroundRes())
        }

        binding?.settingsThemeValue?.text = SettingsUiHelper.themeDisplayName(requireContext())

        // Every row handler below needs MainActivity. Under any other host the method stops here,
        // so rows stay unwired and the glass and TV setup are skipped. onResume still fills the
        // info text.
        val main = activity as? MainActivity ?: return

        binding?.settingsRowMiscToggles?.setOnClickListener {
            main.openSettingsExtrasActivity()
        }

        // Opening the theme screen is posted to the row's queue, so it runs after the current
        // click dispatch finishes.
        binding?.settingsThemeRow?.setOnClickListener { row ->
            row.post { main.openThemeAppearanceActivity() }
        }
        binding?.settingsAppIconRow?.setOnClickListener { main.openAppIconActivity() }

        binding?.settingsRowConnectionSheet?.setOnClickListener {
            // Each bottom sheet receives this fragment as its host.
            SettingsConnectionBottomSheet.show(this)
        }
        binding?.settingsRowAutoBalancerSheet?.isGone = true
        binding?.settingsRowTunnelSheet?.setOnClickListener {
            SettingsTunnelBottomSheet.show(this)
        }
        binding?.settingsRowRoute?.setOnClickListener { main.openRouteScreenAsActivity() }
        binding?.settingsRowUrlCommands?.setOnClickListener {
            startActivity(Intent(requireContext(), UrlCommandsActivity::class.java))
        }
        binding?.settingsRowZapret?.setOnClickListener {
            startActivity(Intent(requireContext(), ZapretManageActivity::class.java))
        }
        binding?.settingsRowProvidersSheet?.setOnClickListener {
            SettingsProvidersBottomSheet.show(this)
        }

        binding?.settingsDisclaimer?.setOnClickListener {
            MaterialAlertDialogBuilder(requireContext()).apply {
                setTitle(R.string.settings_disclaimer_title)
                setMessage(R.string.settings_disclaimer_message)
                setPositiveButton(android.R.string.ok, null)
            }.show()
        }

        binding?.settingsAbout?.setOnClickListener { main.openAboutModernActivity() }

        refreshSettingsOverviewInfo()

        // Glass surfaces are applied only after all content is set. In overlay mode the blur
        // engine is attached to the overlay and forced to refresh, so the blur reflects the now
        // transparent background.
        LiquidGlass.applySurfaces(view)
        if (modernOverlay) {
            activity?.findViewById<View>(R.id.modern_settings_overlay)?.let { overlay ->
                GlassBlurEngine.attach(overlay)
                GlassBlurEngine.forceRefresh()
            }
        }

        if (SagerNet.isTv) {
            // listOfNotNull drops absent views. Each remaining row is made focusable and clickable
            // and gets the TV focus drawable as its foreground.
            listOfNotNull(
                binding?.modernSettingsIosBack,
                binding?.settingsRowMiscToggles,
                binding?.settingsThemeRow,
                binding?.settingsAppIconRow,
                binding?.settingsRowConnectionSheet,
                binding?.settingsRowTunnelSheet,
                binding?.settingsRowRoute,
                binding?.settingsRowUrlCommands,
                binding?.settingsRowProvidersSheet,
                binding?.settingsDisclaimer,
                binding?.settingsAbout,
            ).forEach { it.isFocusable = true; it.isClickable = true; it.foreground = ContextCompat.getDrawable(requireContext(), R.drawable.bg_tv_focusable) }
            // Focus is requested in a posted call so it happens after the view is attached and
            // laid out.
            binding?.modernSettingsIosBack?.post { binding?.modernSettingsIosBack?.requestFocus() }
        }

    }

    override fun onResume() {
        super.onResume()
        // Skipped when no binding exists yet. In that case neither the theme label nor the info
        // text is touched.
        binding?.let {
            it.settingsThemeValue.text = SettingsUiHelper.themeDisplayName(requireContext())
            refreshSettingsOverviewInfo()
        }
    }

    private fun refreshSettingsOverviewInfo() {
        val b = binding ?: return
        // Fills the format with the release string and SDK level, for example "14" and 34.
        b.settingsInfoAndroid.text = getString(
            R.string.settings_info_android_fmt,
            Build.VERSION.RELEASE,
            Build.VERSION.SDK_INT
        )
        b.settingsInfoApp.text = getString(
            R.string.settings_info_app_fmt,
            SagerNet.getAppVersionNameForDisplay(),
            16
        )
    }
}
