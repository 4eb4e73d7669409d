/*
 * Builds the connection settings bottom sheet in code inside seven card containers taken from its
 * layout: store-backed toggle rows, nav rows that open dialogs or server pickers, and extra
 * modem-mode views. Each toggle goes through SettingsToggleRules, and onTogglePersisted then runs
 * the side effects for its key, such as reloading a running service, rescheduling
 * CabinetNotifyWorker, refreshing NetworkVpnController or enabling dependent rows. Row bindings
 * are kept in nullable fields so later refreshes, and onResume, can re-sync them with DataStore.
 * Companion functions are the targets that the listener and action classes call, with the sheet
 * passed in explicitly. The two hotspot switches keep their own listener in a Ref, so their
 * checked state can be set in code without re-running that listener.
 */
package io.nekohasekai.sagernet.ui.settings

import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.CabinetNotifyWorker
import io.nekohasekai.sagernet.bg.ModemVpnHotspotForwarder
import io.nekohasekai.sagernet.bg.NetworkVpnController
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.databinding.LayoutSettingsDividerInsetBinding
import io.nekohasekai.sagernet.databinding.LayoutSettingsNavRowBinding
import io.nekohasekai.sagernet.databinding.LayoutSettingsToggleItemIosBinding
import io.nekohasekai.sagernet.ktx.bestEffortHostIpv4ForModem
import io.nekohasekai.sagernet.ui.ModernServerPickerBottomSheet
import io.nekohasekai.sagernet.utils.SamsungHotspot5Ghz
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import io.nekohasekai.sagernet.ui.settings.reloadServiceIfRunning as reloadServiceIfRunningSuspend

/**
 * Every row below is created in onViewCreated rather than in XML, so the row fields exist only
 * after that method has run.
 */
class SettingsConnectionBottomSheet : BaseIncSettingsBottomSheet(R.layout.bottom_sheet_settings_connection) {

