/*
 * Opens the auto-balancer settings sheet for groupId, with the picker sheet as its host.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.ui.settings.AutoBalancerSettingsBottomSheet

internal class AutoBalancerEditShow(private val sheet: ModernServerPickerBottomSheet, private val groupId: Long,

) {
    suspend fun run() {
        AutoBalancerSettingsBottomSheet.show(sheet, groupId)
    }
}
