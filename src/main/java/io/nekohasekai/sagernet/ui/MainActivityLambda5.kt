/*
 * One class serves five listener interfaces: insets, activity results, preference change,
 * preference click and tab configuration. A single id-and-target pair can therefore be registered
 * wherever any of them is needed. Each method switches on the same id and casts the stored target,
 * but the id sets overlap. The id picks a handler only inside the method the framework actually
 * calls. An id meant for one interface would misroute or fail a cast if the object were registered
 * as another.
 */
package io.nekohasekai.sagernet.ui

import android.net.Uri
import android.view.View

import androidx.activity.result.ActivityResultCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.SwitchPreference

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class MainActivityLambda5(
    val `$classId`: Int,
    val `$target`: Any?,
) : OnApplyWindowInsetsListener,
    ActivityResultCallback<Any?>,
    Preference.OnPreferenceChangeListener,
    Preference.OnPreferenceClickListener,
    TabLayoutMediator.TabConfigurationStrategy {

    /**
     * Ids 3, 5 and 9 expect a nullable Uri or a List. Every other id is read as a Boolean
     * permission result, so the result type must match the id.
     */
    override fun onActivityResult(result: Any?) {
        when (`$classId`) {
            3 -> AssetsActivity.onAssetPicked(`$target` as AssetsActivity, result as Uri?)
            5 -> GroupFragment.onFilePicked(`$target` as GroupFragment, result as Uri?)
            9 -> ScannerActivity.onImagesPicked(`$target` as ScannerActivity, result as List<*>)
            else -> {
                // A null result throws here, because the cast is to non-null Boolean.
                val granted = result as Boolean
                VpnRequestActivity.onVpnPermissionResult(`$target` as VpnRequestActivity, granted)
            }
        }
    }

    /**
     * Ids 1, 4, 7, 8 and 10 each route to their own screen's handler, and any other id uses
     * SettingsFragment's. Whatever insets the handler returns are handed back to the framework as
     * the result.
     */
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        return when (`$classId`) {
            1 -> AboutModernFragment.applyInsets(`$target` as AboutModernFragment, view, insets)
            4 -> CustomPaletteActivity.applyInsets(`$target` as CustomPaletteActivity, view, insets)
            7 -> IconCropActivity.applyInsets(`$target` as IconCropActivity, view, insets)
            8 -> RouteFragment.applyInsets(`$target` as RouteFragment, view, insets)
            10 -> SettingsExtrasTogglesFragment.applyInsets(
                `$target` as SettingsExtrasTogglesFragment,
                view,
                insets
            )
            else -> SettingsFragment.applyInsets(`$target` as SettingsFragment, view, insets)
        }
    }

    /**
     * Ignores the id. The target is always read as an ArrayList, and the tab and its position pass
     * straight through to ToolsFragment.configureTab.
     */
    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
        ToolsFragment.configureTab(`$target` as ArrayList<*>, tab, position)
    }

    /**
     * Id 6 needs an EditTextPreference target, and any other id is treated as a SwitchPreference.
     * The returned Boolean tells the preference library whether to store the new value.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        return when (`$classId`) {
            6 -> GroupSettingsActivity.onPreferenceChanged(
                `$target` as EditTextPreference,
                preference,
                newValue
            )
            else -> SettingsPreferenceFragment.onSwitchChanged(
                `$target` as SwitchPreference,
                preference,
                newValue
            )
        }
    }

    /**
     * Also ignores the id. The target must be a NamedFragmentLambda0, and the returned Boolean
     * reports whether the click was handled.
     */
    override fun onPreferenceClick(preference: Preference): Boolean {
        return SettingsPreferenceFragment.onNamedFragmentClick(
            `$target` as NamedFragmentLambda0,
            preference
        )
    }
}