    /**
     * These functions take the sheet as a parameter, so the listener classes need no reference to
     * the sheet's internals; because they sit in the companion, they can still call the sheet's
     * private members through with(sheet).
     */
    companion object {
        fun show(fragment: Fragment) {
            // The sheet is added to the caller's parentFragmentManager, and onViewCreated
            // registers its fragment-result listeners on that same manager through the sheet's own
            // parentFragmentManager.
            SettingsConnectionBottomSheet().show(fragment.parentFragmentManager, "settings_connection_sheet")
        }

        // The sheet's listeners, dispatched here by the SettingsConnection*Listener/Action classes.

        fun onPrimaryFragmentResult(sheet: SettingsConnectionBottomSheet, requestKey: String, args: Bundle) = with(sheet) {
            // A missing "profile_id" reads as 0, and unlike the home result this value is stored
            // as it is, so a result without an id sets the mobile profile id to 0.
            val id = args.getLong("profile_id", 0L)
            DataStore.networkVpnMobileProfileId = id
            // If the row field is null the label update is skipped, but the store write and the
            // controller refresh still happen.
            networkMobileServerRow?.navRowValue?.text = NetworkVpnController.profileLabel(requireContext(), id)
            NetworkVpnController.refresh(requireContext())
        }

        fun onSecondaryFragmentResult(sheet: SettingsConnectionBottomSheet, requestKey: String, args: Bundle) = with(sheet) {
            val id = args.getLong("profile_id", 0L)
            // Ids of zero or below are ignored, so a result without a usable id leaves the stored
            // home profile and its label unchanged.
            if (id <= 0L) return@with
            DataStore.networkVpnHomeProfileId = id
            networkHomeServerRow?.navRowValue?.text = NetworkVpnController.profileLabel(requireContext(), id)
            NetworkVpnController.refresh(requireContext())
        }

        /**
         * The mobile server row is wired with SettingsConnectionClickListener(this, 0) and the
         * home row with index 1, and these two functions open the matching pickers.
         */
        fun onSheetPrimaryClick(sheet: SettingsConnectionBottomSheet, view: View) = sheet.showMobileServerPicker()

        fun onSheetSecondaryClick(sheet: SettingsConnectionBottomSheet, view: View) = sheet.showHomeServerPicker()

        /**
         * The tertiary click belongs to the apply button created in modemModeSettings, which is
         * wired with index 2.
         */
        fun onSheetTertiaryClick(sheet: SettingsConnectionBottomSheet, view: View) =
            SamsungHotspot5GhzToggleHelper.applyNow(sheet)

        /**
         * After a save, the row needs the value that navRowPrimaryAction produces, which is the
         * stored URL re-read from DataStore.
         */
        fun onNavRowPrimaryClick(sheet: SettingsConnectionBottomSheet, row: LayoutSettingsNavRowBinding, view: View) =
            sheet.showPingAddressDialog(SettingsConnectionNavRowAction(0, row, sheet)::invoke)

        fun onNavRowSecondaryClick(sheet: SettingsConnectionBottomSheet, row: LayoutSettingsNavRowBinding, view: View) =
            sheet.showCabinetNotifyIntervalPicker(row)

        /**
         * updateMuxControls also greys out and disables the row, but this check keeps the dialog
         * closed whenever the store flag is off, whatever the row's state.
         */
        fun onNavRowTertiaryClick(sheet: SettingsConnectionBottomSheet, row: LayoutSettingsNavRowBinding, view: View) {
            if (!DataStore.globalMuxEnabled) return
            sheet.showMuxConcurrencyDialog(SettingsConnectionNavRowAction(1, row, sheet)::invoke)
        }

        /**
         * Same gate as the mux row, keyed on dpiFragmentEnabled; after a pick the label is rebuilt
         * from the stored mode and a running service is reloaded.
         */
        fun onNavRowQuaternaryClick(sheet: SettingsConnectionBottomSheet, row: LayoutSettingsNavRowBinding, view: View) {
            if (!DataStore.dpiFragmentEnabled) return
            sheet.showFragmentPacketsDialog {
                row.navRowValue.text = sheet.displayFragmentPacketMode(DataStore.dpiFragmentPackets)
                sheet.reloadServiceIfRunning()
            }
        }

        /**
         * Returns Unit typed as Any? to fit the action callback shape; a blank or whitespace-only
         * stored URL is shown as the built-in default, the same fallback that the dialog and
         * pingSettings use.
         */
        fun navRowPrimaryAction(row: LayoutSettingsNavRowBinding, sheet: SettingsConnectionBottomSheet): Any? {
            val v = DataStore.connectionTestURL
            row.navRowValue.text = v.ifBlank { "https://www.gstatic.com/generate_204" }
            return Unit
        }

        /**
         * Shows the concurrency value as formatted by the resource string, then reloads a running
         * service so the new value reaches it.
         */
        fun navRowSecondaryAction(row: LayoutSettingsNavRowBinding, sheet: SettingsConnectionBottomSheet): Any? {
            row.navRowValue.text = sheet.getString(
                R.string.mux_concurrency_global_value,
                DataStore.globalMuxConcurrency,
            )
            sheet.reloadServiceIfRunning()
            return Unit
        }

        /** The Samsung 5 GHz switch flipped; [ref] holds this very listener. */
        fun onPrimaryToggleChanged(
            sheet: SettingsConnectionBottomSheet,
            row: LayoutSettingsToggleItemIosBinding,
            ref: Ref.ObjectRef<*>,
            button: CompoundButton,
            enabled: Boolean,
        ) = with(sheet) {
            // The off path takes effect at once: the store is written first, then the helper is
            // disabled. The onTogglePersisted branch for this key calls
            // SamsungHotspot5GhzToggleHelper.disable again, so disable runs twice on this path.
            if (!enabled) {
                store.putBoolean("modemSamsungHotspot5Ghz", false)
                SamsungHotspot5GhzToggleHelper.disable(this)
                onTogglePersisted("modemSamsungHotspot5Ghz", false)
                return@with
            }
            // The switch stays off until the helper confirms the change.
            toggleRowPrimaryAction(row, ref)
            // Both callbacks are bound to the same row and Ref with index 0. applyPrimaryToggleRow
            // is the routine that turns the switch on and runs onTogglePersisted for this key, but
            // it does not write the store itself.
            SamsungHotspot5GhzToggleHelper.tryEnable(
                this,
                SettingsConnectionToggleRowAction(row, ref, 0)::invoke,
                SettingsConnectionToggleRowUpdate(0, row, this, ref)::invoke,
            )
        }

        /** The root hotspot forwarding switch flipped; [ref] holds this very listener. */
        fun onSecondaryToggleChanged(
            sheet: SettingsConnectionBottomSheet,
            row: LayoutSettingsToggleItemIosBinding,
            ref: Ref.ObjectRef<*>,
            button: CompoundButton,
            enabled: Boolean,
        ) = with(sheet) {
            // Mirrors the 5 GHz off path for root forwarding, and also refreshes the bridge
            // interface hint so it hides now that forwarding is off.
            if (!enabled) {
                store.putBoolean("modemRootHotspotForward", false)
                ModemRootHotspotToggleHelper.disable()
                onTogglePersisted("modemRootHotspotForward", false)
                refreshModemBridgeIfaceHint()
                return@with
            }
            // The switch stays off until the helper confirms the change.
            toggleRowSecondaryAction(row, ref)
            ModemRootHotspotToggleHelper.tryEnable(
                this,
                SettingsConnectionToggleRowAction(row, ref, 1)::invoke,
                SettingsConnectionToggleRowUpdate(1, row, this, ref)::invoke,
            )
        }

        /** Sets the switch without running its listener (held in [ref]). */
        private fun setChecked(row: LayoutSettingsToggleItemIosBinding, ref: Ref.ObjectRef<*>, checked: Boolean) {
            // The listener is detached first because setting isChecked would otherwise call it and
            // start the enable or disable logic again. If ref.element is null, the switch is left
            // with no listener.
            row.toggleSwitch.setOnCheckedChangeListener(null)
            row.toggleSwitch.isChecked = checked
            row.toggleSwitch.setOnCheckedChangeListener(ref.element as CompoundButton.OnCheckedChangeListener?)
        }

        /**
         * Both of these helpers always set the switch to false; they differ only in which toggle
         * flow calls them.
         */
        fun toggleRowPrimaryAction(row: LayoutSettingsToggleItemIosBinding, ref: Ref.ObjectRef<*>): Any? =
            setChecked(row, ref, false)

        fun toggleRowSecondaryAction(row: LayoutSettingsToggleItemIosBinding, ref: Ref.ObjectRef<*>): Any? =
            setChecked(row, ref, false)

        /**
         * The success path for the 5 GHz switch. It sets the switch on without firing the
         * listener, then updates the apply button, which shows only if
         * DataStore.modemSamsungHotspot5Ghz already reads true.
         */
        fun applyPrimaryToggleRow(
            row: LayoutSettingsToggleItemIosBinding,
            ref: Ref.ObjectRef<*>,
            sheet: SettingsConnectionBottomSheet,
        ): Any? {
            setChecked(row, ref, true)
            // onTogglePersisted on the next line refreshes the button again and registers the AP
            // state receiver.
            sheet.refreshSamsung5GhzApplyVisibility()
            sheet.onTogglePersisted("modemSamsungHotspot5Ghz", true)
            return Unit
        }

        /**
         * The success path for root forwarding. refreshModemHint reads
         * DataStore.modemRootHotspotForward, so the hint changes to the forward summary only once
         * the store holds true.
         */
        fun applySecondaryToggleRow(
            row: LayoutSettingsToggleItemIosBinding,
            ref: Ref.ObjectRef<*>,
            sheet: SettingsConnectionBottomSheet,
        ): Any? {
            setChecked(row, ref, true)
            // Next, onTogglePersisted for this key calls scheduleBridgeApplyIfVpnRunning.
            sheet.refreshModemHint()
            sheet.refreshModemBridgeIfaceHint()
            sheet.onTogglePersisted("modemRootHotspotForward", true)
            return Unit
        }

        /** A cabinet badge interval chosen: values and labels are the picker's. */
        fun onNavRowOptionChosen(
            values: IntArray,
            row: LayoutSettingsNavRowBinding,
            labels: Array<String>,
            dialog: DialogInterface,
            which: Int,
        ) {
            // which indexes both arrays, and they have the same length because labels are mapped
            // from values. For example, which = 2 stores 15 and shows the 15-minute label.
            DataStore.cabinetNotifyIntervalMinutes = values[which]
            row.navRowValue.text = labels[which]
            CabinetNotifyWorker.reschedule()
            // Dismissing on tap makes the single-choice list act as a one-tap picker; cancel
            // leaves the stored interval as it was.
            dialog.dismiss()
        }
    }

