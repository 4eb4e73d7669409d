package io.nekohasekai.sagernet.bg.proto

import io.nekohasekai.sagernet.bg.GuardedProcessPool
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.fmt.ConfigBuildResult
import io.nekohasekai.sagernet.fmt.XrayLib
import io.nekohasekai.sagernet.fmt.buildConfig
import io.nekohasekai.sagernet.fmt.olcrtc.OlcRtcBean
import io.nekohasekai.sagernet.fmt.olcrtc.OlcRtcInstance
import io.nekohasekai.sagernet.fmt.trsl.TrslBean
import io.nekohasekai.sagernet.fmt.trsl.TrslInstance
import io.nekohasekai.sagernet.ktx.Logs
import java.io.Closeable
import libcore.Libcore

/**
 * One run of the core for a profile: init builds its config and the core instance, launch starts the
 * local olcRTC and TRSL endpoints of the config's externalIndex, then the Xray sidecar, then the core.
 */
open class BoxInstance(val profile: ProxyEntity) : Closeable {

    lateinit var config: ConfigBuildResult
    lateinit var processes: GuardedProcessPool
    private var box: CoreRuntime? = null
    private var xrayStarted = false

    /** Bytes of this run already added to the profile's stored traffic (the service's persistStats). */
    var storedTx = 0L
    var storedRx = 0L

    open fun buildConfig() {
        config = profile.buildConfig()
    }

    open fun init() {
        buildConfig()
        box = SingBoxCoreRuntime(Libcore.newSingBoxInstance(config.config, null))
    }

    open fun launch() {
        for (index in config.externalIndex) for ((port, ent) in index.chain) {
            when (val bean = ent.requireBean()) {
                is OlcRtcBean -> processes.start(OlcRtcInstance(bean, port))
                is TrslBean -> processes.start(
                    TrslInstance(
                        bean, port,
                        if (this is TestInstance) TrslInstance.TEST_CONNECT_TIMEOUT_MS else TrslInstance.CONNECT_TIMEOUT_MS,
                    )
                )
            }
        }
        config.xraySidecarJson?.let {
            startXray(it)
            xrayStarted = true
        }
        val box = box!!
        // The profile's bytes are counted only with traffic statistics on.
        if (DataStore.profileTrafficStatistics) box.setV2rayStats(PROXY_TAG)
        box.start()
    }

    open fun startXray(config: String) {
        XrayLib.startSidecar(config)
    }

    open fun stopXray() {
        XrayLib.stopSidecar()
    }

    fun urlTest(link: String, timeout: Int) = box!!.urlTest(link, timeout)

    fun selectOutbound(tag: String) = box?.selectOutbound(tag) == true

    /** Bytes through the proxy outbound in this run, for "uplink" or "downlink". */
    fun queryStats(direction: String) = box?.runCatching { queryStats(PROXY_TAG, direction) }?.getOrNull() ?: 0L

    override fun close() {
        box?.let { runCatching { it.close() }.onFailure(Logs::w) }
        box = null
        if (xrayStarted) stopXray()
        xrayStarted = false
        if (::processes.isInitialized) processes.close()
    }

    companion object {
        /** The outbound of the core's config that carries the profile's traffic. */
        const val PROXY_TAG = "proxy"
    }
}
