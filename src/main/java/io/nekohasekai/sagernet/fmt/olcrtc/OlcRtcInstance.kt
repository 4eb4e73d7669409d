/*
 * Runs one local SOCKS proxy backed by a gomobile OlcRtcRuntime. launch() normalizes and checks
 * the profile and binds to the active upstream network when possible. It then builds and starts a
 * runtime and waits for it to become ready, trying up to LAUNCH_ATTEMPTS times, and keeps the
 * first runtime that becomes ready. close() stops that runtime and releases the binding. The
 * runtime passes socket descriptors back through the protector, which reads boundNetwork and the
 * VPN service state.
 */
package io.nekohasekai.sagernet.fmt.olcrtc

import android.net.Network
import io.nekohasekai.sagernet.bg.AbstractInstance
import io.nekohasekai.sagernet.bg.VpnService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.ConnectDiag
import io.nekohasekai.sagernet.ktx.Logs
import libcore.Libcore
import libcore.OlcRtcRuntime
import libcore.OlcRtcSocketProtector

/** Runs the gomobile OlcRtcRuntime */
class OlcRtcInstance(private val bean: OlcRtcBean, private val port: Int) : AbstractInstance {

    /**
     * This is non-null only after waitReady succeeded. launch() returns early while it is set, and
     * close() clears it before stopping.
     */
    private var runtime: OlcRtcRuntime? = null
    /**
     * This is set only when bindUpstream succeeded, so unbindNetwork() releases the binding at
     * most once per bind.
     */
    private var boundNetwork: Network? = null
    /**
     * When true, unbindNetwork() clears boundNetwork but leaves the process binding in place.
     */
    private var keepBound = false

    companion object {
        private const val LAUNCH_ATTEMPTS = 2
        /**
         * Both timeouts are in milliseconds: a stop waits up to 5 s, and readiness up to 60 s per
         * attempt.
         */
        private const val STOP_TIMEOUT_MS = 5_000L
        private const val READY_TIMEOUT_MS = 60_000L
    }

    override fun launch() {
        if (runtime != null) return

        // Normalization changes the bean in place, so startRuntime reads the cleaned transport and
        // the filled vp8Fps and vp8Batch.
        OlcRtcNormalize.normalizeOlcRtc(bean)
        val runtimeProvider = OlcRtcNormalize.runtimeProvider(bean.provider.orEmpty())
        val key = bean.encryptionKey.orEmpty()
        // An invalid key fails before any network is bound, and the message reports the actual
        // length.
        if (!OlcRtcNormalize.isValidEncryptionKey(key)) {
            throw IllegalStateException(
                OlcRtcErrors.describe(
                    IllegalStateException("invalid key length ${key.length}, want 64 hex chars"),
                ),
            )
        }

        val upstream = OlcRtcUpstream.findActive()
        // keepBound is decided even if the bind below fails; it only has an effect once
        // boundNetwork is set.
        keepBound = upstream != null && OlcRtcNetworkBind.shouldKeepBound(upstream)
        if (upstream != null && OlcRtcNetworkBind.bindUpstream(upstream)) {
            boundNetwork = upstream
        }

        val dns = resolveOlcRtcDns(bean.dnsServer)

        ConnectDiag.w(
            "olcrtc_start",
            "engine=libcore provider=$runtimeProvider ui=${bean.provider} " +
                "transport=${bean.transport} room=${bean.roomId} key=${key.take(8)}… " +
                "vp8=${bean.vp8Fps}/${bean.vp8Batch} dns=$dns port=$port " +
                "upstream=$upstream bound=${boundNetwork != null}",
        )

        var lastError: IllegalStateException? = null
        // There are two attempts with a 2 s pause before the second. An interrupt during the pause
        // releases the binding and is rethrown.
        repeat(LAUNCH_ATTEMPTS) { attempt ->
            if (attempt > 0) {
                ConnectDiag.w("olcrtc_retry", "attempt=${attempt + 1}/$LAUNCH_ATTEMPTS")
                try {
                    Thread.sleep(2_000)
                } catch (e: InterruptedException) {
                    unbindNetwork()
                    throw e
                }
            }
            try {
                val rt = startRuntime(runtimeProvider, dns)
                runtime = rt
                ConnectDiag.w(
                    "olcrtc_ready",
                    "SOCKS 127.0.0.1:$port (${bean.displayAddress()})",
                )
                // On success the network stays bound until close() releases it.
                return
            } catch (e: Exception) {
                // Errors already formatted by olcRtcStartError are kept as they are
                lastError = (e as? IllegalStateException)
                    ?.takeIf { it.message?.startsWith("olcRTC:") == true }
                    ?: olcRtcStartError(e, runtimeProvider)
                ConnectDiag.w(
                    "olcrtc_launch_failed",
                    "attempt=${attempt + 1}/$LAUNCH_ATTEMPTS | ${lastError?.message}",
                    e,
                )
            }
        }

        // This is reached only after every attempt failed; the last error is thrown after
        // unbinding.
        unbindNetwork()
        throw lastError ?: IllegalStateException("olcRTC failed")
    }

