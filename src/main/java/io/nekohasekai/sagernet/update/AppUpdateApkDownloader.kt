/*
 * Downloads an APK on the IO dispatcher and follows redirects by hand. It streams the body into a
 * sibling ".part" file and checks its length and zip entries before moving it to dest. The
 * redirect loop hands its open stream to the copy loop, and progress goes to the callback. A
 * failure becomes a failed Result and removes the partial file, while cancellation is rethrown.
 */
package io.nekohasekai.sagernet.update

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.zip.ZipFile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** Прямая загрузка APK сайта с проверкой размера и валидности пакета. */
object AppUpdateApkDownloader {

    private const val CONNECT_TIMEOUT_MS = 30_000
    private const val READ_TIMEOUT_MS = 60_000
    private const val BUFFER_SIZE = 64 * 1024
    private const val MAX_REDIRECTS = 8

    /**
     * total is -1 while the length is unknown.
     */
    data class Progress(val downloaded: Long, val total: Long)

    suspend fun download(
        url: String,
        dest: File,
        onProgress: (Progress) -> Unit,
    ): Result<File> = withContext(Dispatchers.IO) {
        dest.parentFile?.mkdirs()
        if (dest.exists()) {
            dest.delete()
        }
        /**
         * Writing to a separate file keeps dest absent until the package has been checked.
         */
        val partial = File(dest.parentFile, dest.name + ".part")
        if (partial.exists()) {
            partial.delete()
        }
        runCatching {
            var currentUrl = url
            var redirectCount = 0
            var connection: HttpURLConnection? = null
            var totalHint = -1L

            try {
                lateinit var stream: InputStream
                while (true) {
                    coroutineContext.ensureActive()
                    val conn = (URL(currentUrl).openConnection() as HttpURLConnection).apply {
                        // Redirects are followed manually so each hop can be counted and checked
                        // for an HTTPS downgrade.
                        instanceFollowRedirects = false
                        connectTimeout = CONNECT_TIMEOUT_MS
                        readTimeout = READ_TIMEOUT_MS
                        requestMethod = "GET"
                        setRequestProperty("Accept", "*/*")
                        setRequestProperty("User-Agent", "SampleApp-Android")
                    }
                    // Only the latest connection is kept for the finally block; redirect hops are
                    // disconnected as they are left.
                    connection = conn
                    when (conn.responseCode) {
                        in 200..299 -> {
                            totalHint = conn.contentLengthLong.coerceAtLeast(-1L)
                            stream = conn.inputStream
                            break
                        }
                        in 300..399 -> {
                            val location = conn.getHeaderField("Location")
                                ?: error("Redirect without Location (${conn.responseCode})")
                            conn.disconnect()
                            // With MAX_REDIRECTS of 8, the ninth redirect fails.
                            redirectCount++
                            if (redirectCount > MAX_REDIRECTS) {
                                error("Too many redirects")
                            }
                            val previous = URL(currentUrl)
                            // A relative Location such as "/files/a.apk" is resolved against the
                            // current URL.
                            val next = URL(previous, location)
                            if (previous.protocol.equals("https", ignoreCase = true) &&
                                !next.protocol.equals("https", ignoreCase = true)
                            ) {
                                error("Redirect to non-HTTPS location")
                            }
                            currentUrl = next.toString()
                        }
                        else -> error("HTTP ${conn.responseCode}")
                    }
                }

                stream.use { input ->
                    partial.outputStream().use { output ->
                        val buffer = ByteArray(BUFFER_SIZE)
                        var downloaded = 0L
                        var lastReported = 0L
                        onProgress(Progress(0L, totalHint))
                        while (true) {
                            coroutineContext.ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            downloaded += read
                            // Reports about every 256 KiB and when the expected length is reached.
                            // With full 64 KiB reads, a 1,000,000-byte download reports at
                            // 262,144, 524,288, 786,432 and 1,000,000.
                            if (downloaded - lastReported >= 256 * 1024 ||
                                (totalHint > 0 && downloaded >= totalHint)
                            ) {
                                onProgress(Progress(downloaded, totalHint))
                                lastReported = downloaded
                            }
                        }
                        output.flush()
                        // An empty body always fails; a length mismatch fails only when the server
                        // declared a length.
                        if (downloaded == 0L || (totalHint >= 0 && downloaded != totalHint)) {
                            throw IOException(
                                "APK загружен не полностью: $downloaded из $totalHint байт. Повторите загрузку.",
                            )
                        }
                        // With an unknown length, the last report uses the byte count as the
                        // total, so listeners see completion.
                        onProgress(Progress(downloaded, totalHint.takeIf { it > 0 } ?: downloaded))
                    }
                }

                // A body that is not a zip fails when ZipFile opens it; a zip lacking a manifest
                // or dex code fails the entry check.
                ZipFile(partial).use { zip ->
                    if (zip.getEntry("AndroidManifest.xml") == null || zip.getEntry("classes.dex") == null) {
                        throw IOException("Сервер вернул некорректный APK. Повторите загрузку.")
                    }
                }

                // If the rename fails, the file is copied instead; dest was deleted at the start,
                // so the copy has no existing file to collide with.
                if (!partial.renameTo(dest)) {
                    partial.copyTo(dest)
                    partial.delete()
                }
                dest
            } finally {
                connection?.disconnect()
            }
        }.onFailure {
            partial.delete()
            // Cancellation is rethrown rather than returned as a failure, and dest is not deleted
            // in that case.
            if (it is CancellationException) throw it
            dest.delete()
        }
    }
}
