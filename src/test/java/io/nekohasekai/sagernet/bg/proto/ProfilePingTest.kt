/*
 * Checks that a profile's latency comes from one real HTTP request made with ProfilePing.doTest. A
 * local server counts the requests it gets, and the connection test URL is pointed at it before
 * the profile is created and tested.
 */
package io.nekohasekai.sagernet.bg.proto

import com.sun.net.httpserver.HttpServer
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ManualServersGroup
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.fmt.socks.SOCKSBean
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfilePingTest {

    /** A profile's latency is a real request to the test URL, made through a throw-away core instance. */
    @Test
    fun latencyOfARequestThroughTheProfile() = runBlocking {
        // Counts hits from the server thread, which runs apart from the test's coroutine.
        val requests = AtomicInteger()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/generate_204") {
            requests.incrementAndGet()
            // A length of -1 sends the 204 with no body.
            it.sendResponseHeaders(204, -1)
            it.close()
        }
        server.start()
        try {
            DataStore.connectionTestURL = "http://127.0.0.1:${server.address.port}/generate_204"
            val profile = ProfileManager.createProfile(ManualServersGroup.ensureId(), SOCKSBean().apply {
                serverAddress = "proxy.example"
                serverPort = 1080
            })
            assertTrue(ProfilePing.doTest(profile) >= 1)
            // Exactly one request reached the server, so a single doTest makes no extra requests.
            assertEquals(1, requests.get())
        } finally {
            // The server is stopped in finally, so a failed assertion doesn't leave its port
            // bound.
            server.stop(0)
        }
    }
}
