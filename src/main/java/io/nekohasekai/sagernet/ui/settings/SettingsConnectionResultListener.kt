/*
 * Forwards a fragment result's request key and bundle to one of two static handlers on
 * SettingsConnectionBottomSheet, together with the sheet.
 */
package io.nekohasekai.sagernet.ui.settings

import android.os.Bundle
import androidx.fragment.app.FragmentResultListener

class SettingsConnectionResultListener(
    val sheet: SettingsConnectionBottomSheet,
    val kind: Int,
) : FragmentResultListener {

    // kind selects which handler of the sheet this instance forwards to
    override fun onFragmentResult(requestKey: String, result: Bundle) {
        // Only 0 selects the primary handler; every other kind goes to the secondary one.
        when (kind) {
            0 -> SettingsConnectionBottomSheet.onPrimaryFragmentResult(sheet, requestKey, result)
            else -> SettingsConnectionBottomSheet.onSecondaryFragmentResult(sheet, requestKey, result)
        }
    }
}