    private fun startRuntime(provider: String, dns: String): OlcRtcRuntime {
        val rt = Libcore.newOlcRtcRuntime()
        rt.setProtector(createSocketProtector())
        rt.setProvider(provider)
        rt.setTransport(bean.transport)
        // A blank roomId falls back to serverAddress.
        rt.setRoom(bean.roomId.ifBlank { bean.serverAddress })
        rt.setKey(bean.encryptionKey)
        rt.setDeviceID(OlcRtcDeviceId.hwid())
        rt.setDNS(dns)
        if (bean.channelId.isNotBlank()) rt.setChannel(bean.channelId)
        if (bean.providerToken.isNotBlank()) rt.setProviderToken(bean.providerToken)
        rt.setSocksListenHost("127.0.0.1")
        rt.setSocksPort(port)
        // The !! assertions depend on normalizeOlcRtc having filled vp8Fps and vp8Batch. The SEI
        // values are read only for the seichannel transport.
        rt.setVP8Options(bean.vp8Fps!!, bean.vp8Batch!!)
        if (bean.transport == OlcRtcNormalize.TRANSPORT_SEICHANNEL) {
            rt.setSEIOptions(bean.seiFps!!, bean.seiBatch!!, bean.seiFrag!!, bean.seiAckMs!!)
        }
        // The engine, service URL and engine token are passed only for provider "none".
        if (provider == "none") {
            rt.setEngine(bean.engine, bean.serviceUrl, bean.engineToken)
        }

        rt.start()
        try {
            rt.waitReady(READY_TIMEOUT_MS)
        } catch (e: Exception) {
            runCatching { rt.stop(STOP_TIMEOUT_MS) }
            throw e
        }
        return rt
    }

    private fun olcRtcStartError(e: Exception, provider: String): IllegalStateException {
        val detail = OlcRtcErrors.describe(e)
        ConnectDiag.w(
            "olcrtc_failed",
            "uiProvider=${bean.provider} runtime=$provider transport=${bean.transport} " +
                "room=${bean.roomId} | $detail",
            e,
        )
        // The "olcRTC:" prefix is what launch() checks to keep an error that is already formatted.
        return IllegalStateException("olcRTC: $detail", e)
    }

    override fun close() {
        val rt = runtime ?: return
        // Clearing runtime before stopping makes a second close() return at once.
        runtime = null
        runCatching { rt.stop(STOP_TIMEOUT_MS) }.onFailure(Logs::w)
        unbindNetwork()
    }

    fun isActive(): Boolean = runtime?.isRunning == true

    private fun createSocketProtector(): OlcRtcSocketProtector = OlcRtcSocketProtector { fd ->
        protectOlcRtcSocket(fd)
    }

    /** Marks a datapath socket so that it bypasses the TUN */
    private fun protectOlcRtcSocket(fd: Long): Boolean {
        val vpn = DataStore.vpnService
        // Without a VPN service, the socket counts as protected only if an upstream network was
        // bound.
        if (vpn == null) {
            return boundNetwork != null
        }
        val tunUp = vpn.conn != null
        // If the service exists but has no TUN connection, true is returned without calling
        // protect().
        if (!tunUp) {
            return true
        }
        val ok = vpn.protect(fd.toInt())
        if (!ok) {
            ConnectDiag.w(
                "olcrtc_protect_failed",
                "fd=$fd tunUp=$tunUp bound=$boundNetwork",
            )
        }
        return ok
    }

    private fun unbindNetwork() {
        if (boundNetwork == null) return
        boundNetwork = null
        if (!keepBound) {
            OlcRtcNetworkBind.unbind()
        }
    }

    private fun resolveOlcRtcDns(resolved: String): String {
        return resolved.ifBlank {
            // A blank DNS setting falls back to DEFAULT_OLCRTC_DNS.
            OlcRtcNormalize.DEFAULT_OLCRTC_DNS
        }
    }
}
