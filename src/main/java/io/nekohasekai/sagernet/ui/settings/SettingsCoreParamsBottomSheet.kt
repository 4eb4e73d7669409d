/*
 * Builds a bottom sheet that shows four core tunnel settings as rows in one card: TUN
 * implementation, MTU, traffic sniffing and an Xray memory limit. onViewCreated creates each row
 * with bindNavRow, puts a divider between rows, and attaches a click handler that opens a dialog.
 * When the user makes a choice, the dialog writes it to DataStore, updates the row's value text
 * and calls reloadServiceIfRunning, so a started service picks up the change. The memory row uses
 * a numeric text dialog, and its OK press goes to SettingsDialogClickListener along with the
 * input, the row binding and this sheet.
 */
package io.nekohasekai.sagernet.ui.settings

import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.databinding.LayoutSettingsDividerInsetBinding
import io.nekohasekai.sagernet.databinding.LayoutSettingsNavRowBinding
import io.nekohasekai.sagernet.widget.GlassDialogs

class SettingsCoreParamsBottomSheet : BaseIncSettingsBottomSheet(
    R.layout.bottom_sheet_settings_core_params,
) {

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindHeader(
            view,
            R.string.settings_tunnel_advanced_core,
            R.string.settings_tunnel_advanced_core_summary,
            R.drawable.ic_device_developer_mode,
        )
        // Rows and dividers are appended to this card in the order they are created below, so that
        // order is the order shown on screen.
        val card = view.findViewById<LinearLayout>(R.id.core_params_card)

        // The stored index is clamped to the array here and in the dialog, so an out-of-range
        // value such as 5 with three entries shows and preselects the last entry.
        val tunDefs = resources.getStringArray(R.array.tun_implementation)
        val tunBinding = bindNavRow(
            card,
            R.string.tun_implementation,
            null,
            tunLabel(),
        )
        tunBinding.root.setOnClickListener {
            GlassDialogs.showSingleChoice(
                requireContext(),
                R.string.tun_implementation,
                tunDefs,
                DataStore.tunImplementation.coerceIn(0, tunDefs.size - 1),
            ) { which ->
                DataStore.tunImplementation = which
                tunBinding.navRowValue.text = tunDefs[which]
                // The service is reloaded only if it has already started, so changing settings
                // never starts it.
                reloadServiceIfRunning()
            }
        }
        addDivider(card)

        val mtuBinding = bindNavRow(card, R.string.mtu, R.string.mtu_help, DataStore.mtu.toString())
        mtuBinding.root.setOnClickListener {
            val strArr = resources.getStringArray(R.array.mtu_select)
            // If the current MTU is not one of the preset strings, indexOf returns -1 and the
            // first entry is preselected instead.
            val selected = strArr.indexOf(DataStore.mtu.toString()).takeIf { it >= 0 } ?: 0
            // A preset entry that does not parse as an integer is stored as 9000, and the row then
            // shows the stored value rather than the picked label.
            GlassDialogs.showSingleChoice(requireContext(), R.string.mtu, strArr, selected) { index ->
                DataStore.mtu = strArr[index].toIntOrNull() ?: 9000
                mtuBinding.navRowValue.text = DataStore.mtu.toString()
                reloadServiceIfRunning()
            }
        }
        addDivider(card)

        val sniffDefs = resources.getStringArray(R.array.traffic_sniffing_values)
        val sniffBinding = bindNavRow(
            card,
            R.string.traffic_sniffing,
            null,
            sniffLabel(sniffDefs),
        )
        sniffBinding.root.setOnClickListener {
            GlassDialogs.showSingleChoice(
                requireContext(),
                R.string.traffic_sniffing,
                sniffDefs,
                DataStore.trafficSniffing.coerceIn(0, sniffDefs.size - 1),
            ) { which ->
                DataStore.trafficSniffing = which
                sniffBinding.navRowValue.text = sniffDefs[which]
                reloadServiceIfRunning()
            }
        }
        addDivider(card)

        val memBinding = bindNavRow(
            card,
            R.string.xray_gomemlimit_mb,
            R.string.xray_gomemlimit_mb_summary,
            DataStore.xrayGomemlimitMb.toString(),
        )
        // Unlike the other rows, the memory limit takes free numeric input, so it opens a text
        // dialog instead of a choice list.
        memBinding.root.setOnClickListener { showXrayMemoryDialog(memBinding) }
    }

    private fun addDivider(card: LinearLayout) {
        // The divider is inflated with attachToRoot false, so it has to be added to the card
        // explicitly.
        val divider = LayoutSettingsDividerInsetBinding.inflate(layoutInflater, card, false).root
        card.addView(divider)
    }

    private fun bindNavRow(
        card: LinearLayout,
        titleRes: Int,
        subtitleRes: Int?,
        value: String,
    ): LayoutSettingsNavRowBinding {
        // Inflates without attaching and then adds the row to the card itself, so the returned
        // binding is ready for the caller to set a click handler and update the value later.
        val b = LayoutSettingsNavRowBinding.inflate(layoutInflater, card, false)
        b.navRowTitle.setText(titleRes)
        b.navRowIcon.setImageResource(R.drawable.ic_device_developer_mode)
        // When there is no subtitle, it is set to GONE rather than left empty, so it takes no
        // space in the row.
        if (subtitleRes != null) {
            b.navRowSubtitle.visibility = View.VISIBLE
            b.navRowSubtitle.setText(subtitleRes)
        } else {
            b.navRowSubtitle.visibility = View.GONE
        }
        b.navRowValue.apply {
            visibility = View.VISIBLE
            text = value
            setTextColor(context.getColor(R.color.incy_accent))
        }
        card.addView(b.root)
        return b
    }

    /**
     * Uses the same clamping as the dialog, so the label and the preselected choice always match.
     */
    private fun sniffLabel(options: Array<String>): String =
        options[DataStore.trafficSniffing.coerceIn(0, options.size - 1)]

    private fun tunLabel(): String {
        val arr = resources.getStringArray(R.array.tun_implementation)
        return arr[DataStore.tunImplementation.coerceIn(0, arr.size - 1)]
    }

    private fun reloadServiceIfRunning() {
        if (DataStore.serviceState.started) {
            SagerNet.reloadService()
        }
    }

    private fun showXrayMemoryDialog(binding: LayoutSettingsNavRowBinding) {
        // Converts 20dp to pixels; for example, a density of 3 gives 60px side margins and a 30px
        // top margin.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val til = TextInputLayout(requireContext()).apply {
            hint = getString(R.string.xray_gomemlimit_mb)
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { setMargins(pad, pad / 2, pad, 0) }
        }
        val input = TextInputEditText(requireContext()).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(DataStore.xrayGomemlimitMb.toString())
            // Places the cursor after the prefilled number so the user can edit it straight away.
            setSelection(text?.length ?: 0)
        }
        til.addView(input)
        // Cancel only dismisses the dialog, so DataStore changes only when OK is pressed.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.xray_gomemlimit_mb)
            .setMessage(R.string.xray_gomemlimit_mb_summary)
            .setView(til)
            .setPositiveButton(android.R.string.ok, SettingsDialogClickListener(input, binding, this, 2))
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    companion object {
        /** OK in the Xray memory limit dialog: stores the typed megabytes (0 when not a number). */
        fun onNavRowInputConfirmed(
            input: TextInputEditText,
            binding: LayoutSettingsNavRowBinding,
            sheet: SettingsCoreParamsBottomSheet,
            dialog: DialogInterface,
            which: Int,
        ) {
            // The input is trimmed, and negative numbers are raised to 0; for example, " 512 "
            // stores 512 and "-5" stores 0.
            val mb = input.text?.toString()?.trim()?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
            DataStore.xrayGomemlimitMb = mb
            binding.navRowValue.text = mb.toString()
            // The companion object can call this private member on the sheet instance it is given.
            sheet.reloadServiceIfRunning()
        }

        /**
         * Adds the sheet with the tag "settings_core_params" to the fragment manager of the given
         * fragment's parent.
         */
        fun show(fragment: Fragment) {
            SettingsCoreParamsBottomSheet().show(
                fragment.parentFragmentManager,
                "settings_core_params",
            )
        }
    }
}