    /**
     * These row and view references are filled while the cards are built in onViewCreated. Every
     * refresh reaches them through ?. or an early return, so calls made before they are built, or
     * for rows never created, do nothing.
     */
    private var muxConcurrencyRow: LayoutSettingsNavRowBinding? = null
    private var fragmentPacketsRow: LayoutSettingsNavRowBinding? = null
    private var fragmentRangeRow: LayoutSettingsNavRowBinding? = null
    private var fragmentNoiseRow: LayoutSettingsToggleItemIosBinding? = null
    private var modemModeToggleRow: LayoutSettingsToggleItemIosBinding? = null
    private var modemRootToggleRow: LayoutSettingsToggleItemIosBinding? = null
    /**
     * This row and modemSamsung5GhzApplyButton are created only when
     * SamsungHotspot5Ghz.isSamsungDevice() is true, so on other devices they stay null.
     */
    private var modemSamsung5GhzToggleRow: LayoutSettingsToggleItemIosBinding? = null
    private var modemBridgeIfaceView: TextView? = null
    private var modemHintView: TextView? = null
    private var modemSamsung5GhzApplyButton: MaterialButton? = null
    private var networkMobileServerRow: LayoutSettingsNavRowBinding? = null
    private var networkHomeServerRow: LayoutSettingsNavRowBinding? = null

    /**
     * The cards are filled in a fixed order, and modemModeSettings relies on its own views being
     * set before the refreshes it calls. Both result listeners are registered after all rows
     * exist, so a delivered result always finds its row field set.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindHeader(
            view,
            R.string.settings_connection_title,
            R.string.settings_connection_sheet_subtitle,
            R.drawable.ic_communication_phonelink_ring
        )
        // If a card id is not found in the inflated layout, findViewById returns null and the
        // builder that is given that card would fail.
        val cardConnection = view.findViewById<LinearLayout>(R.id.connection_card_connection)
        val cardDpiFrag = view.findViewById<LinearLayout>(R.id.connection_card_dpi_fragmentation)
        val cardMux = view.findViewById<LinearLayout>(R.id.connection_card_mux)
        val cardModem = view.findViewById<LinearLayout>(R.id.connection_card_modem)
        val cardLan = view.findViewById<LinearLayout>(R.id.connection_card_lan)
        val cardNetVpn = view.findViewById<LinearLayout>(R.id.connection_card_network_vpn)
        val cardAutomation = view.findViewById<LinearLayout>(R.id.connection_card_automation)
        // Every builder receives the same callback, so each toggle in the sheet passes through
        // SettingsToggleRules.apply before it is bound.
        connectionToggles(cardConnection) { key, checked -> onViewCreatedRule(key, checked) }
        pingSettings(cardConnection)
        dpiFragmentationSettings(cardDpiFrag) { key, checked -> onViewCreatedRule(key, checked) }
        muxSettings(cardMux) { key, checked -> onViewCreatedRule(key, checked) }
        modemModeSettings(cardModem) { key, checked -> onViewCreatedRule(key, checked) }
        lanToggles(cardLan) { key, checked -> onViewCreatedRule(key, checked) }
        networkVpnSettings(cardNetVpn) { key, checked -> onViewCreatedRule(key, checked) }
        automationToggles(cardAutomation) { key, checked -> onViewCreatedRule(key, checked) }
        // The request keys must match the ones passed to ModernServerPickerBottomSheet.showForPick
        // below. Because the listener is tied to viewLifecycleOwner, results are delivered only
        // while the view is at least started, and the listener is removed when the view is
        // destroyed.
        parentFragmentManager.setFragmentResultListener(
            "network_vpn_mobile_server",
            viewLifecycleOwner,
            SettingsConnectionResultListener(this, 0),
        )
        parentFragmentManager.setFragmentResultListener(
            "network_vpn_home_server",
            viewLifecycleOwner,
            SettingsConnectionResultListener(this, 1),
        )
    }

    /**
     * Passes an empty trailing lambda, and the Boolean that the rule returns goes back to the
     * builder.
     */
    private fun onViewCreatedRule(key: String, checked: Boolean): Boolean =
        SettingsToggleRules.apply(this, key, checked) {}

    /**
     * The base class runs first; keys that are not listed here get only the base behaviour.
     */
    override fun onTogglePersisted(key: String, checked: Boolean) {
        // The mux and fragmentation branches first enable or grey out their dependent rows, then
        // reload a running service; dpiFragmentNoise only reloads.
        super.onTogglePersisted(key, checked)
        when (key) {
            "globalMuxEnabled" -> {
                updateMuxControls(checked)
                reloadServiceIfRunning()
            }
            "dpiFragmentEnabled" -> {
                updateFragmentControls(checked)
                reloadServiceIfRunning()
            }
            "dpiFragmentNoise" -> reloadServiceIfRunning()
            "cabinetNotifyBackgroundEnabled" -> CabinetNotifyWorker.reschedule()
            "modemMode" -> {
                refreshModemHint()
                refreshModemRootVisibility()
                // Turning modem mode off also forces root forwarding off: the switch is cleared
                // with its listener detached, a new listener is bound, the store is set to false
                // and the helper is disabled, all without running the forward toggle flow.
                if (!checked) {
                    modemRootToggleRow?.toggleSwitch?.setOnCheckedChangeListener(null)
                    modemRootToggleRow?.toggleSwitch?.isChecked = false
                    // Called with no argument, so it uses the modemRootToggleRow field and does
                    // nothing if that row was never built.
                    bindModemRootToggleListener()
                    store.putBoolean("modemRootHotspotForward", false)
                    ModemRootHotspotToggleHelper.disable()
                }
                reloadServiceIfRunning()
            }
            "modemRootHotspotForward" -> {
                refreshModemHint()
                refreshModemRootVisibility()
                if (!checked) {
                    ModemRootHotspotToggleHelper.disable()
                } else {
                    scheduleBridgeApplyIfVpnRunning()
                }
            }
            "modemSamsungHotspot5Ghz" -> {
                refreshSamsung5GhzApplyVisibility()
                if (!checked) {
                    SamsungHotspot5GhzToggleHelper.disable(this)
                } else {
                    SamsungHotspot5Ghz.registerApStateReceiver(requireContext())
                }
            }
            "networkVpnAutoEnabled" -> NetworkVpnController.refresh(requireContext())
            "networkVpnMobileFallbackAuto" -> NetworkVpnController.refresh(requireContext())
            "networkVpnHomeWifiEnabled" -> NetworkVpnController.refresh(requireContext())
        }
    }

