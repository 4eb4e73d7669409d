/*
 * One listener type serves three picker adapter clicks: profile in a group, create row and group
 * header. Each public constructor fixes a classId and stores its three arguments in untyped slots;
 * onClick casts those slots back and calls the matching PickerAdapter handler.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup

/**
 * The constructor is private, so only the three public constructors set slots, and each one's slot
 * order matches the casts onClick applies for its classId.
 */
class PickerAdapterClickListener private constructor(
  private val classId: Int,
  private val adapter: ModernServerPickerBottomSheet.PickerAdapter,
  private val first: Any?,
  private val second: Any?,
  private val third: Any?,
) : View.OnClickListener {

  /**
   * classId 2, handled by the else branch: slots hold context, header, sheet.
   */
  constructor(
    context: Context,
    header: ModernServerPickerBottomSheet.Row.Header,
    adapter: ModernServerPickerBottomSheet.PickerAdapter,
    sheet: ModernServerPickerBottomSheet,
  ) : this(2, adapter, context, header, sheet)

  /**
   * classId 0: slots hold entity, holder, group.
   */
  constructor(
    adapter: ModernServerPickerBottomSheet.PickerAdapter,
    entity: ProxyEntity,
    holder: RecyclerView.ViewHolder,
    group: ProxyGroup,
  ) : this(0, adapter, entity, holder, group)

  /**
   * classId 1: slots hold text, sheet, context.
   */
  constructor(
    text: String,
    adapter: ModernServerPickerBottomSheet.PickerAdapter,
    sheet: ModernServerPickerBottomSheet,
    context: Context,
  ) : this(1, adapter, text, sheet, context)

  public override fun onClick(view: View) {
    when (classId) {
      0 -> ModernServerPickerBottomSheet.PickerAdapter.`onBindProfileGroup$lambda$1`(this.adapter,
          this.first as ProxyEntity, this.second as RecyclerView.ViewHolder,
          this.third as ProxyGroup, view)
      1 -> ModernServerPickerBottomSheet.PickerAdapter.`onBindCreateRow$lambda$4`(this.first as
          String, this.adapter, this.second as ModernServerPickerBottomSheet, this.third as Context,
          view)
      else -> ModernServerPickerBottomSheet.PickerAdapter.`onBindGroupHeader$lambda$1`(this.first as
          Context, this.second as ModernServerPickerBottomSheet.Row.Header, this.adapter,
          this.third as ModernServerPickerBottomSheet, view)
    }
  }
}
