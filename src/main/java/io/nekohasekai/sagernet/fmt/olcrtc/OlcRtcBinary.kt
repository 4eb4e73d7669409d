/*
 * Runs an external olcrtc executable as a local SOCKS proxy for an OlcRtcBean. launch resolves the
 * executable, optionally binds to an upstream network, writes a YAML config built from the bean,
 * starts the process and blocks until a log marker or an open port shows readiness. The returned
 * RunningProcess carries what stop needs to undo each of those steps. probe wraps launch and stop
 * on a free port to time readiness, and the resolved executable path is cached in a volatile field
 * shared by all callers.
 */
package io.nekohasekai.sagernet.fmt.olcrtc

import android.net.Network
import android.os.SystemClock
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.ktx.ConnectDiag
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.readableMessage
import libcore.Libcore
import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

object OlcRtcBinary {

    /**
     * Default readiness wait for launch; probe passes its own timeout instead.
     */
    private const val READY_TIMEOUT_MS = 60_000L

    /** Markers in olcrtc output that mean SOCKS is listening. */
    private val READY_MARKERS = listOf(
        "SOCKS5 server listening",
        "starting socks proxy listen",
        "session ",
    )

    /**
     * Volatile so a path cached by one thread is seen by the others; it is rechecked with
     * canExecute before reuse, so a path that stops being executable leads to a fresh resolve.
     */
    @Volatile
    private var cachedExecutable: String? = null

    /**
     * Cleanup record for stop: unbinding happens only when boundUpstream is true and keepBound is
     * false.
     */
    data class RunningProcess(
        val process: Process,
        val configFile: File,
        val boundUpstream: Boolean,
        val keepBound: Boolean,
    )

    /**
     * Normalizes the bean in place before reading it, so callers see the normalized values
     * afterwards. Optional keys (token, channel, engine token) are left out when blank, and the
     * SOCKS host is always 127.0.0.1.
     */
    fun buildClientYaml(
        bean: OlcRtcBean,
        socksPort: Int,
        dns: String,
    ): String {
        OlcRtcNormalize.normalizeOlcRtc(bean)
        val provider = OlcRtcNormalize.runtimeProvider(bean.provider ?: "")
        /**
         * A blank room id falls back to the server address.
         */
        val roomId = bean.roomId.ifBlank { bean.serverAddress }
        val key = bean.encryptionKey ?: ""
        val transport = bean.transport ?: ""
        return buildString {
            appendLine("mode: cnc")
            appendLine("auth:")
            appendLine("  provider: ${yamlQuote(provider)}")
            if (bean.providerToken.isNotBlank()) appendLine("  token: ${yamlQuote(bean.providerToken)}")
            appendLine("room:")
            appendLine("  id: ${yamlQuote(roomId)}")
            if (bean.channelId.isNotBlank()) appendLine("  channel: ${yamlQuote(bean.channelId)}")
            appendLine("crypto:")
            appendLine("  key: ${yamlQuote(key)}")
            appendLine("net:")
            appendLine("  transport: ${yamlQuote(transport)}")
            appendLine("  dns: ${yamlQuote(dns)}")
            appendLine("socks:")
            appendLine("  host: 127.0.0.1")
            appendLine("  port: $socksPort")
            // Only these two transport values get a tuning section; any other value writes none.
            when (transport) {
                "vp8channel" -> {
                    appendLine("vp8:")
                    appendLine("  fps: ${bean.vp8Fps}")
                    appendLine("  batch_size: ${bean.vp8Batch}")
                }

                "seichannel" -> {
                    appendLine("sei:")
                    appendLine("  fps: ${bean.seiFps}")
                    appendLine("  batch_size: ${bean.seiBatch}")
                    appendLine("  fragment_size: ${bean.seiFrag}")
                    appendLine("  ack_timeout_ms: ${bean.seiAckMs}")
                }
            }
            // The engine section is written only when the runtime provider resolves to "none".
            if (provider == "none") {
                appendLine("engine:")
                appendLine("  name: ${yamlQuote(bean.engine ?: "")}")
                appendLine("  service_url: ${yamlQuote(bean.serviceUrl ?: "")}")
                if (bean.engineToken.isNotBlank()) {
                    appendLine("  token: ${yamlQuote(bean.engineToken)}")
                }
            }
        }
    }

