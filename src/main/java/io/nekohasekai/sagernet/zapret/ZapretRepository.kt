/*
 * Fetches a JSON list of strategy entries over HTTP, keeps the ones whose type is "byedpi", and
 * saves each one's url contents as a file in a local directory. fetchRemoteStrategies reads the
 * list and downloadStrategy stores one entry. syncAllStrategies runs the first, then the second
 * for each result. All network work runs on Dispatchers.IO through one shared OkHttpClient, and
 * errors come back as Result.failure rather than being thrown.
 */
package io.nekohasekai.sagernet.zapret

import com.google.gson.Gson
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.Logs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * Загрузчик стратегий из внешнего репозитория (strategies.json).
 */
object ZapretRepository {

    private const val TAG = "ZapretRepository"

    /** URL репозитория по умолчанию (если пользователь не указал свой) */
    private const val DEFAULT_REPO_URL =
        "https://repo.example/strategies/strategies.json"

    /**
     * One client is reused for both the list request and every file download, so they share the
     * same 30 s connect and 60 s read timeouts.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    data class StrategyItem(
        val name: String,
        val author: String = "",
        val description: String = "",
        val hash: String = "",
        val type: String = "",
        val url: String = "",
    )

    private fun sha256(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return digest.joinToString("") { "%02x".format(it) }
    }

    suspend fun downloadStrategy(item: StrategyItem, destDir: File): Result<File> =
        withContext(Dispatchers.IO) {
            try {
                destDir.mkdirs()
                val destFile = File(destDir, item.name)
                // Both paths are canonicalized, so a name like "../x" resolves outside destDir and
                // is rejected. Adding the separator also rejects a sibling such as "/data/s2" when
                // the base is "/data/s", and a name of "." that resolves to the base itself.
                val basePath = destDir.canonicalPath
                if (!destFile.canonicalPath.startsWith(basePath + File.separator)) {
                    return@withContext Result.failure(
                        IllegalArgumentException("Invalid strategy name: ${item.name}")
                    )
                }
                val request = Request.Builder().url(item.url).build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        return@withContext Result.failure(
                            IllegalStateException("HTTP ${response.code} for ${item.name}")
                        )
                    }
                    // A missing body is treated as zero bytes, so it still passes when no hash is
                    // given.
                    val bytes = response.body?.bytes() ?: ByteArray(0)
                    // Declared nullable because Gson can leave a field that is absent from the
                    // JSON as null despite the Kotlin default.
                    val expectedHash: String? = item.hash
                    if (!expectedHash.isNullOrBlank()) {
                        val actual = sha256(bytes)
                        if (!actual.equals(expectedHash, ignoreCase = true)) {
                            return@withContext Result.failure(
                                IllegalStateException("Hash mismatch for ${item.name}")
                            )
                        }
                    }
                    // Written only after every check passes, so a rejected download never replaces
                    // an existing file of the same name.
                    FileOutputStream(destFile).use { it.write(bytes) }
                }
                Result.success(destFile)
            } catch (e: Throwable) {
                Logs.w("$TAG: download ${item.name} failed", e)
                Result.failure(e)
            }
        }

    suspend fun fetchRemoteStrategies(): Result<List<StrategyItem>> =
        withContext(Dispatchers.IO) {
            val customUrl = DataStore.zapretStrategiesRepoUrl
            val repoUrl = if (customUrl.isBlank()) {
                DEFAULT_REPO_URL
            } else {
                customUrl
            }
            try {
                val request = Request.Builder().url(repoUrl).build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        return@withContext Result.failure(
                            IllegalStateException("HTTP ${response.code}")
                        )
                    }
                    val body = response.body?.string() ?: ""
                    val items: Array<StrategyItem>? = gson.fromJson(body, Array<StrategyItem>::class.java)
                    // Gson returns null for an empty body, which becomes an empty list here.
                    val all = items?.toList().orEmpty()
                    // The match ignores case, so "ByeDPI" is kept.
                    Result.success(all.filter { it.type.equals("byedpi", true) })
                }
            } catch (e: Throwable) {
                Logs.w("$TAG: fetch failed", e)
                Result.failure(e)
            }
        }

    suspend fun syncAllStrategies(destDir: File): Result<Int> =
        withContext(Dispatchers.IO) {
            // A failed fetch is passed on as it is, with nothing downloaded.
            val items = fetchRemoteStrategies().getOrElse { return@withContext Result.failure(it) }
            var ok = 0
            for (item in items) {
                // Downloads run one after another, and a failed item is only left out of the count
                // without stopping the loop.
                if (downloadStrategy(item, destDir).isSuccess) ok++
            }
            // An empty list gives success(0). Failure comes only when there were items and none of
            // them downloaded.
            if (ok == 0 && items.isNotEmpty()) {
                Result.failure(IllegalStateException("Не удалось скачать стратегии"))
            } else {
                Result.success(ok)
            }
        }
}
