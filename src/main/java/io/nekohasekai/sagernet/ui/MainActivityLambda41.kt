/*
 * Defers one of twelve steps as a Runnable, choosing the step by integer id. It casts the single
 * stored target to the type that step needs. Ids 0 and 5 take MainActivityLambda40 and
 * MainActivityLambda42 function objects as their targets.
 */
package io.nekohasekai.sagernet.ui

import android.widget.ImageView

import io.nekohasekai.sagernet.cabinet.CabinetDirectProxy

import kotlin.jvm.internal.Ref

class MainActivityLambda41(
    val `$classId`: Int,
    val `$target`: Any?,
) : Runnable {
    override fun run() {
        // A mismatched id and target type is not caught when the object is built; it fails with
        // ClassCastException only when run executes.
        when (`$classId`) {
            0 -> MainActivity.runHaloUpdate(`$target` as MainActivityLambda40)
            1 -> AssetsActivity.AssetAdapter.refreshAssets(`$target` as AssetsActivity.AssetAdapter)
            2 -> CabinetWebActivity.releaseDirectProxy(`$target` as CabinetDirectProxy)
            3 -> ConfigurationFragment.GroupPagerAdapter.reloadGroups(`$target` as ConfigurationFragment)
            4 -> GroupFragment.GroupAdapter.refreshGroups(`$target` as GroupFragment.GroupAdapter)
            5 -> MainActivity.runGlowUpdate(`$target` as MainActivityLambda42)
            6 -> MainActivity.animateIcon(`$target` as ImageView)
            // The Ref.ObjectRef holder itself is passed, not its current contents, so anything
            // stored in it before run executes is visible to the handler.
            7 -> ModernAddMenuBottomSheet.dismissPending(`$target` as Ref.ObjectRef<*>)
            8 -> SettingsExtrasTogglesFragment.refreshToggles(`$target` as SettingsExtrasTogglesFragment)
            9 -> SettingsFragment.refreshSettings(`$target` as SettingsFragment)
            10 -> ThemeAppearanceFragment.refreshAppearance(`$target` as ThemeAppearanceFragment)
            else -> ThemedActivity.applyThemeChange(`$target` as ThemedActivity)
        }
    }
}
