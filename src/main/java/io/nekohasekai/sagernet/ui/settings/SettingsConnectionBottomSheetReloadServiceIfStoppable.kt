/*
 * Reloads the service only when the stored service state says it can stop; otherwise does nothing.
 */
package io.nekohasekai.sagernet.ui.settings

import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore

internal fun reloadServiceIfStoppable() {
    if (DataStore.serviceState.canStop) {
        SagerNet.reloadService()
    }
}