    /**
     * Single-quoted YAML scalar, where a doubled quote is the only escape needed; e.g. it's
     * becomes 'it''s'.
     */
    private fun yamlQuote(value: String): String = "'${value.replace("'", "''")}'"

    /**
     * Resolution order: cached path, then the APK's native library made executable in place, then
     * a copy in noBackupFilesDir. Throws FileNotFoundException when the library is absent and
     * IllegalStateException when neither location ends up executable.
     */
    fun executablePath(): String {
        cachedExecutable?.let { cached ->
            if (File(cached).canExecute()) return cached
        }
        val app = SagerNet.application
        val nativeDir = File(app.applicationInfo.nativeLibraryDir)
        val nativeBin = File(nativeDir, "libolcrtc.so")
        if (!nativeBin.isFile) {
            ConnectDiag.w(
                "olcrtc_binary_missing",
                "nativeLibDir=${app.applicationInfo.nativeLibraryDir} expected=${nativeBin.absolutePath}",
            )
            throw FileNotFoundException("libolcrtc.so not in APK — run: bash buildScript/build_olcrtc_android.sh && rebuild APK")
        }
        ensureExecutable(nativeBin)
        if (nativeBin.canExecute()) {
            cachedExecutable = nativeBin.absolutePath
            ConnectDiag.w("olcrtc_binary_ready_path", nativeBin.absolutePath)
            return nativeBin.absolutePath
        }
        val exe = File(app.noBackupFilesDir, "libolcrtc.so")
        // Size and modification time form the stamp; a new APK that changes either value forces a
        // fresh copy.
        val stamp = "${nativeBin.length()}:${nativeBin.lastModified()}"
        val stampFile = File(app.noBackupFilesDir, "libolcrtc.so.stamp")
        // readTextOrNull yields null on any read failure, so a missing stamp file also triggers
        // the copy.
        if (!exe.isFile || readTextOrNull(stampFile) != stamp) {
            nativeBin.inputStream().use { input -> exe.outputStream().use { output -> input.copyTo(output) } }
            stampFile.writeText(stamp)
            ensureExecutable(exe)
            ConnectDiag.w(
                "olcrtc_binary_fallback",
                "from=${nativeBin.absolutePath} to=${exe.absolutePath}",
            )
        }
        if (!exe.canExecute()) {
            throw IllegalStateException("libolcrtc.so not executable (native=${nativeBin.absolutePath}, fallback=${exe.absolutePath})")
        }
        cachedExecutable = exe.absolutePath
        return exe.absolutePath
    }

    /**
     * Starts the executable directly, then through linker64 / linker when exec is
     * denied (Permission denied / error=13).
     */
    private fun startOlcRtcProcess(
        exe: String,
        configPath: String,
    ): Process {
        // Runs in noBackupFilesDir, the same directory that holds the configs and the fallback
        // copy.
        val workDir = SagerNet.application.noBackupFilesDir
        val attempts = listOf(
            listOf(exe, configPath),
            listOf("/system/bin/linker64", exe, configPath),
            listOf("/system/bin/linker", exe, configPath),
        )
        var lastError: Exception? = null
        // Only a permission-denied failure moves on to the next command; any other exception is
        // rethrown at once. If all three are denied, the last error is thrown.
        for (cmd in attempts) {
            try {
                ConnectDiag.w("olcrtc_binary_try", cmd.joinToString(" "))
                // stderr is merged into stdout so the single reader in waitUntilReady sees both
                // streams.
                return ProcessBuilder(cmd)
                    .directory(workDir)
                    .redirectErrorStream(true)
                    .start()
            } catch (e: Exception) {
                lastError = e
                val msg = e.message.orEmpty()
                if (msg.contains("Permission denied", ignoreCase = true) || msg.contains("error=13", ignoreCase = true)) {
                    continue
                }
                throw e
            }
        }
        throw lastError ?: IllegalStateException("failed to start olcrtc process")
    }

