/*
 * Imports the subscription from rows the cabinet page already supplied, using API and site URLs
 * derived from the page origin. It then clears the host's sync flag, marks the host authenticated
 * on success and reports the result.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.cabinet.CabinetSubscriptionRow
import io.nekohasekai.sagernet.cabinet.CabinetSubscriptionSync

/** Синхронизирует подписку по строкам, переданным страницей кабинета. */
internal class CabinetWebActivityWebBootstrapTask(
    private val bridge: CabinetWebActivity.TokenBridge,
    private val host: CabinetWebActivity,
    private val refreshToken: String,
    private val bootstrapRows: List<CabinetSubscriptionRow>,
) {
    suspend fun run() {
        // Blank origins are filtered here, so they fall back to the host's API base instead of
        // producing "/api". An origin "site/" gives "site/api".
        val path = bridge.pageOrigin?.trimEnd('/')?.takeIf { it.isNotBlank() }?.let { "$it/api" } ?: host.apiBaseFallback
        val base = bridge.pageOrigin?.trimEnd('/')?.takeIf { it.isNotBlank() }
            ?: host.cabinetSiteUrl.takeIf { it.isNotBlank() }
        val importResult =
            CabinetSubscriptionSync.syncFromWebBootstrap(
                path,
                base,
                refreshToken,
                bootstrapRows,
                host.project,
            )
        // Reset before notifyImport, so the handler sees no sync in progress.
        host.syncInProgress = false
        if (importResult.isSuccess) {
            host.authenticated = true
        }
        host.notifyImport(importResult)
    }
}
