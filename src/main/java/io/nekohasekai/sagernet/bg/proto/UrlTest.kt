/*
 * Holds a test URL and timeout and runs a fresh TestInstance for each profile. By default these
 * are DataStore.connectionTestURL and 8000 ms.
 */
package io.nekohasekai.sagernet.bg.proto

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity

class UrlTest(
    private val testUrl: String = DataStore.connectionTestURL,
    private val timeout: Int = TIMEOUT_MS,
) {
    val link: String = testUrl
    suspend fun doTest(profile: ProxyEntity): Int {
        return TestInstance(profile, link, timeout).doTest()
    }

    companion object {
        const val TIMEOUT_MS = 8000
    }
}
