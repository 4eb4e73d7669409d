/*
 * Asks CabinetNotifyWorker to poll on app entry, passing the activity in.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.bg.CabinetNotifyWorker

suspend fun MainActivity.pollCabinetOnResume() {
    CabinetNotifyWorker.pollOnAppEnter(this)
}
