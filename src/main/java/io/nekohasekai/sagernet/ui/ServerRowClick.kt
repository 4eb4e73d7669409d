/*
 * Handles a tap on a server row. Off the main thread, it stores the chosen profile as selected and
 * records it for the quick tile. If the selection changed, it posts an update for the previous
 * profile and reloads the service when the service state can stop. It then closes the sheet and
 * refreshes the host activity's UI.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ServerRowClick(private val profile: ProxyEntity, private val sheet: ModernServerPickerBottomSheet,

) {
    suspend fun run() {
        withContext(Dispatchers.Default) {
            // Both the change flag and the previous id must be read before the assignment below
            // overwrites the selection.
            val changed = DataStore.selectedProxy != profile.id
            val prev = DataStore.selectedProxy
            DataStore.selectedProxy = profile.id
            DataStore.rememberSubscriptionQuickTileProfile(profile.id)
            if (changed) {
                ProfileManager.postUpdate(prev)
                if (DataStore.serviceState.canStop) SagerNet.reloadService()
            }
        }

        onMainDispatcher {
            sheet.dismiss()
            (sheet.activity as? MainActivity)?.let { a ->
                a.refreshModernServerCard()
                a.refreshModernHomeSubscriptionUi()
            }
        }
    }
}
