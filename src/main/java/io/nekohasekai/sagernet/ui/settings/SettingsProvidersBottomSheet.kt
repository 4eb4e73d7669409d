/*
 * Shows a bottom sheet of subscription settings: a column of toggles plus a row for the
 * auto-update interval in hours. onViewCreated binds the header, finds the card and builds it. The
 * card is rebuilt from scratch whenever the legacy auto-balancer toggle is persisted, since that
 * toggle decides whether the unified auto-select row exists. Changes to the update-related toggles
 * or to the interval reconfigure the updater on the IO dispatcher. intervalValueView links the row
 * builder, the label refresher and the picker dialog.
 */
package io.nekohasekai.sagernet.ui.settings

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.SubscriptionUpdater
import io.nekohasekai.sagernet.database.DataStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Настройки подписок и их автообновления. */
class SettingsProvidersBottomSheet : BaseIncSettingsBottomSheet(R.layout.bottom_sheet_settings_providers) {

    /**
     * Assigned in onViewCreated before the first render; any earlier use throws.
     */
    private lateinit var providersCard: LinearLayout
    /**
     * Points at the value text of the current interval row, or is null while no row exists.
     */
    private var intervalValueView: TextView? = null

    private fun addIntervalRow(card: LinearLayout) {
        // The divider goes straight into the card, so it sits above the row added at the end.
        layoutInflater.inflate(R.layout.layout_settings_divider_inset, card)
        val row = layoutInflater.inflate(R.layout.layout_settings_nav_row, card, false)
        row.findViewById<TextView>(R.id.nav_row_title).setText(R.string.subscription_auto_update_interval)
        val subtitle = row.findViewById<TextView>(R.id.nav_row_subtitle)
        subtitle.visibility = View.VISIBLE
        subtitle.setText(R.string.settings_providers_interval_summary)
        row.findViewById<ImageView>(R.id.nav_row_icon).setImageResource(R.drawable.ic_baseline_timelapse_24)
        // Stored before refreshIntervalLabel so the label is written into this new row.
        intervalValueView = row.findViewById(R.id.nav_row_value)
        refreshIntervalLabel()
        row.setOnClickListener { showIntervalPicker() }
        // Same view as intervalValueView, looked up again to make it visible and give it the
        // accent colour.
        val value = row.findViewById<TextView>(R.id.nav_row_value)
        value.visibility = View.VISIBLE
        value.setTextColor(ContextCompat.getColor(value.context, R.color.incy_accent))
        card.addView(row)
    }

    private fun refreshIntervalLabel() {
        // Clamping keeps the index within 0..23: a stored 0 reads entry 0, and a stored 30 reads
        // entry 23.
        val hours = DataStore.subscriptionAutoUpdateIntervalHours.coerceIn(1, 24)
        val entries = resources.getStringArray(R.array.subscription_interval_hours_entries)
        // If the entries array has fewer items than the hour count, the number itself with a
        // suffix is shown instead.
        intervalValueView?.text = entries.getOrNull(hours - 1) ?: "$hours ч"
    }

