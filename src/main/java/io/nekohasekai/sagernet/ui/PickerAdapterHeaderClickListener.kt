/*
 * Forwards a group header click to one of two onBindGroupHeader handlers, chosen by classId,
 * passing along the header, adapter and the stored ImageButton.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import android.widget.ImageButton

class PickerAdapterHeaderClickListener(
  private val header: ModernServerPickerBottomSheet.Row.Header,
  private val adapter: ModernServerPickerBottomSheet.PickerAdapter,
  private val button: ImageButton,
  private val classId: Int,
) : View.OnClickListener {
  public override fun onClick(view: View) {
    // Any nonzero classId picks `onBindGroupHeader$lambda$3`.
    when (classId) {
      0 -> ModernServerPickerBottomSheet.PickerAdapter.`onBindGroupHeader$lambda$2`(this.header,
          this.adapter, this.button, view)
      else -> ModernServerPickerBottomSheet.PickerAdapter.`onBindGroupHeader$lambda$3`(this.header,
          this.adapter, this.button, view)
    }
  }
}
