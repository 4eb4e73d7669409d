/*
 * Bottom sheet that edits auto-balancer settings for one profile group: onCreate reads the group
 * id from the arguments, onViewCreated fills the controls from DataStore and wires them, and Save
 * writes every value back at once. The enabled flag is global while every other value is keyed by
 * group id. Excluded profiles live in a local draft set that the exclusion dialog replaces on OK,
 * so nothing reaches DataStore before Save. After saving, the service may be reloaded, the main
 * activity and a parent server picker are refreshed, and the sheet closes.
 */
package io.nekohasekai.sagernet.ui.settings

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ui.MainActivity
import io.nekohasekai.sagernet.ui.ModernServerPickerBottomSheet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 自动均衡模式：编辑全局开关与分组参数（[io.nekohasekai.sagernet.database.DataStore] 中的 AutoBalancer* 项）。
 */
class AutoBalancerSettingsBottomSheet :
    BaseIncSettingsBottomSheet(R.layout.bottom_sheet_auto_balancer) {

    /**
     * -1 marks a missing id; onViewCreated closes the sheet for any negative value.
     */
    private var groupId: Long = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to -1 both when arguments are null and when the key is absent.
        groupId = arguments?.getLong(ARG_GROUP_ID, -1L) ?: -1L
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (groupId < 0) {
            dismissAllowingStateLoss()
            return
        }
        // A group id with no matching row also closes the sheet before any view is bound.
        val group = SagerDatabase.groupDao.getById(groupId)
        if (group == null) {
            dismissAllowingStateLoss()
            return
        }

        bindHeader(
            view,
            R.string.auto_balancer_sheet_title,
            R.string.profile_auto_balancer_type,
            R.drawable.ic_baseline_speed_24,
        )
        view.findViewById<TextView>(R.id.sheet_subtitle).text =
            getString(R.string.auto_balancer_sheet_subtitle_fmt, group.displayName())

        val enabledSw = view.findViewById<SwitchMaterial>(R.id.auto_balancer_enabled_switch)
        val keepSw = view.findViewById<SwitchMaterial>(R.id.auto_balancer_keep_existing_switch)
        val testUrl = view.findViewById<TextInputEditText>(R.id.auto_balancer_test_url_input)
        val interval = view.findViewById<TextInputEditText>(R.id.auto_balancer_interval_sec_input)
        val fastPoll = view.findViewById<TextInputEditText>(R.id.auto_balancer_fast_poll_ms_input)
        val excludeBtn = view.findViewById<MaterialButton>(R.id.auto_balancer_pick_excluded_btn)
        val saveBtn = view.findViewById<MaterialButton>(R.id.auto_balancer_save_btn)

        SettingsUiHelper.styleIosSwitch(enabledSw)
        SettingsUiHelper.styleIosSwitch(keepSw)

        enabledSw.isChecked = DataStore.autoBalancerEnabled
        // Only the enabled flag is global; this and every value below is read for this group.
        keepSw.isChecked = DataStore.getAutoBalancerKeepExistingConnections(groupId)

        // The main switch stays usable; only the dependent options are greyed out.
        fun applyEnabledUi(on: Boolean) {
            keepSw.isEnabled = on
            testUrl.isEnabled = on
            interval.isEnabled = on
            fastPoll.isEnabled = on
            excludeBtn.isEnabled = on
            // Disabled controls are faded to 55% opacity as well as made non-interactive.
            val a = if (on) 1f else 0.55f
            keepSw.alpha = a
            testUrl.alpha = a
            interval.alpha = a
            fastPoll.alpha = a
            excludeBtn.alpha = a
        }

        // Toggling only changes the UI; the flag itself is written on Save.
        enabledSw.setOnCheckedChangeListener { _, checked ->
            applyEnabledUi(checked)
        }

        val urlStored = DataStore.getAutoBalancerTestUrl(groupId)
        // A blank stored URL shows the general connection test URL instead. Save stores the field
        // text as it stands, so a cleared field saves blank and shows the fallback again next
        // time.
        testUrl.setText(
            urlStored.ifBlank { DataStore.connectionTestURL },
        )
        interval.setText(DataStore.getAutoBalancerUrltestIntervalSec(groupId).toString())
        fastPoll.setText(DataStore.getAutoBalancerFastPollMs(groupId).toString())

        // Needed for the initial state because isChecked was set before the listener was attached,
        // so the listener never fired for it.
        applyEnabledUi(DataStore.autoBalancerEnabled)

        // A var so the dialog's OK callback can swap in a new set, which Save then reads.
        var excludeDraft: MutableSet<Long> =
            DataStore.getAutoBalancerExcludedProfiles(groupId).toMutableSet()

        excludeBtn.setOnClickListener {
            lifecycleScope.launch {
                // Loads the group's profiles off the main thread, leaving out auto-balancer
                // entries and ordering by userOrder so dialog rows follow the list order.
                val profiles = withContext(Dispatchers.Default) {
                    SagerDatabase.proxyDao.getByGroup(groupId)
                        .filter { !it.isAutoBalancer }
                        .sortedBy { it.userOrder }
                }
                // With no selectable profiles the button does nothing.
                if (profiles.isEmpty()) return@launch
                onMainDispatcher {
                    // The dialog toggles a copy of excludeDraft, and OK replaces it with a fresh
                    // copy; nothing is persisted until Save.
                    showExcludeDialog(profiles, excludeDraft.toMutableSet()) { excludeDraft = it.toMutableSet() }
                }
            }
        }

        saveBtn.setOnClickListener {
            val on = enabledSw.isChecked
            val keepExisting = keepSw.isChecked
            val urlRaw = testUrl.text?.toString().orEmpty()
            // Out-of-range input is clamped, e.g. 5 becomes 10 and 100000 becomes 86400; empty or
            // non-numeric text keeps the stored value.
            val intervalSec = interval.text?.toString()?.toIntOrNull()?.coerceIn(10, 86400)
                ?: DataStore.getAutoBalancerUrltestIntervalSec(groupId)
            // Same rule with a 100 to 3000 ms range, e.g. 50 becomes 100.
            val fastMs = fastPoll.text?.toString()?.toIntOrNull()?.coerceIn(100, 3000)
                ?: DataStore.getAutoBalancerFastPollMs(groupId)

            DataStore.autoBalancerEnabled = on
            DataStore.setAutoBalancerKeepExistingConnections(groupId, keepExisting)
            DataStore.setAutoBalancerTestUrl(groupId, urlRaw)
            DataStore.setAutoBalancerUrltestIntervalSec(groupId, intervalSec)
            DataStore.setAutoBalancerFastPollMs(groupId, fastMs)
            DataStore.setAutoBalancerExcludedProfiles(groupId, excludeDraft)

            // The reload runs on a background dispatcher and only when serviceState.canStop holds;
            // the snackbar, refreshes and dismiss wait until it returns.
            lifecycleScope.launch {
                withContext(Dispatchers.Default) {
                    if (DataStore.serviceState.canStop) {
                        SagerNet.reloadService()
                    }
                }
                onMainDispatcher {
                    (activity as? MainActivity)?.let { main ->
                        main.snackbar(R.string.modern_auto_balancer_saved).show()
                        main.refreshModernServerCard()
                        main.refreshModernHomeSubscriptionUi()
                    }
                    (parentFragment as? ModernServerPickerBottomSheet)?.notifyPickerDataChanged()
                    dismiss()
                }
            }
        }
    }

    /**
     * labels and checks are built index-aligned with available, so which in the click callback
     * maps straight back to a profile id.
     */
    private fun showExcludeDialog(
        available: List<ProxyEntity>,
        current: MutableSet<Long>,
        onConfirm: (Set<Long>) -> Unit,
    ) {
        val labels = available.map { it.displayName() }.toTypedArray()
        val checks = available.map { current.contains(it.id) }.toBooleanArray()
        MaterialAlertDialogBuilder(requireContext()).apply {
            setTitle(R.string.modern_auto_balancer_exclude_servers)
            setMultiChoiceItems(labels, checks) { _, which, isChecked ->
                val id = available[which].id
                // `current` is the caller's copy, so a tap changes nothing until OK passes it on.
                if (isChecked) current.add(id) else current.remove(id)
            }
            // Hands over an immutable snapshot; Cancel discards every tap because current is a
            // throwaway copy.
            setPositiveButton(android.R.string.ok) { _, _ -> onConfirm(current.toSet()) }
            setNegativeButton(android.R.string.cancel, null)
        }.show()
    }

    companion object {
        private const val ARG_GROUP_ID = "groupId"

        /**
         * Shows the sheet in the manager that holds fragment, not in fragment's own child manager.
         */
        fun show(fragment: Fragment, groupId: Long) {
            AutoBalancerSettingsBottomSheet().apply {
                arguments = bundleOf(ARG_GROUP_ID to groupId)
            }.show(fragment.parentFragmentManager, "auto_balancer_settings")
        }

        /**
         * Uses the same argument bundle and tag as the other overload, but with a caller-chosen
         * manager.
         */
        fun show(fragmentManager: FragmentManager, groupId: Long) {
            AutoBalancerSettingsBottomSheet().apply {
                arguments = bundleOf(ARG_GROUP_ID to groupId)
            }.show(fragmentManager, "auto_balancer_settings")
        }
    }
}