    /**
     * Re-reads the modem state from DataStore each time the sheet resumes, so the views match
     * values that changed while the sheet was not in front.
     */
    override fun onResume() {
        super.onResume()
        refreshModemHint()
        refreshModemRootVisibility()
        // Updates the switch only if it disagrees with the store, so a matching switch keeps its
        // current listener.
        syncModemRootToggleUi()
        refreshModemBridgeIfaceHint()
        refreshSamsung5GhzVisibility()
        // The receiver is registered on every resume while the flag is on.
        if (DataStore.modemSamsungHotspot5Ghz) {
            SamsungHotspot5Ghz.registerApStateReceiver(requireContext())
        }
        // The bridge is applied again only when DataStore reports the bridge active and the
        // service state is connected.
        if (DataStore.modemRootHotspotBridgeActive() && DataStore.serviceState.connected) {
            scheduleBridgeApplyIfVpnRunning()
        }
    }

    /**
     * A non-suspending wrapper, so click handlers and the companion dispatchers can trigger the
     * suspend reload that is imported under an alias.
     */
    private fun reloadServiceIfRunning() {
        // The reload is launched in the view's lifecycle scope, so it does not outlive the sheet's
        // view; a stopped service is left alone.
        viewLifecycleOwner.lifecycleScope.launch {
            reloadServiceIfRunningSuspend()
        }
    }

    /**
     * The root toggle exists only as a sub-option of modem mode. The bridge hint is refreshed too,
     * because its own visibility also depends on modemMode.
     */
    private fun refreshModemRootVisibility() {
        modemRootToggleRow?.root?.visibility =
            if (DataStore.modemMode) View.VISIBLE else View.GONE
        refreshModemBridgeIfaceHint()
    }

    /**
     * When the forwarder should not be active, the helper is disabled and no coroutine starts;
     * otherwise the bridge is synced and the hint refreshed in that order, so the hint reads the
     * state after the sync.
     */
    private fun scheduleBridgeApplyIfVpnRunning() {
        if (!ModemVpnHotspotForwarder.shouldBeActive()) {
            ModemRootHotspotToggleHelper.disable()
            return
        }
        // Runs in the view's lifecycle scope, so the sync is cancelled if the view is destroyed
        // before it finishes.
        viewLifecycleOwner.lifecycleScope.launch {
            val ctx = requireContext()
            ModemRootHotspotToggleHelper.syncBridgeIfNeeded(ctx)
            refreshModemBridgeIfaceHint()
        }
    }

    /**
     * Only the five values listed can be chosen here, although the stored value is clamped to
     * 5..120 for display.
     */
    private fun showCabinetNotifyIntervalPicker(row: LayoutSettingsNavRowBinding) {
        val values = intArrayOf(5, 10, 15, 30, 60)
        val labels = values.map { getString(R.string.cabinet_notify_interval_minutes, it) }.toTypedArray()
        // Worked cases: a stored 3 becomes 5 (index 0); a stored 45 stays 45, which is not in the
        // list, so index 1 (10 minutes) is preselected; a stored 200 becomes 120, which is also
        // not listed, so index 1 again.
        val current = DataStore.cabinetNotifyIntervalMinutes.coerceIn(5, 120)
        // The row label, built in connectionToggles, uses the same clamp, so a stored 45 shows as
        // 45 on the row while the picker preselects 10.
        val selectedIndex = values.indexOfFirst { it == current }.let { if (it < 0) 1 else it }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.cabinet_notify_interval)
            .setSingleChoiceItems(labels, selectedIndex, SettingsDialogClickListener(values, row, labels, 0))
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * The request key passed here has to match the one registered in onViewCreated, or the pick
     * never reaches onSecondaryFragmentResult; the mobile picker below follows the same rule.
     */
    private fun showHomeServerPicker() {
        ModernServerPickerBottomSheet.showForPick(
            this,
            "network_vpn_home_server",
            DataStore.networkVpnHomeProfileId,
            false,
            R.string.network_vpn_home_server,
        )
    }

    private fun showMobileServerPicker() {
        ModernServerPickerBottomSheet.showForPick(
            this,
            "network_vpn_mobile_server",
            DataStore.networkVpnMobileProfileId,
            true,
            R.string.network_vpn_mobile_server,
        )
    }

    /**
     * The row shows the default test URL whenever the stored URL is blank, matching
     * navRowPrimaryAction.
     */
    private fun pingSettings(container: LinearLayout) {
        addDivider(container)
        val url = DataStore.connectionTestURL
        val row = bindNavRow(
            container,
            R.string.connection_ping_address_title,
            R.string.connection_ping_address_summary,
            android.R.drawable.ic_menu_edit,
            url.ifBlank { "https://www.gstatic.com/generate_204" }
        )
        row.root.setOnClickListener(SettingsConnectionNavRowClickListener(0, row, this))
    }

