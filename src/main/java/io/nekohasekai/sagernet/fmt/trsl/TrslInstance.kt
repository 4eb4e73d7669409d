package io.nekohasekai.sagernet.fmt.trsl

import io.nekohasekai.sagernet.bg.AbstractInstance
import io.nekohasekai.sagernet.ktx.ConnectDiag
import io.nekohasekai.sagernet.ktx.Logs
import libcore.Libcore
import libcore.TrslRuntime

/**
 * Owns one TRSL client runtime. Starts the runtime with a configurable timeout.
 */
class TrslInstance(
    private val bean: TrslBean,
    private val port: Int,
    private val connectTimeoutMs: Long = CONNECT_TIMEOUT_MS
) : AbstractInstance {

    private var runtime: TrslRuntime? = null

    override fun launch() {
        // While a runtime is held, a repeated launch returns without doing anything.
        if (runtime != null) return
        val r = Libcore.newTrslRuntime()
        r.setTransport(bean.transport)
        // serverPort and protocolVersion must be non-null, or the !! throws before start is
        // reached.
        r.setServer(bean.serverAddress, bean.serverPort!!)
        r.setHandshakeHost(bean.handshakeHost)
        r.setProtocol(bean.protocolVersion!!)
        r.setUsername(bean.username)
        r.setServerKey(bean.serverKey)
        r.setDevice(bean.deviceId, bean.deviceSecret)
        r.setListen("127.0.0.1", port)
        try {
            r.start(connectTimeoutMs)
        } catch (e: Exception) {
            ConnectDiag.w(
                "trsl_start_failed",
                "server=${bean.serverAddress}:${bean.serverPort}",
                e
            )
            // Rethrown after logging so the caller sees the failure, and runtime stays null.
            throw e
        }
        runtime = r
        ConnectDiag.w(
            "trsl_ready",
            "${r.transportInfo()} 127.0.0.1:$port \u2192 ${bean.serverAddress}:${bean.serverPort}"
        )
    }

    override fun close() {
        val r = runtime ?: return
        // Cleared before stop, so the instance counts as closed even if stop throws; that error is
        // only logged.
        runtime = null
        try {
            r.stop()
        } catch (t: Throwable) {
            Logs.w(t)
        }
    }

    companion object {
        const val CONNECT_TIMEOUT_MS = 15_000L
        const val TEST_CONNECT_TIMEOUT_MS = 7_000L
    }
}
