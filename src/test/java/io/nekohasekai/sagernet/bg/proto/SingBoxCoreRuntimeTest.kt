/*
 * Starts a SingBoxCoreRuntime on a core with only a direct outbound and measures a latency through
 * it against a local server. It also reads the group tag and closes the core, in that order.
 */
package io.nekohasekai.sagernet.bg.proto

import com.sun.net.httpserver.HttpServer
import libcore.Libcore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class SingBoxCoreRuntimeTest {

    /** A latency test goes through the started core and gives milliseconds; a binding without a group tag reads "". */
    @Test
    fun urlTestThroughTheCore() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/generate_204") { it.sendResponseHeaders(204, -1); it.close() }
        server.start()
        try {
            // The JSON has one direct outbound, so the URL test reaches the local server directly.
            val core = SingBoxCoreRuntime(
                Libcore.newSingBoxInstance("""{"outbounds":[{"type":"direct","tag":"direct"}]}""", null)
            )
            core.start()
            assertTrue(core.urlTest("http://127.0.0.1:${server.address.port}/generate_204", 3000) > 0)
            // With no group in the config, the tag read is an empty string.
            assertEquals("", core.proxyGroupNowTag())
            core.close()
        } finally {
            server.stop(0)
        }
    }
}
