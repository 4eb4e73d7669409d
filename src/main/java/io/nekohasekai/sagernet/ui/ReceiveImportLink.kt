/*
 * Passes the link to the activity's onReceivedImportLink and suspends until that call completes.
 */
package io.nekohasekai.sagernet.ui

suspend fun MainActivity.receiveImportLink(link: String) {
    onReceivedImportLink(link)
}
