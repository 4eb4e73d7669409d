/*
 * Returns true only when some group is not ungrouped and has type 1, reading every group from the
 * database.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.SagerDatabase

internal fun hasSubscriptions(): Boolean {
    val groups = SagerDatabase.groupDao.allGroups()
    // Type 1 marks a subscription group.
    return groups.isNotEmpty() && groups.any { !it.ungrouped && it.type == 1 }
}
