/*
 * Deletes the group of a picker header row, resetting the selected proxy to 0 first when it
 * belongs to that group.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.SagerDatabase

internal suspend fun deleteHeaderGroup(row: ModernServerPickerBottomSheet.Row) {
  // Only Header rows are accepted; any other Row throws ClassCastException.
  val groupId = (row as ModernServerPickerBottomSheet.Row.Header).group.id
  val sel = DataStore.selectedProxy
  val selProxy = if (sel > 0L) SagerDatabase.proxyDao.getById(sel) else null
  // Clear the selection when it points into the group being deleted.
  if (selProxy != null && selProxy.groupId == groupId) {
    DataStore.selectedProxy = 0L
  }
  GroupManager.deleteGroup(groupId)
}