    /**
     * Never throws: EPERM is reported as a diagnostic and returns early, and anything else is
     * logged. Callers check canExecute afterwards to decide what to do.
     */
    private fun ensureExecutable(file: File) {
        try {
            // Readable by everyone, writable only by the owner, executable by everyone.
            file.setReadable(true, false)
            file.setWritable(true, true)
            file.setExecutable(true, false)
            Os.chmod(file.absolutePath, 493)
        } catch (e: Throwable) {
            if (e is ErrnoException && e.errno == OsConstants.EPERM) {
                ConnectDiag.w("olcrtc_chmod_skipped", "${file.absolutePath}: ${e.message}")
                return
            }
            Logs.w(e)
        }
    }

    /**
     * Steps run in a fixed order: resolve the executable, bind, write the config, start, then
     * wait. Each failure point undoes what came before it, so no config file or binding outlives a
     * failed launch.
     */
    fun launch(
        bean: OlcRtcBean,
        socksPort: Int,
        dns: String,
        upstream: Network?,
        readinessTimeoutMs: Long = READY_TIMEOUT_MS,
    ): RunningProcess {
        val exe = executablePath()
        // Decided before binding so the cleanup paths and stop know whether to leave the binding
        // in place.
        val keepUpstreamBound = upstream != null && OlcRtcNetworkBind.shouldKeepBound(upstream)
        // False when there is no upstream, which also keeps every later unbind from running.
        val boundUpstream = upstream?.let { OlcRtcNetworkBind.bindUpstream(it) } ?: false
        val configFile = File(
            SagerNet.application.noBackupFilesDir,
            "olcrtc_${socksPort}_${SystemClock.elapsedRealtime()}.yaml",
        )
        configFile.writeText(buildClientYaml(bean, socksPort, dns))
        ConnectDiag.w(
            "olcrtc_binary_exec",
            "exe=$exe config=${configFile.name} port=$socksPort upstream=$upstream bound=$boundUpstream",
        )
        val process = try {
            startOlcRtcProcess(exe, configFile.absolutePath)
        } catch (e: Exception) {
            configFile.delete()
            if (boundUpstream && !keepUpstreamBound) {
                OlcRtcNetworkBind.unbind()
            }
            throw IllegalStateException("failed to start olcrtc: ${e.readableMessage}", e)
        }
        // Used only for the elapsedMs diagnostic once the process is ready.
        val readyStarted = SystemClock.elapsedRealtime()
        try {
            waitUntilReady(process, socksPort, readinessTimeoutMs, readyStarted)
        } catch (e: Exception) {
            // A readiness failure also kills the started process before the same cleanup as a
            // start failure.
            stopQuietly(process)
            configFile.delete()
            if (boundUpstream && !keepUpstreamBound) {
                OlcRtcNetworkBind.unbind()
            }
            throw e
        }
        return RunningProcess(
            process = process,
            configFile = configFile,
            boundUpstream = boundUpstream,
            keepBound = keepUpstreamBound,
        )
    }

    /**
     * Launch olcrtc + wait for SOCKS, return elapsed readiness time.
     */
    fun probe(
        bean: OlcRtcBean,
        minTimeoutMs: Long,
    ): Long {
        // The OS picks a free port; the socket is closed right away so olcrtc can bind that port.
        val port = ServerSocket(0).use { it.localPort }
        val upstream = OlcRtcUpstream.findActive()
        val started = SystemClock.elapsedRealtime()
        // The caller's minimum timeout is used as the readiness timeout.
        val running = launch(bean, port, "1.1.1.1:53", upstream, minTimeoutMs)
        return try {
            // Elapsed time includes resolving the executable and writing the config, not just the
            // readiness wait.
            SystemClock.elapsedRealtime() - started
        } finally {
            stop(running)
        }
    }

    /**
     * Reverses launch: kill the process, delete the config, and unbind unless the binding is kept.
     */
    fun stop(running: RunningProcess) {
        stopQuietly(running.process)
        running.configFile.delete()
        if (running.boundUpstream && !running.keepBound) {
            OlcRtcNetworkBind.unbind()
        }
    }