    /**
     * Builds the dialog view in code, converting dp to pixels by density: with density 2.0 the
     * side padding is 48 px and the top padding 16 px.
     */
    private fun showPingAddressDialog(onSaved: () -> Unit) {
        val ctx = requireContext()
        val pad = (24 * ctx.resources.displayMetrics.density).toInt()
        val container = android.widget.FrameLayout(ctx).apply { setPadding(pad, (8 * resources.displayMetrics.density).toInt(), pad, 0) }
        val til = com.google.android.material.textfield.TextInputLayout(ctx).apply {
            hint = getString(R.string.connection_ping_address_hint)
            layoutParams = android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
            )
        }
        val edit = com.google.android.material.textfield.TextInputEditText(til.context).apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI
            setSingleLine(true)
            maxLines = 2
            setText(DataStore.connectionTestURL.ifBlank { "https://www.gstatic.com/generate_204" })
        }
        til.addView(edit)
        container.addView(til)
        MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.connection_ping_address_title)
            .setView(container)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val text = edit.text?.toString()?.trim().orEmpty()
                // The input is trimmed, and empty or blank input saves the default URL, so a blank
                // value is never stored from here; cancel neither saves nor calls onSaved.
                DataStore.connectionTestURL = text.ifBlank { "https://www.gstatic.com/generate_204" }
                onSaved()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Ids of zero or below show the "not set" string; the mobile row, by contrast, passes its id
     * to profileLabel even when it is 0.
     */
    private fun homeServerLabel(): String {
        val id = DataStore.networkVpnHomeProfileId
        if (id <= 0L) return getString(R.string.network_vpn_home_not_set)
        return NetworkVpnController.profileLabel(requireContext(), id)
    }

    /**
     * Three states: hidden when modem mode is off, the forward summary when root forwarding is on,
     * and otherwise the mixed proxy endpoint built from the host address and mixedPort.
     */
    private fun refreshModemHint() {
        val hint = modemHintView ?: return
        if (!DataStore.modemMode) {
            hint.visibility = View.GONE
            return
        }
        hint.visibility = View.VISIBLE
        if (DataStore.modemRootHotspotForward) {
            hint.text = getString(R.string.modem_root_hotspot_forward_summary)
            return
        }
        // If no host IPv4 is detected, a fixed fallback address is shown instead.
        val ip = bestEffortHostIpv4ForModem() ?: "192.168.43.1"
        val port = DataStore.mixedPort
        val mixed = getString(R.string.modem_mixed_endpoint_hint, ip, port)
        hint.text = mixed
    }

    /**
     * Visible only when both modem mode and root forwarding are on. The text is filled in
     * asynchronously, so until the coroutine finishes the view keeps whatever text it had before.
     */
    private fun refreshModemBridgeIfaceHint() {
        val text = modemBridgeIfaceView ?: return
        if (!DataStore.modemMode || !DataStore.modemRootHotspotForward) {
            text.visibility = View.GONE
            return
        }
        text.visibility = View.VISIBLE
        // Bridge detection runs in the view's lifecycle scope and is cancelled with the view.
        viewLifecycleOwner.lifecycleScope.launch {
            val ctx = requireContext()
            val bridge = ModemRootHotspot.detectBridgeInterface(ctx)
            val subnet = ModemRootHotspot.bridgeSubnetPrefix(ctx)
            // A detected bridge interface is shown together with the subnet; without one, the hint
            // shows only the subnet prefix.
            text.text = when {
                bridge != null -> getString(R.string.modem_root_bridge_active_hint, bridge, subnet)
                else -> getString(R.string.modem_root_bridge_iface_hint, subnet)
            }
        }
    }

    /**
     * Hides the whole 5 GHz row on devices where the check is false; on those devices the row
     * field is already null.
     */
    private fun refreshSamsung5GhzVisibility() {
        val isSamsung = SamsungHotspot5Ghz.isSamsungDevice()
        modemSamsung5GhzToggleRow?.root?.visibility = if (isSamsung) View.VISIBLE else View.GONE
        refreshSamsung5GhzApplyVisibility()
    }

    /**
     * The apply button needs both the device check and the stored flag, so turning the 5 GHz
     * switch off hides it.
     */
    private fun refreshSamsung5GhzApplyVisibility() {
        modemSamsung5GhzApplyButton?.visibility =
            if (SamsungHotspot5Ghz.isSamsungDevice() && DataStore.modemSamsungHotspot5Ghz) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    /**
     * Keeps the root switch in line with DataStore after changes that did not go through its
     * listener.
     */
    private fun syncModemRootToggleUi() {
        val row = modemRootToggleRow ?: return
        val forwardOn = DataStore.modemRootHotspotForward
        // Rebinding creates a new Ref and listener, and it happens only when the two disagree.
        if (row.toggleSwitch.isChecked != forwardOn) {
            row.toggleSwitch.setOnCheckedChangeListener(null)
            row.toggleSwitch.isChecked = forwardOn
            bindModemRootToggleListener(row)
        }
    }

    /**
     * When mux is off the concurrency row is dimmed to half opacity and made non-clickable;
     * onNavRowTertiaryClick also checks the store flag itself.
     */
    private fun updateMuxControls(enabled: Boolean) {
        val alpha = if (enabled) 1f else 0.5f
        muxConcurrencyRow?.let { row ->
            row.root.alpha = alpha
            row.root.isEnabled = enabled
        }
    }

    /**
     * The list order sets both the dialog order and the index-to-mode mapping in
     * showFragmentPacketsDialog, and its four keys are the only modes normalizeFragmentPacketMode
     * returns.
     */
    private fun fragmentPacketOptions(): List<Pair<String, Int>> = listOf(
        "tlshello" to R.string.dpi_fragment_packets_option_tlshello,
        "1-1" to R.string.dpi_fragment_packets_option_1_1,
        "1-2" to R.string.dpi_fragment_packets_option_1_2,
        "1-3" to R.string.dpi_fragment_packets_option_1_3,
    )

    /**
     * Trims and lowercases, and maps anything else to "tlshello": " 1-2 " gives "1-2", "TLSHello"
     * gives "tlshello", and "2-3", blank or null give "tlshello". raw is non-null in the matching
     * branch, because a null raw becomes an empty string that matches none of the four.
     */
    private fun normalizeFragmentPacketMode(raw: String?): String =
        when (raw?.trim().orEmpty().lowercase()) {
            "tlshello", "1-1", "1-2", "1-3" -> raw!!.trim().lowercase()
            else -> "tlshello"
        }

    /**
     * After normalizing, the lookup always finds one of the four keys, so the fallback resource is
     * never the one returned.
     */
    private fun displayFragmentPacketMode(raw: String?): String {
        val mode = normalizeFragmentPacketMode(raw)
        return getString(
            fragmentPacketOptions().toMap()[mode] ?: R.string.dpi_fragment_packets_option_tlshello
        )
    }

    /**
     * Dims the packets, range and noise rows together when fragmentation is off, and refreshes the
     * packets label from the store at the end.
     */
    private fun updateFragmentControls(enabled: Boolean) {
        val alpha = if (enabled) 1f else 0.5f
        fragmentPacketsRow?.let { row ->
            row.root.alpha = alpha
            row.root.isEnabled = enabled
        }
        // The range row is always non-clickable and has no click listener; only its opacity
        // follows the fragmentation flag.
        fragmentRangeRow?.let { row ->
            row.root.alpha = alpha
            row.root.isEnabled = false
        }
        fragmentNoiseRow?.let { row ->
            row.root.alpha = alpha
            row.toggleSwitch.isEnabled = enabled
            row.root.isEnabled = enabled
        }
        // Turning fragmentation off also clears the noise option, both in the store and on its
        // switch, so noise cannot stay on while fragmentation is off.
        if (!enabled && DataStore.dpiFragmentNoise) {
            DataStore.dpiFragmentNoise = false
            fragmentNoiseRow?.toggleSwitch?.isChecked = false
        }
        // The mode is normalized before display, so an unknown stored value shows the tlshello
        // label.
        fragmentPacketsRow?.navRowValue?.text = displayFragmentPacketMode(DataStore.dpiFragmentPackets)
    }

    /**
     * Builds the connection card: five store-backed toggles, then the cabinet badge interval row.
     */
    private fun connectionToggles(container: LinearLayout, onViewCreated: (String, Boolean) -> Boolean) {
        val toggles = listOf(
            BoolToggle("isAutoConnect", R.string.auto_connect, R.string.auto_connect_summary),
            BoolToggle("killSwitchEnabled", R.string.kill_switch_enabled, R.string.kill_switch_enabled_summary, true),
            BoolToggle("bootAutoBalancerOnFail", R.string.boot_auto_balancer_on_fail, R.string.boot_auto_balancer_on_fail_summary),
            BoolToggle("showVpnServiceNotification", R.string.show_vpn_service_notification, R.string.show_vpn_service_notification_summary, true),
            BoolToggle("cabinetNotifyBackgroundEnabled", R.string.cabinet_notify_background, R.string.cabinet_notify_background_summary, true),
        )
        // The third argument is false only for the last toggle; an explicit divider is then added
        // before the badge row.
        toggles.forEachIndexed { index, toggle ->
            bindToggle(container, toggle, index < toggles.lastIndex, onViewCreated)
        }
        addDivider(container)
        // The label uses the same 5..120 clamp as the interval picker.
        val badgeRow = bindNavRow(
            container,
            R.string.cabinet_notify_interval,
            R.string.cabinet_notify_interval_summary,
            R.drawable.ic_baseline_person_24,
            getString(
                R.string.cabinet_notify_interval_minutes,
                DataStore.cabinetNotifyIntervalMinutes.coerceIn(5, 120),
            ),
        )
        badgeRow.root.setOnClickListener(SettingsConnectionNavRowClickListener(1, badgeRow, this))
    }

    private fun lanToggles(container: LinearLayout, onViewCreated: (String, Boolean) -> Boolean) {
        val toggles = listOf(
            BoolToggle("bypassLan", R.string.route_opt_bypass_lan),
            BoolToggle("bypassLanInCore", R.string.bypass_lan_in_core),
            BoolToggle("allowAccess", R.string.allow_access, R.string.allow_access_sum),
            BoolToggle("appendHttpProxy", R.string.append_http_proxy, R.string.append_http_proxy_sum),
        )
        toggles.forEachIndexed { index, toggle ->
            bindToggle(container, toggle, index < toggles.lastIndex, onViewCreated)
        }
    }

    /**
     * Order matters: each refresh is called only after the view it updates has been assigned, and
     * refreshModemRootVisibility needs modemBridgeIfaceView because it goes on to refresh the
     * bridge hint.
     */
    private fun modemModeSettings(container: LinearLayout, onViewCreated: (String, Boolean) -> Boolean) {
        modemModeToggleRow = bindToggle(
            container,
            BoolToggle("modemMode", R.string.modem_mode, R.string.modem_mode_summary),
            true,
            onViewCreated,
        )
        modemRootToggleRow = bindModemRootToggle(container)
        // The 5 GHz toggle and its apply button are created only on devices that pass the check.
        if (SamsungHotspot5Ghz.isSamsungDevice()) {
            modemSamsung5GhzToggleRow = bindSamsung5GhzToggle(container)
            // The three-argument constructor applies the outlined Material style. The button
            // starts hidden, and refreshSamsung5GhzApplyVisibility decides whether it shows.
            val applyBtn = MaterialButton(
                requireContext(),
                null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle,
            ).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { setMargins(dp(14), dp(4), dp(14), dp(4)) }
                text = getString(R.string.modem_samsung_hotspot_5ghz_apply)
                isAllCaps = false
                visibility = View.GONE
                setTextColor(
                    requireContext().getColor(R.color.modern_primary_on_home),
                )
                strokeColor = android.content.res.ColorStateList.valueOf(
                    requireContext().getColor(R.color.incy_accent),
                )
                setOnClickListener(SettingsConnectionClickListener(this@SettingsConnectionBottomSheet, 2))
            }
            modemSamsung5GhzApplyButton = applyBtn
            container.addView(applyBtn)
        }
        // The bridge hint is added above the modem hint and starts hidden;
        // refreshModemBridgeIfaceHint sets its visibility and text.
        modemBridgeIfaceView = TextView(requireContext()).apply {
            textSize = 12f
            setTextColor(requireContext().getColor(R.color.incy_text_secondary))
            visibility = View.GONE
            setPadding(dp(14), dp(2), dp(14), dp(6))
            setTextIsSelectable(true)
        }
        container.addView(modemBridgeIfaceView!!)
        // Called here, after modemRootToggleRow and the bridge view exist, so both get their
        // correct visibility at build time.
        refreshModemRootVisibility()
        modemHintView = TextView(requireContext()).apply {
            textSize = 13f
            setTextColor(requireContext().getColor(R.color.incy_text_secondary))
            visibility = View.GONE
            setPadding(dp(14), dp(6), dp(14), dp(10))
            setTextIsSelectable(true)
        }
        container.addView(modemHintView!!)
        // These three refreshes set the initial hint text and visibility from DataStore.
        refreshModemHint()
        refreshModemBridgeIfaceHint()
        refreshSamsung5GhzVisibility()
    }

    /**
     * Builds the 5 GHz switch row, followed by an inset divider.
     */
    private fun bindSamsung5GhzToggle(container: LinearLayout): LayoutSettingsToggleItemIosBinding {
        val surface = LayoutSettingsToggleItemIosBinding.inflate(layoutInflater, container, false)
        surface.toggleTitle.setText(R.string.modem_samsung_hotspot_5ghz)
        surface.toggleSummary.visibility = View.VISIBLE
        surface.toggleSummary.setText(R.string.modem_samsung_hotspot_5ghz_summary)
        SettingsUiHelper.styleIosSwitch(surface.toggleSwitch)
        // The initial checked state is set before the listener is attached, so loading the saved
        // value does not run the enable flow.
        surface.toggleSwitch.isChecked = store.getBoolean("modemSamsungHotspot5Ghz", false)
        // A tap on the row toggles the switch, which runs the listener exactly as a direct tap on
        // the switch does.
        surface.root.setOnClickListener { surface.toggleSwitch.toggle() }
        bindSamsung5GhzToggleListener(surface)
        container.addView(surface.root)
        val divider = LayoutSettingsDividerInsetBinding.inflate(layoutInflater, container, false)
        container.addView(divider.root)
        return surface
    }

    /**
     * With no argument it uses the stored row field, so it does nothing when the device check left
     * that row null.
     */
    private fun bindSamsung5GhzToggleListener(
        surface: LayoutSettingsToggleItemIosBinding? = modemSamsung5GhzToggleRow,
    ) {
        val row = surface ?: return
        // Same pattern as the root hotspot toggle. Turning off is immediate, but turning on waits
        // for SamsungHotspot5GhzToggleHelper.tryEnable to call back. The ref lets the listener
        // reattach itself.
        val listener = Ref.ObjectRef<CompoundButton.OnCheckedChangeListener>()
        // Index 0 selects the 5 GHz handler, onPrimaryToggleChanged, and index 1 the root forward
        // handler; each call creates a new listener and Ref.
        listener.element = SettingsConnectionToggleListener(0, row, this, listener)
        row.toggleSwitch.setOnCheckedChangeListener(listener.element)
    }

    /**
     * Same construction as the 5 GHz row, reading the saved value before the listener is attached
     * so the initial state does not start forwarding.
     */
    private fun bindModemRootToggle(container: LinearLayout): LayoutSettingsToggleItemIosBinding {
        val surface = LayoutSettingsToggleItemIosBinding.inflate(layoutInflater, container, false)
        surface.toggleTitle.setText(R.string.modem_root_hotspot_forward)
        surface.toggleSummary.visibility = View.VISIBLE
        surface.toggleSummary.setText(R.string.modem_root_hotspot_forward_summary)
        SettingsUiHelper.styleIosSwitch(surface.toggleSwitch)
        surface.toggleSwitch.isChecked = store.getBoolean("modemRootHotspotForward", false)
        surface.root.setOnClickListener { surface.toggleSwitch.toggle() }
        bindModemRootToggleListener(surface)
        container.addView(surface.root)
        val divider = LayoutSettingsDividerInsetBinding.inflate(layoutInflater, container, false)
        container.addView(divider.root)
        return surface
    }

    /**
     * Called at build time, when modem mode is turned off, and when syncModemRootToggleUi finds a
     * mismatch.
     */
    private fun bindModemRootToggleListener(
        surface: LayoutSettingsToggleItemIosBinding? = modemRootToggleRow,
    ) {
        val row = surface ?: return
        // The listener is held in a ref so it can refer to itself. It reattaches itself after
        // every programmatic change to isChecked.
        val listener = Ref.ObjectRef<CompoundButton.OnCheckedChangeListener>()
        listener.element = SettingsConnectionToggleListener(1, row, this, listener)
        row.toggleSwitch.setOnCheckedChangeListener(listener.element)
    }

    /**
     * The mux card: a global toggle and the concurrency row, with the row's enabled state taken
     * from the store at build time.
     */
    private fun muxSettings(container: LinearLayout, onViewCreated: (String, Boolean) -> Boolean) {
        bindToggle(
            container,
            BoolToggle("globalMuxEnabled", R.string.mux_global_title, R.string.mux_global_summary, false),
            true,
            onViewCreated,
        )
        val concurrencyRow = bindNavRow(
            container,
            R.string.mux_concurrency_global_title,
            R.string.mux_concurrency_global_summary,
            R.drawable.ic_baseline_speed_24,
            getString(R.string.mux_concurrency_global_value, DataStore.globalMuxConcurrency),
        )
        muxConcurrencyRow = concurrencyRow
        // Index 2 identifies the concurrency row; its click goes through onNavRowTertiaryClick,
        // which does nothing while mux is off.
        concurrencyRow.root.setOnClickListener(SettingsConnectionNavRowClickListener(2, concurrencyRow, this))
        updateMuxControls(DataStore.globalMuxEnabled)
    }

    /**
     * Shows the current value, clamped to 1..64, both as the hint and as the pre-filled text with
     * the cursor at the end.
     */
    private fun showMuxConcurrencyDialog(onChanged: () -> Unit) {
        val current = DataStore.globalMuxConcurrency.coerceIn(1, 64)
        val pad = (24 * resources.displayMetrics.density).toInt()
        val topPad = (8 * resources.displayMetrics.density).toInt()
        val container = android.widget.FrameLayout(requireContext()).apply {
            setPadding(pad, topPad, pad, 0)
        }
        val til = com.google.android.material.textfield.TextInputLayout(requireContext()).apply {
            hint = current.toString()
            layoutParams = android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
            )
        }
        val edit = com.google.android.material.textfield.TextInputEditText(til.context).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            setSingleLine(true)
            maxLines = 1
            setText(current.toString())
            setSelection(text?.length ?: 0)
        }
        til.addView(edit)
        container.addView(til)
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.mux_concurrency_global_title)
            .setView(container)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val raw = edit.text?.toString()?.trim()?.toIntOrNull()
                // Input that is empty or not a number keeps the current value; numbers are
                // clamped, so "100" stores 64 and "0" stores 1. onChanged runs even when the value
                // is unchanged.
                DataStore.globalMuxConcurrency = raw?.coerceIn(1, 64) ?: current
                onChanged()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * The fragmentation card: enable toggle, packet mode row, range row and noise toggle, all
     * enabled or dimmed together by updateFragmentControls.
     */
    private fun dpiFragmentationSettings(container: LinearLayout, onViewCreated: (String, Boolean) -> Boolean) {
        bindToggle(
            container,
            BoolToggle("dpiFragmentEnabled", R.string.dpi_fragmentation_title, R.string.dpi_fragmentation_summary, false),
            true,
            onViewCreated,
        )
        val packetsRow = bindNavRow(
            container,
            R.string.dpi_fragment_packets_title,
            R.string.dpi_fragment_packets_summary,
            R.drawable.ic_baseline_speed_24,
            displayFragmentPacketMode(DataStore.dpiFragmentPackets),
        )
        fragmentPacketsRow = packetsRow
        packetsRow.root.setOnClickListener(SettingsConnectionNavRowClickListener(3, packetsRow, this))
        addDivider(container)
        val rangeRow = bindNavRow(
            container,
            R.string.dpi_fragment_range_title,
            R.string.dpi_fragment_range_summary,
            R.drawable.ic_baseline_timelapse_24,
            getString(R.string.dpi_fragment_range_value),
        )
        fragmentRangeRow = rangeRow
        // The range row is informational, so it has no click handler.
        rangeRow.root.setOnClickListener(null)
        addDivider(container)
        // The noise toggle is the card's last row, so false is passed as the third argument.
        fragmentNoiseRow = bindToggle(
            container,
            BoolToggle("dpiFragmentNoise", R.string.dpi_fragment_noise_title, R.string.dpi_fragment_noise_summary, false),
            false,
            onViewCreated,
        )
        // Applied after every row exists, so all three dependent rows get the stored enabled
        // state.
        updateFragmentControls(DataStore.dpiFragmentEnabled)
    }

    /**
     * Tapping an item stores that option's key, calls onChanged and dismisses; cancel changes
     * nothing.
     */
    private fun showFragmentPacketsDialog(onChanged: () -> Unit) {
        val options = fragmentPacketOptions()
        val labels = options.map { getString(it.second) }.toTypedArray()
        val current = normalizeFragmentPacketMode(DataStore.dpiFragmentPackets)
        // current is always one of the option keys, so the fallback index 0 is never used with the
        // current list.
        val selectedIndex = options.indexOfFirst { it.first == current }.let { if (it < 0) 0 else it }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.dpi_fragment_packets_title)
            .setSingleChoiceItems(labels, selectedIndex) { dialog, which ->
                DataStore.dpiFragmentPackets = options[which].first
                onChanged()
                dialog.dismiss()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * The network VPN card: an auto toggle, the mobile server row, the mobile fallback toggle, the
     * home Wi-Fi toggle and the home server row.
     */
    private fun networkVpnSettings(container: LinearLayout, onViewCreated: (String, Boolean) -> Boolean) {
        bindToggle(
            container,
            BoolToggle("networkVpnAutoEnabled", R.string.network_vpn_auto_enabled, R.string.network_vpn_auto_enabled_summary),
            true,
            onViewCreated,
        )
        // The label comes from profileLabel even when no mobile profile is stored.
        val mobileRow = bindNavRow(
            container,
            R.string.network_vpn_mobile_server,
            R.string.network_vpn_mobile_server_summary,
            R.drawable.ic_device_data_usage,
            NetworkVpnController.profileLabel(requireContext(), DataStore.networkVpnMobileProfileId),
        )
        networkMobileServerRow = mobileRow
        mobileRow.root.setOnClickListener(SettingsConnectionClickListener(this, 0))

        addDivider(container)
        bindToggle(
            container,
            BoolToggle(
                "networkVpnMobileFallbackAuto",
                R.string.network_vpn_mobile_fallback,
                R.string.network_vpn_mobile_fallback_summary,
                true,
            ),
            true,
            onViewCreated,
        )

        bindToggle(
            container,
            BoolToggle(
                "networkVpnHomeWifiEnabled",
                R.string.network_vpn_home_wifi_enabled,
                R.string.network_vpn_home_wifi_enabled_summary,
            ),
            true,
            onViewCreated,
        )
        // The home row uses homeServerLabel, so an unset id shows the "not set" string.
        val homeRow = bindNavRow(
            container,
            R.string.network_vpn_home_server,
            R.string.network_vpn_home_server_summary,
            R.drawable.ic_baseline_home_24,
            homeServerLabel(),
        )
        networkHomeServerRow = homeRow
        homeRow.root.setOnClickListener(SettingsConnectionClickListener(this, 1))
    }

    /**
     * A null summary is passed for one toggle, so bindToggle must accept it.
     */
    private fun automationToggles(container: LinearLayout, onViewCreated: (String, Boolean) -> Boolean) {
        val toggles = listOf(
            BoolToggle("autoVpnByAppEnabled", R.string.auto_vpn_by_app, R.string.auto_vpn_by_app_summary),
            BoolToggle(
                "autoDisableVpnOnRuBypassApp",
                R.string.auto_disable_vpn_on_ru_bypass_app,
                R.string.auto_disable_vpn_on_ru_bypass_app_summary,
            ),
            BoolToggle(
                "networkChangeResetConnections",
                R.string.network_change_reset_connections,
                null,
                true,
            ),
            BoolToggle(
                "wakeResetConnections",
                R.string.wake_reset_connections,
            ),
        )
        toggles.forEachIndexed { index, toggle ->
            bindToggle(container, toggle, index < toggles.lastIndex, onViewCreated)
        }
    }

    /**
     * Inflates a new inset divider each time and appends it to the container.
     */
    private fun addDivider(container: LinearLayout) {
        container.addView(LayoutSettingsDividerInsetBinding.inflate(layoutInflater, container, false).root)
    }

    /**
     * Inflates a nav row, fills its title, subtitle, icon and value, appends it to the container
     * and returns the binding so callers can wire clicks and update the value later.
     */
    private fun bindNavRow(
        container: LinearLayout,
        titleRes: Int,
        subtitleRes: Int,
        iconRes: Int,
        value: String,
    ): LayoutSettingsNavRowBinding {
        val row = LayoutSettingsNavRowBinding.inflate(layoutInflater, container, false)
        row.navRowTitle.setText(titleRes)
        row.navRowSubtitle.visibility = View.VISIBLE
        row.navRowSubtitle.setText(subtitleRes)
        row.navRowIcon.setImageResource(iconRes)
        row.navRowValue.visibility = View.VISIBLE
        // The value text is capped at a third of the screen width and cut with an end ellipsis, so
        // a long URL or profile name cannot push the title aside.
        row.navRowValue.maxWidth = resources.displayMetrics.widthPixels / 3
        row.navRowValue.ellipsize = TextUtils.TruncateAt.END
        row.navRowValue.setSingleLine(true)
        row.navRowValue.text = value
        container.addView(row.root)
        return row
    }

    /**
     * Converts dp to pixels by density and truncates toward zero: at density 2.75, dp(14) is 38.5,
     * which becomes 38.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

}
