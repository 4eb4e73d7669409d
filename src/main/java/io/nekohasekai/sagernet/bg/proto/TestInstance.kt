/*
 * Runs a one-off connection test for a single profile on the IO dispatcher. It builds a test-mode
 * config, initialises and launches the instance, and waits briefly if helper processes started. It
 * then measures the link through urlTest, and use tears everything down afterwards. Xray runs as
 * an isolated instance held in testXray until stopXray releases it.
 */
package io.nekohasekai.sagernet.bg.proto

import io.nekohasekai.sagernet.bg.GuardedProcessPool
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.fmt.XrayLib
import io.nekohasekai.sagernet.fmt.buildConfig
import io.nekohasekai.sagernet.ktx.ConnectDiag
import io.nekohasekai.sagernet.ktx.Logs

import kotlin.coroutines.coroutineContext
import kotlin.io.use

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import libcore.IsolatedXray
import libcore.Libcore

class TestInstance(profile: ProxyEntity, val link: String, private val timeout: Int) :
    BoxInstance(profile) {

    override fun buildConfig() {
        config = profile.buildConfig(forTest = true)
        ConnectDiag.w(
            "standalone_urltest_config_ready",
            ConnectDiag.profileLine(profile) + " | " + ConnectDiag.configSummary(config.config),
        )
    }

    suspend fun doTest(): Int {

        return withContext(Dispatchers.IO) {
            // A fresh pool is assigned before init and launch, so processCount below reflects only
            // processes started for this test.
            processes = GuardedProcessPool { Logs.w(it) }
            // use closes the instance when the block ends, whether the test returns or throws.
            use {
                init()
                launch()
                if (processes.processCount > 0) {
                    // wait for plugin start
                    delay(500)
                }
                // When no processes started, the delay is skipped, so this is the only
                // cancellation check before the network test.
                coroutineContext.ensureActive()
                it.urlTest(link, timeout)
            }
        }
    }

    private var testXray: IsolatedXray? = null

    override fun startXray(config: String) {
        // Test assets are prepared before the isolated Xray is created from the config.
        XrayLib.prepareTestAssets()
        testXray = Libcore.newIsolatedXray(config)
    }

    /**
     * Does nothing when no Xray was started, and clearing the field makes a repeated call a no-op.
     */
    override fun stopXray() {
        testXray?.close()
        testXray = null
    }

}
