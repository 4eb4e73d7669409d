/*
 * Refreshes a token pair for one project: run reads the API base and cabinet site URLs from the
 * store and passes them, with the refresh token, to the API call. Callers get a Result instead of
 * an exception.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.cabinet.CabinetApi
import io.nekohasekai.sagernet.cabinet.CabinetProject
import io.nekohasekai.sagernet.cabinet.CabinetTokenStore
import io.nekohasekai.sagernet.cabinet.TokenPair

/** Обновляет пару токенов через API; любая ошибка возвращается как [Result.failure]. */
internal class CabinetWebActivityBootstrapResult(
    private val store: CabinetTokenStore,
    private val project: CabinetProject,
    private val refreshToken: String,
) {
    suspend fun run(): Result<TokenPair> {
        return try {
            val apiBase = store.getApiBaseUrl(project)
            val cabinetSite = store.getCabinetSiteUrl(project)
            Result.success(
                CabinetApi.refreshToken(
                    baseUrl = apiBase,
                    refreshToken = refreshToken,
                    referer = cabinetSite,
                ),
            )
        } catch (t: Throwable) {
            // Catching Throwable turns everything into a failed Result, including store lookups,
            // network errors and coroutine cancellation.
            Result.failure(t)
        }
    }
}