    /**
     * A daemon thread drains the merged output, keeps the last 12 lines and flags ready markers.
     * Meanwhile this thread polls every 200 ms, checking in turn for a reader error, process exit,
     * then a marker or an open port, until the deadline.
     */
    private fun waitUntilReady(
        process: Process,
        socksPort: Int,
        timeoutMs: Long,
        started: Long,
    ) {
        val logError = AtomicReference<Throwable?>(null)
        val sawReadyMarker = AtomicBoolean(false)
        val tailLines = ArrayDeque<String>(12)
        // Daemon, so it never holds up JVM exit; it keeps draining output after this method
        // returns.
        val logThread = thread(isDaemon = true, name = "olcrtc-log") {
            runCatching {
                BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
                    while (true) {
                        val line = reader.readLine() ?: break
                        // Bounded tail of 12 lines, locked because the polling loop reads it for
                        // error messages.
                        synchronized(tailLines) {
                            if (tailLines.size >= 12) tailLines.removeFirst()
                            tailLines.addLast(line)
                        }
                        Libcore.nekoLogPrintln("[olcrtc] $line")
                        if (READY_MARKERS.any { marker -> line.contains(marker, ignoreCase = true) }) {
                            sawReadyMarker.set(true)
                        }
                        // These case-insensitive matches only choose which lines also go to
                        // ConnectDiag; they do not affect readiness.
                        if (line.contains("handshake", true) ||
                            line.contains("readVP8Track", true) ||
                            line.contains("authenticated peer", true) ||
                            line.contains("error", true) ||
                            line.contains("failed", true) ||
                            line.contains("timeout", true)
                        ) {
                            ConnectDiag.w("olcrtc_log", line)
                        }
                    }
                }
            }.onFailure { logError.compareAndSet(null, it) }
        }
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        var ready = false
        while (SystemClock.elapsedRealtime() < deadline) {
            // A failure in the reader thread aborts the wait with that cause.
            logError.get()?.let { throw IllegalStateException(it.readableMessage, it) }
            if (!process.isAlive) {
                // Wrapped so a failure to read the exit code still produces the message, with
                // code=null.
                val code = runCatching { process.exitValue() }.getOrNull()
                val tail = synchronized(tailLines) { tailLines.joinToString(" | ") }
                throw IllegalStateException("olcrtc exited before ready (code=$code) logs=$tail${exitHint(tail)}")
            }
            // Either signal is enough: a marker can arrive before the port accepts, or the port
            // can open with no matching line.
            if (sawReadyMarker.get() || isSocksPortOpen(socksPort)) {
                ready = true
                break
            }
            Thread.sleep(200)
        }
        // Waits at most 500 ms for the reader thread.
        logThread.join(500)
        if (!ready) {
            val tail = synchronized(tailLines) { tailLines.joinToString(" | ") }
            throw IllegalStateException("olcRTC readiness timed out logs=$tail${exitHint(tail)}")
        }
        ConnectDiag.w(
            "olcrtc_binary_ready",
            "port=$socksPort elapsedMs=${SystemClock.elapsedRealtime() - started}",
        )
    }

    /** Readable hint for known failure patterns in the olcrtc log tail. */
    private fun exitHint(logs: String): String {
        // Matches on the lowercased tail, so "readVP8Track" in the logs matches; the first hint
        // needs both substrings, e.g. "frames=0 ... readVP8Track".
        val low = logs.lowercase()
        return when {
            low.contains("frames=0") && low.contains("readvp8track") ->
                " — refresh subscription (olcwave keys rotate hourly)"
            low.contains("handshake") || low.contains("read welcome") ->
                " — check subscription key / network"
            else -> ""
        }
    }

    /**
     * A 300 ms connect attempt; any failure, including a timeout, counts as closed.
     */
    private fun isSocksPortOpen(port: Int): Boolean = try {
        java.net.Socket().use { socket ->
            socket.connect(
                InetSocketAddress("127.0.0.1", port),
                300,
            )
        }
        true
    } catch (_: Throwable) {
        false
    }

    private fun stopQuietly(process: Process) {
        // Graceful destroy first, up to one second, then a forced kill with another second; errors
        // are only logged.
        runCatching {
            process.destroy()
            if (!process.waitFor(1, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                process.waitFor(1, TimeUnit.SECONDS)
            }
        }.onFailure { Logs.w(it) }
    }

    /**
     * Any read error maps to null.
     */
    private fun readTextOrNull(file: File): String? = runCatching { file.readText() }.getOrNull()
}
