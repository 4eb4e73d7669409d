/*
 * Waits briefly, then imports the subscription with the page's access token. If that fails, it
 * retries with the refresh token. Finally it clears the host's sync flag, marks the host
 * authenticated on success and reports the result.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.cabinet.CabinetSubscriptionSync
import kotlinx.coroutines.delay

/** Синхронизирует подписку по access token, при ошибке — по refresh token. */
internal class CabinetWebActivityRefreshTokenTask(
    private val bridge: CabinetWebActivity.TokenBridge,
    private val host: CabinetWebActivity,
    private val refreshToken: String,
) {
    suspend fun run() {
        delay(800)
        // An origin "site/" gives "site/api". A blank origin is not filtered here and yields
        // "/api"; only a null origin uses the host fallback.
        val path = bridge.pageOrigin?.trimEnd('/')?.let { "$it/api" } ?: host.apiBaseFallback
        val base = bridge.pageOrigin?.trimEnd('/')?.takeIf { it.isNotBlank() }
            ?: host.cabinetSiteUrl.takeIf { it.isNotBlank() }
        // Trims, strips one pair of surrounding quotes and trims again, so "\"abc\"" becomes abc.
        // Only values longer than 40 characters are tried as access tokens.
        val trimmed = bridge.accessToken?.trim()?.removeSurrounding("\"")?.trim().orEmpty()
        var importResult =
            if (trimmed.length > 40) {
                CabinetSubscriptionSync.syncNowFromAccessToken(
                    path,
                    trimmed,
                    refreshToken,
                    base,
                    host.project,
                )
            } else {
                Result.failure(IllegalStateException("No access token"))
            }
        if (importResult.isFailure) {
            importResult = CabinetSubscriptionSync.syncNowFromRefreshToken(path, refreshToken, base, host.project)
        }
        // Cleared whichever path ran, and before notifyImport, so the host sees the final state.
        host.syncInProgress = false
        if (importResult.isSuccess) {
            host.authenticated = true
        }
        host.notifyImport(importResult)
    }
}
