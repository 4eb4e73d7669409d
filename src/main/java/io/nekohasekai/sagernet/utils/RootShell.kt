package io.nekohasekai.sagernet.utils

import io.nekohasekai.sagernet.ktx.Logs
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit

/**
 * Runs shell commands via `su -c`.
 */
object RootShell {

    private const val TAG = "RootShell"

    // Maximum time to wait for a `su` process to finish.
    private const val SU_TIMEOUT_SEC = 45L

    // The device's `su`; the system property "sagernet.su" names another one (the stand-in of stubs/su off a device).
    private val SU get() = System.getProperty("sagernet.su") ?: "su"

    /**
     * Returns -1 on timeout or when su cannot start, a value no shell exit status takes.
     */
    private fun execSuInternal(command: String): Int {
        return try {
            val p = ProcessBuilder(SU, "-c", command)
                .redirectErrorStream(true)
                .start()
            if (!p.waitFor(SU_TIMEOUT_SEC, TimeUnit.SECONDS)) {
                p.destroyForcibly()
                return -1
            }
            p.exitValue()
        } catch (t: Exception) {
            Logs.w(t)
            -1
        }
    }

    /** Use with `sh -c <quoted>` so multi-line scripts run under a single `su` spawn. */
    private fun shellQuote(script: String): String =
        "'" + script.replace("'", "'\\''") + "'"

    fun execSu(command: String): Boolean {
        val code = execSuInternal(command)
        if (code != 0) {
            Logs.w("$TAG: exit $code: $command")
        }
        return code == 0
    }

    fun execSuCapture(command: String): String? {
        return try {
            val p = ProcessBuilder(SU, "-c", command)
                .redirectErrorStream(true)
                .start()
            if (!p.waitFor(SU_TIMEOUT_SEC, TimeUnit.SECONDS)) {
                p.destroyForcibly()
                return null
            }
            val out = p.inputStream.bufferedReader().use { it.readText() }.trim()
            if (p.exitValue() != 0) {
                Logs.w("$TAG: capture exit ${p.exitValue()}: $command\n$out")
                null
            } else {
                out
            }
        } catch (t: Exception) {
            Logs.w(t)
            null
        }
    }

    /** Run a multi-line shell script as a single `su` process. */
    fun execSuScript(script: String): Boolean {
        // A blank script counts as success without spawning su.
        if (script.isBlank()) return true
        // With set +e a failing command does not stop the script; the result is the exit status of
        // the last command.
        val normalized = "set +e\n" + script
        // Each single quote closes, escapes and reopens the quoting, so a'b becomes 'a'\''b'.
        val quoted = shellQuote(normalized)
        // `su -c "sh -c '...'"` so the whole script runs in one shell.
        val code = execSuInternal("sh -c $quoted")
        if (code != 0) {
            Logs.w("$TAG: script exit $code")
        }
        return code == 0
    }

    /** Probes whether non-interactive root (`su -c id`) succeeds. */
    fun probeRootAccess(): Boolean {
        val out = execSuCapture("id") ?: return false
        // A failed or timed-out su gives null and so false.
        return out.contains("uid=0")
    }
}
