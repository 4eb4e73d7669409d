/*
 * Forwards one TrafficData snapshot to ProfileManager.postUpdate when invoked from a coroutine.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.aidl.TrafficData
import io.nekohasekai.sagernet.database.ProfileManager

internal class CbTrafficUpdate(private val data: TrafficData) {
    suspend operator fun invoke() {
        ProfileManager.postUpdate(data)
    }
}
