/*
 * Asks CabinetNotifyWorker to poll, using the activity as context, only if a poll is due.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.bg.CabinetNotifyWorker

suspend fun pollCabinet(activity: MainActivity) {
    CabinetNotifyWorker.pollIfDue(activity)
}
