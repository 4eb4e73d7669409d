/*
 * Click listener that forwards a click, with its sheet and view, to one of two
 * ModernServerPickerBottomSheet handlers.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

class ModernServerPickerBottomSheetClickListener(
    private val sheet: ModernServerPickerBottomSheet,
    private val classId: Int,
) : View.OnClickListener {
  public override fun onClick(view: View) {
    // Every classId except 0 takes the second handler.
    when (classId) {
      0 -> ModernServerPickerBottomSheet.`setupView$lambda$5$lambda$1$lambda$0`(this.sheet, view)
      else -> ModernServerPickerBottomSheet.`setupView$lambda$5$lambda$3$lambda$2`(this.sheet, view)
    }
  }
}
