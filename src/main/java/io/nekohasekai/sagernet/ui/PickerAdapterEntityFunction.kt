/*
 * Wraps one of two refresh lambdas as a ProxyEntity function; classId 0 picks `refresh$lambda$0`,
 * any other value `refresh$lambda$4`, both given the stored Id and the entity.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.ProxyEntity

class PickerAdapterEntityFunction(
  private val Id: Long?,
  private val classId: Int,
) : Function1<ProxyEntity, Any?> {
  public override fun invoke(it: ProxyEntity): Any? = when (classId) {
    0 -> ModernServerPickerBottomSheet.PickerAdapter.`refresh$lambda$0`(this.Id, it)
    else -> ModernServerPickerBottomSheet.PickerAdapter.`refresh$lambda$4`(this.Id, it)
  }
}
