/*
 * Forwards a profile row click, with the adapter and that Row.Profile, to one of two onBindProfile
 * handlers; classId 0 selects `onBindProfile$lambda$2`, every other value
 * `onBindProfile$lambda$3`.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

class PickerAdapterProfileClickListener(
  private val adapter: ModernServerPickerBottomSheet.PickerAdapter,
  private val profile: ModernServerPickerBottomSheet.Row.Profile,
  private val classId: Int,
) : View.OnClickListener {
  public override fun onClick(view: View) {
    when (classId) {
      0 -> ModernServerPickerBottomSheet.PickerAdapter.`onBindProfile$lambda$2`(this.adapter,
          this.profile, view)
      else -> ModernServerPickerBottomSheet.PickerAdapter.`onBindProfile$lambda$3`(this.adapter,
          this.profile, view)
    }
  }
}
