/*
 * Builds the tunnel settings bottom sheet: a header and three cards (routing, traffic updates and
 * protocol) that are filled in code with toggle and navigation rows. Each toggle passes its change
 * to SettingsToggleRules.apply, whose key switch lists none of these keys, so every change here is
 * accepted with no side effect. Rows are appended in the order onViewCreated adds them, and that
 * order is the on-screen order. The two navigation rows leave the sheet: one opens AssetsActivity,
 * and the other replaces this sheet with SettingsCoreParamsBottomSheet.
 */
package io.nekohasekai.sagernet.ui.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ui.AssetsActivity

class SettingsTunnelBottomSheet : BaseIncSettingsBottomSheet(R.layout.bottom_sheet_settings_tunnel) {

    companion object {
        fun show(fragment: Fragment) {
            // The sheet is shown on the caller's parent fragment manager under a fixed tag.
            SettingsTunnelBottomSheet().show(
                fragment.parentFragmentManager,
                "settings_tunnel_sheet",
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindHeader(
            view,
            R.string.settings_tunnel_title,
            R.string.settings_tunnel_sheet_subtitle,
            R.drawable.ic_maps_directions_boat,
        )

        // The three cards start as empty containers in the layout, and the rows below are added
        // into them.
        val routing = view.findViewById<LinearLayout>(R.id.tunnel_card_routing)
        val traffic = view.findViewById<LinearLayout>(R.id.tunnel_card_traffic_updates)
        val proto = view.findViewById<LinearLayout>(R.id.tunnel_card_protocol)

        bindToggle(
            routing,
            BoolToggle(
                "enableDnsRouting",
                R.string.enable_dns_routing,
                R.string.dns_routing_message,
                defaultValue = true,
            ),
            divider = true,
        ) { key, value -> SettingsToggleRules.apply(this, key, value) }

        addNavRow(
            routing,
            R.string.route_manage_assets,
            null,
            R.drawable.ic_baseline_rule_folder_24,
            divider = true,
        ) {
            // If the fragment has no activity, the click does nothing. Otherwise the activity
            // starts AssetsActivity, and then the sheet is dismissed.
            activity?.apply {
                startActivity(Intent(this, AssetsActivity::class.java))
                dismiss()
            }
        }

        bindToggle(
            traffic,
            BoolToggle(
                "profileTrafficStatistics",
                R.string.profile_traffic_statistics,
                R.string.profile_traffic_statistics_summary,
                defaultValue = true,
            ),
            divider = true,
        ) { key, value -> SettingsToggleRules.apply(this, key, value) }

        bindToggle(
            traffic,
            BoolToggle(
                "showDirectSpeed",
                R.string.show_direct_speed,
                R.string.show_direct_speed_sum,
                defaultValue = true,
            ),
            divider = false,
        ) { key, value -> SettingsToggleRules.apply(this, key, value) }

        bindToggle(
            proto,
            BoolToggle(
                "resolveDestination",
                R.string.resolve_destination,
                R.string.resolve_destination_summary,
            ),
            divider = true,
        ) { key, value -> SettingsToggleRules.apply(this, key, value) }

        bindToggle(
            proto,
            BoolToggle(
                "enableFakeDns",
                R.string.enable_fakedns,
                R.string.fakedns_message,
                defaultValue = true,
            ),
            divider = true,
        ) { key, value -> SettingsToggleRules.apply(this, key, value) }

        addNavRow(
            proto,
            R.string.settings_tunnel_advanced_core,
            R.string.settings_tunnel_advanced_core_summary,
            R.drawable.ic_device_developer_mode,
            divider = false,
        ) {
            // The activity's fragment manager is fetched before dismiss, so the core params sheet
            // is shown on the activity rather than on this closing sheet.
            activity?.supportFragmentManager?.let { manager ->
                dismiss()
                SettingsCoreParamsBottomSheet().show(manager, "settings_core_params")
            }
        }
    }

    private fun addNavRow(
        parent: LinearLayout,
        titleRes: Int,
        subtitleRes: Int?,
        iconRes: Int,
        divider: Boolean = false,
        onClick: () -> Unit,
    ) {
        // When a divider is requested, it is inflated straight into the card ahead of the row, so
        // it sits above the row.
        if (divider) {
            layoutInflater.inflate(R.layout.layout_settings_divider_inset, parent, true)
        }
        // The row is inflated against the card to get layout params but is not attached yet, so it
        // can be set up before addView at the end.
        val row = layoutInflater.inflate(R.layout.layout_settings_nav_row, parent, false)
        row.findViewById<TextView>(R.id.nav_row_title).setText(titleRes)
        row.findViewById<ImageView>(R.id.nav_row_icon).setImageResource(iconRes)
        val subtitle = row.findViewById<TextView>(R.id.nav_row_subtitle)
        if (subtitleRes != null) {
            subtitle.visibility = View.VISIBLE
            subtitle.setText(subtitleRes)
        } else {
            // GONE is used rather than INVISIBLE, so a row without a subtitle takes no extra
            // height.
            subtitle.visibility = View.GONE
        }
        val value = row.findViewById<TextView>(R.id.nav_row_value)
        // Every navigation row shows the same configure label in the accent colour as its trailing
        // value.
        value.visibility = View.VISIBLE
        value.setText(R.string.settings_configure_action)
        value.setTextColor(ContextCompat.getColor(value.context, R.color.incy_accent))
        row.setOnClickListener { onClick() }
        parent.addView(row)
    }
}