    private fun renderProvidersCard() {
        val card = providersCard
        // Rebuilding from empty avoids duplicated rows when this runs again after the legacy
        // auto-balancer toggle changes.
        card.removeAllViews()
        // Cleared so that nothing writes to a detached row until addIntervalRow assigns the new
        // one.
        intervalValueView = null

        bindToggle(
            card,
            BoolToggle("subscriptionAutoUpdateEnabled", R.string.subscription_auto_update_enabled, R.string.subscription_auto_update_enabled_summary, true),
            true,
            ::rule,
        )
        bindToggle(
            card,
            BoolToggle("subscriptionBackgroundAutoUpdateEnabled", R.string.subscription_background_auto_update_enabled, R.string.subscription_background_auto_update_enabled_summary, true),
            true,
            ::rule,
        )
        bindToggle(
            card,
            BoolToggle("subscriptionTimeoutBypass", R.string.subscription_timeout_bypass, R.string.subscription_timeout_bypass_summary, true),
            true,
            ::rule,
        )
        // The interval row sits between the timeout bypass toggle and the change dialog toggle.
        addIntervalRow(card)
        bindToggle(
            card,
            BoolToggle("showSubscriptionChangeDialog", R.string.show_subscription_change_dialog, R.string.show_subscription_change_dialog_summary),
            true,
            ::rule,
        )
        bindToggle(
            card,
            BoolToggle("showPingDialog", R.string.show_ping_dialog, R.string.show_ping_dialog_summary),
            true,
            ::rule,
        )
        bindToggle(
            card,
            BoolToggle("showLegacyAutoBalancer", R.string.show_legacy_auto_balancer, R.string.show_legacy_auto_balancer_summary, false),
            true,
            ::rule,
        )
        // Единый автовыбор доступен только при включённом старом автобалансировщике
        if (DataStore.showLegacyAutoBalancer) {
            bindToggle(
                card,
                BoolToggle("subscriptionUnifiedAutoSelect", R.string.subscription_unified_auto_select, R.string.subscription_unified_auto_select_summary),
                true,
                ::rule,
            )
        }
        bindToggle(
            card,
            BoolToggle("useServerDescription", R.string.use_server_description, R.string.use_server_description_summary, true),
            true,
            ::rule,
        )
        // The only toggle passed false as the third argument; every other one passes true.
        bindToggle(
            card,
            BoolToggle("disableUpdates", R.string.disable_updates, R.string.disable_updates_summary, false),
            false,
            ::rule,
        )
    }

    /**
     * All toggles share this callback, which hands the key and state to SettingsToggleRules with
     * an empty trailing block.
     */
    private fun rule(key: String, enabled: Boolean): Boolean = SettingsToggleRules.apply(this, key, enabled) { }

    private fun scheduleSubscriptionUpdater() {
        // Tied to the view lifecycle so the coroutine is cancelled with the view;
        // reconfigureUpdater runs off the main thread.
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                SubscriptionUpdater.reconfigureUpdater()
            }
        }
    }

    override fun onTogglePersisted(key: String, value: Boolean) {
        super.onTogglePersisted(key, value)
        // Base handling runs first, then only the listed keys get extra work; other keys stop
        // here.
        when (key) {
            "subscriptionAutoUpdateEnabled",
            "subscriptionBackgroundAutoUpdateEnabled",
            "subscriptionTimeoutBypass",
            -> scheduleSubscriptionUpdater()
            "showLegacyAutoBalancer" -> {
                // Turning the legacy balancer off also clears unified auto-select so it cannot
                // stay on while its row is hidden; the re-render then adds or drops that row.
                if (!value) store.putBoolean("subscriptionUnifiedAutoSelect", false)
                renderProvidersCard()
            }
        }
    }

    private fun showIntervalPicker() {
        val entries = resources.getStringArray(R.array.subscription_interval_hours_entries)
        val values = resources.getStringArray(R.array.subscription_interval_hours_values)
        // The clamped hours are matched as text against the values array; no match gives -1, which
        // becomes 0 so the first item is preselected. For example, a stored 48 clamps to 24 and
        // selects "24" if that string is present.
        val current = values.indexOf(DataStore.subscriptionAutoUpdateIntervalHours.coerceIn(1, 24).toString()).coerceAtLeast(0)
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.subscription_auto_update_interval)
            .setSingleChoiceItems(entries, current) { dialog, which ->
                DataStore.subscriptionAutoUpdateIntervalHours = values[which].toIntOrNull()
                    ?: DataStore.subscriptionAutoUpdateIntervalHours
                // A value that does not parse as an integer keeps the previous hours; the label
                // and updater are refreshed either way, and the dialog closes on the first pick.
                refreshIntervalLabel()
                scheduleSubscriptionUpdater()
                dialog.dismiss()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindHeader(
            view,
            R.string.settings_providers_title,
            R.string.settings_providers_sheet_subtitle,
            R.drawable.ic_baseline_update_24,
        )
        // Must be set before renderProvidersCard, which reads this lateinit field.
        providersCard = view.findViewById(R.id.providers_card)
        renderProvidersCard()
    }

    companion object {
        fun show(host: Fragment) {
            // Shown through the host's parent fragment manager under a fixed tag.
            SettingsProvidersBottomSheet().show(
                host.parentFragmentManager,
                "settings_providers_sheet",
            )
        }
    }
}
