/*
 * Builds the auto-balancer settings sheet: three switches, two millisecond fields and a row for
 * picking which servers a group may not use, all added in call order to one card. Every change is
 * saved to DataStore first, and then a running service is reloaded so it picks up the new value.
 * The two millisecond dialogs share one input routine that clamps values to a range. Excluding
 * servers is a chain of coroutines: read and filter groups off the main thread, then pick a group
 * if there are several, then edit a copy of that group's excluded ids in a multi-choice dialog.
 */
package io.nekohasekai.sagernet.ui.settings

import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.sortedForConfigurationDisplay
import io.nekohasekai.sagernet.databinding.LayoutSettingsDividerInsetBinding
import io.nekohasekai.sagernet.databinding.LayoutSettingsNavRowBinding
import io.nekohasekai.sagernet.ktx.snackbar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsAutoBalancerBottomSheet :
    BaseIncSettingsBottomSheet(R.layout.bottom_sheet_settings_auto_balancer) {

    /**
     * Holds the value text of the health-check row, so the dialog callback can show a newly saved
     * number without rebuilding the row.
     */
    private var healthCheckValueView: TextView? = null
    private var switchDelayValueView: TextView? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindHeader(
            view,
            R.string.settings_auto_balancer_title,
            R.string.settings_auto_balancer_sheet_subtitle,
            R.drawable.ic_baseline_speed_24,
        )
        // Every row below is appended to this card in order: three switches, health check, a
        // divider, switch delay, a divider, then the exclude row.
        val card = view.findViewById<LinearLayout>(R.id.auto_balancer_card)

        // Shared toggle rule: delegates to the common settings rules with no extra action.
        fun rule(key: String, enabled: Boolean): Boolean =
            SettingsToggleRules.apply(this, key, enabled) {}

        // The default for the smart-switch toggle is true. The other two toggles default to false.
        bindToggle(
            card,
            BoolToggle("autoBalancerSmartSwitch", R.string.auto_balancer_smart_switch_title, R.string.auto_balancer_smart_switch_summary, true),
            true,
            ::rule,
        )
        bindToggle(
            card,
            BoolToggle("autoBalancerFastSwitchMode", R.string.auto_balancer_fast_switch_mode_title, R.string.auto_balancer_fast_switch_mode_summary, false),
            true,
            ::rule,
        )
        bindToggle(
            card,
            BoolToggle("autoBalancerExcludeRuLocations", R.string.auto_balancer_exclude_ru_locations, R.string.auto_balancer_exclude_ru_locations_summary, false),
            true,
            ::rule,
        )
        addMsRows(card)
        addExcludeServersRow(card)
    }

    /**
     * Only the three auto-balancer toggle keys from this sheet trigger a reload. Any other key is
     * left to the base class alone.
     */
    override fun onTogglePersisted(key: String, enabled: Boolean) {
        super.onTogglePersisted(key, enabled)
        when (key) {
            "autoBalancerSmartSwitch", "autoBalancerFastSwitchMode", "autoBalancerExcludeRuLocations" ->
                reloadServiceIfRunning()
        }
    }

    private fun addMsRows(layout: LinearLayout) {
        // Each row shows the current stored value next to it, formatted by the same ms string that
        // the dialog callback uses later.
        val healthCheck = bindNavRow(
            layout,
            R.string.auto_balancer_health_check_ms_title,
            R.string.auto_balancer_health_check_ms_summary,
            R.drawable.ic_baseline_timelapse_24,
            getString(R.string.auto_balancer_value_ms, DataStore.autoBalancerHealthCheckMs),
        )
        healthCheckValueView = healthCheck.navRowValue
        healthCheck.root.setOnClickListener {
            // The current value is passed both as the prefilled text and as the fallback. So a
            // blank or unreadable entry keeps what was stored, and a typed 100 is raised to 500.
            showMsDialog(
                R.string.auto_balancer_health_check_ms_title,
                DataStore.autoBalancerHealthCheckMs.toString(),
                DataStore.autoBalancerHealthCheckMs,
                500,
                60_000,
            ) { result ->
                DataStore.autoBalancerHealthCheckMs = result
                healthCheckValueView?.text = getString(R.string.auto_balancer_value_ms, result)
                reloadServiceIfRunning()
            }
        }

        addDivider(layout)

        val switchDelay = bindNavRow(
            layout,
            R.string.auto_balancer_switch_delay_ms_title,
            R.string.auto_balancer_switch_delay_ms_summary,
            R.drawable.ic_baseline_speed_24,
            getString(R.string.auto_balancer_value_ms, DataStore.autoBalancerSwitchDelayMs),
        )
        switchDelayValueView = switchDelay.navRowValue
        switchDelay.root.setOnClickListener {
            // The switch delay is allowed from 20 to 5000 ms. For example, 8000 is saved as 5000.
            showMsDialog(
                R.string.auto_balancer_switch_delay_ms_title,
                DataStore.autoBalancerSwitchDelayMs.toString(),
                DataStore.autoBalancerSwitchDelayMs,
                20,
                5_000,
            ) { result ->
                DataStore.autoBalancerSwitchDelayMs = result
                switchDelayValueView?.text = getString(R.string.auto_balancer_value_ms, result)
                reloadServiceIfRunning()
            }
        }
    }

    private fun addDivider(layout: LinearLayout) {
        layout.addView(LayoutSettingsDividerInsetBinding.inflate(layoutInflater, layout, false).root)
    }

    private fun addExcludeServersRow(layout: LinearLayout) {
        addDivider(layout)
        // The value slot shows a fixed action label rather than a stored setting.
        bindNavRow(
            layout,
            R.string.auto_balancer_exclude_servers_from_select_title,
            R.string.auto_balancer_exclude_servers_from_select_summary,
            R.drawable.ic_baseline_speed_24,
            getString(R.string.settings_configure_action),
        ).root.setOnClickListener {
            openExcludeServersPicker()
        }
    }

    /**
     * Inflates one navigation row and appends it to the layout. The binding is returned so callers
     * can attach a click handler or keep its value view.
     */
    private fun bindNavRow(
        layout: LinearLayout,
        titleRes: Int,
        summaryRes: Int,
        iconRes: Int,
        value: String,
    ): io.nekohasekai.sagernet.databinding.LayoutSettingsNavRowBinding {
        val row = LayoutSettingsNavRowBinding.inflate(layoutInflater, layout, false)
        row.navRowTitle.setText(titleRes)
        row.navRowSubtitle.visibility = View.VISIBLE
        row.navRowSubtitle.setText(summaryRes)
        row.navRowIcon.setImageResource(iconRes)
        row.navRowValue.visibility = View.VISIBLE
        // The value is capped at a third of the screen width and cut to one line with an ellipsis,
        // so long text cannot push out the title.
        row.navRowValue.maxWidth = resources.displayMetrics.widthPixels / 3
        row.navRowValue.ellipsize = android.text.TextUtils.TruncateAt.END
        row.navRowValue.isSingleLine = true
        row.navRowValue.text = value
        layout.addView(row.root)
        return row
    }

    private fun openExcludeServersPicker() {
        lifecycleScope.launch {
            // The database is read on Dispatchers.Default. Only groups that are type 1 or have a
            // subscription, are not ungrouped, and hold at least one profile that is not an
            // auto-balancer are kept.
            val allGroups = withContext(Dispatchers.Default) {
                sortedForConfigurationDisplay(
                    SagerDatabase.groupDao.allGroups().filter {
                        (it.type == 1 || it.subscription != null) &&
                            !it.ungrouped
                    },
                ).filter { group ->
                    SagerDatabase.proxyDao.getByGroup(group.id)
                        .any { entity -> !entity.isAutoBalancer }
                }
            }
            // With no group left there is nothing to exclude, so only a snackbar is shown.
            if (allGroups.isEmpty()) {
                snackbar(R.string.auto_balancer_exclude_servers_no_subscriptions).show()
                return@launch
            }
            // A single group skips the chooser and opens its server list directly.
            if (allGroups.size == 1) {
                showExcludeServersDialog(allGroups.first())
                return@launch
            }
            val items = allGroups.map { it.displayName() }.toTypedArray()
            MaterialAlertDialogBuilder(requireContext()).apply {
                setTitle(R.string.auto_balancer_pick_subscription_title)
                // The index of the chosen item maps back into allGroups, since items was built
                // from that list in the same order.
                setItems(items) { _, which ->
                    showExcludeServersDialog(allGroups[which])
                }
                setNegativeButton(android.R.string.cancel, null)
            }.show()
        }
    }

    private fun showExcludeServersDialog(group: ProxyGroup) {
        lifecycleScope.launch {
            // Auto-balancer profiles are left out, and the rest are listed in userOrder so the
            // dialog matches the group's own order.
            val profiles = withContext(Dispatchers.Default) {
                SagerDatabase.proxyDao.getByGroup(group.id)
                    .filter { !it.isAutoBalancer }
                    .sortedBy { it.userOrder }
            }
            if (profiles.isEmpty()) {
                snackbar(R.string.auto_balancer_exclude_servers_no_subscriptions).show()
                return@launch
            }
            // This is a mutable copy of the stored set. Toggles change only the copy, and Cancel
            // throws it away. Ids stored for profiles that are no longer in the list stay in the
            // copy, because nothing removes them.
            val excludedIds = DataStore.getAutoBalancerExcludedProfiles(group.id).toMutableSet()
            val profileIds = profiles.map { it.id }
            val labels = profiles.map { it.displayName() }.toTypedArray()
            // Each checkbox starts checked when its profile id is already excluded. For example,
            // with stored ids {7} and profiles [5, 7], the boxes start as [false, true].
            val checked = profileIds.map { id -> excludedIds.contains(id) }.toBooleanArray()
            MaterialAlertDialogBuilder(requireContext()).apply {
                setTitle(getString(R.string.auto_balancer_exclude_servers_group_title, group.displayName()))
                // The index of the tapped box is turned into a profile id through profileIds,
                // which lines up with labels and checked.
                setMultiChoiceItems(labels, checked) { _, which, isChecked ->
                    val profileId = profileIds[which]
                    if (isChecked) {
                        excludedIds += profileId
                    } else {
                        excludedIds -= profileId
                    }
                }
                // The positive button receives the group, the same live excludedIds set that the
                // checkboxes edit, and this sheet.
                setPositiveButton(
                    android.R.string.ok,
                    SettingsDialogClickListener(group, excludedIds, this@SettingsAutoBalancerBottomSheet, 1),
                )
                setNegativeButton(android.R.string.cancel, null)
            }.show()
        }
    }

    /**
     * Shows a numeric text field and passes onResult a value that is always between minValue and
     * maxValue or equal to defaultValue.
     */
    private fun showMsDialog(
        titleRes: Int,
        initialValue: String,
        defaultValue: Int,
        minValue: Int,
        maxValue: Int,
        onResult: (Int) -> Unit,
    ) {
        val context = requireContext()
        val container = FrameLayout(context).apply {
            setPadding(dp(24), dp(8), dp(24), 0)
        }
        val inputLayout = TextInputLayout(context).apply {
            hint = getString(R.string.auto_balancer_value_ms, defaultValue)
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            )
            suffixText = "мс"
        }
        val input = TextInputEditText(inputLayout.context).apply {
            // A plain number input type lets the user type only digits, without a sign.
            inputType = InputType.TYPE_CLASS_NUMBER
            setSingleLine(true)
            maxLines = 1
            setText(initialValue)
            // Puts the cursor after the prefilled text so that typing adds to the end of it.
            setSelection(text?.length ?: 0)
        }
        inputLayout.addView(input)
        container.addView(inputLayout)

        MaterialAlertDialogBuilder(context)
            .setTitle(titleRes)
            .setView(container)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val value = input.text?.toString()
                    ?.trim()
                    ?.toIntOrNull()
                    ?.coerceIn(minValue, maxValue)
                    ?: defaultValue
                onResult(value)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Converts dp to pixels using the screen density, truncating the result. For example, at
     * density 2.75, dp(24) gives 66.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * The service state is checked and the reload is made on Dispatchers.Default. A reload is
     * asked for only when the state reports that the service can be stopped.
     */
    private fun reloadServiceIfRunning() {
        lifecycleScope.launch {
            withContext(Dispatchers.Default) {
                if (DataStore.serviceState.canStop) {
                    SagerNet.reloadService()
                }
            }
        }
    }

    companion object {
        /** OK in the exclude dialog of [group]: [excluded] is the set of profile ids it built. */
        @Suppress("UNCHECKED_CAST")
        fun onGroupSelectionConfirmed(
            group: ProxyGroup,
            excluded: Set<*>,
            sheet: SettingsAutoBalancerBottomSheet,
            dialog: DialogInterface,
            which: Int,
        ) {
            // The set is cast to Set<Long> without a check, on the assumption that it holds
            // profile ids. It is saved first, and then the running service is reloaded.
            DataStore.setAutoBalancerExcludedProfiles(group.id, excluded as Set<Long>)
            sheet.reloadServiceIfRunning()
            sheet.snackbar(R.string.auto_balancer_exclude_servers_saved).show()
        }

        /**
         * Attaches the sheet to the parent fragment manager of the given fragment, under a fixed
         * tag.
         */
        fun show(fragment: androidx.fragment.app.Fragment) {
            SettingsAutoBalancerBottomSheet().show(fragment.parentFragmentManager, "settings_auto_balancer_sheet")
        }
    }
}
