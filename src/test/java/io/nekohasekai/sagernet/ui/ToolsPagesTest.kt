/*
 * Exercises the tools screens against servers that the test runs on the loopback interface.
 * StunActivity gets a one-shot STUN responder on a UDP socket. ZapretManageActivity gets an
 * HttpServer serving a strategies index and two strategy files. NetworkFragment's STUN entry and
 * ModemHelpActivity's port text are checked without any network. The network tests click a button,
 * then sleep and idle the main looper until the result text changes or a deadline passes, because
 * that work finishes off the test's call.
 */
package io.nekohasekai.sagernet.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.declineRoomInvalidationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.security.MessageDigest
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ToolsPagesTest {

    @Before
    fun setUp() {
        declineRoomInvalidationService()
    }

    /** The STUN page shows the address and port that the STUN server typed into it saw the test come from. */
    @Test
    fun stunPageShowsTheMappedAddress() {
        // Port 0 takes a free port; use closes the socket at the end, which also ends a receive
        // still blocked in the thread.
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { server ->
            var clientPort = 0
            // A STUN server answering one binding request with the sender's address (XOR-MAPPED-ADDRESS).
            thread {
                // 512 bytes is ample for a binding request, whose header alone is 20 bytes.
                val request = DatagramPacket(ByteArray(512), 512)
                server.receive(request)
                // The thread writes clientPort before replying; the test reads it only after the
                // reply's text is shown.
                clientPort = request.port
                // Reply layout: Binding Success type 0x0101 and body length 12, then the request's
                // magic cookie and transaction id copied from bytes 4 to 19. Next comes attribute
                // 0x0020 (XOR-MAPPED-ADDRESS) of length 8 and family 1 for IPv4. The port is XORed
                // with the cookie's top 16 bits, so 50000 (0xC350) becomes 0xE242. The address is
                // XORed with the whole cookie.
                val reply = ByteBuffer.allocate(32).putShort(0x0101).putShort(12).put(request.data, 4, 16)
                    .putShort(0x0020).putShort(8).putShort(1).putShort((request.port xor 0x2112).toShort())
                    .putInt(ByteBuffer.wrap(request.address.address).int xor 0x2112A442)
                // 32 bytes is the 20-byte header plus the 4-byte attribute header plus its 8-byte
                // value.
                server.send(DatagramPacket(reply.array(), 32, request.socketAddress))
            }
            val activity = Robolectric.buildActivity(StunActivity::class.java).setup().get()
            // The server is given as host:port, naming the responder's port.
            activity.findViewById<EditText>(R.id.nat_stun_server).setText("127.0.0.1:${server.localPort}")
            activity.findViewById<TextView>(R.id.stunTest).performClick()
            val result = activity.findViewById<TextView>(R.id.nat_result)
            val until = System.currentTimeMillis() + 5_000
            // The wait ends at the first non-empty result text or after 5 seconds.
            while (result.text.isEmpty() && System.currentTimeMillis() < until) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
            // The shown address must be the loopback address and the port the responder saw the
            // request come from.
            assertEquals("Mapped address: 127.0.0.1:$clientPort", result.text.toString())
        }
    }

    /** The strategies page keeps the byedpi strategies of the repository whose hash matches, and refuses the other. */
    @Test
    fun zapretStrategiesAreDownloadedAndCheckedByHash() {
        val good = "--split 1 --disorder 3".toByteArray()
        // Lowercase hex of the SHA-256 digest, two digits per byte, so byte 0x0a becomes "0a".
        // Both index entries claim this hash, so only the good body matches.
        val sha = MessageDigest.getInstance("SHA-256").digest(good).joinToString("") { "%02x".format(it) }
        // The strategies repository, here on this machine.
        val repo = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val base = "http://127.0.0.1:${repo.address.port}"
        val files = mapOf(
            "/strategies.json" to """[{"name":"good.txt","hash":"$sha","type":"byedpi","url":"$base/good"},
                {"name":"bad.txt","hash":"$sha","type":"byedpi","url":"$base/bad"}]""".toByteArray(),
            "/good" to good,
            "/bad" to "tampered".toByteArray(),
        )
        // getValue throws for any path not in files, so a stray request gets no answer.
        repo.createContext("/") { exchange ->
            val body = files.getValue(exchange.requestURI.path)
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        repo.start()
        try {
            // The repository URL must be stored before the activity is built so the download reads
            // it.
            DataStore.zapretStrategiesRepoUrl = "$base/strategies.json"
            val activity = Robolectric.buildActivity(ZapretManageActivity::class.java).setup().get()
            activity.findViewById<View>(R.id.zapret_download_button).performClick()
            val status = activity.findViewById<TextView>(R.id.zapret_download_status)
            val until = System.currentTimeMillis() + 10_000
            // The wait ends when the status starts with Downloaded or after 10 seconds.
            while (!status.text.startsWith("Downloaded") && System.currentTimeMillis() < until) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
            // Only one of the two strategies counts: bad.txt's body does not match its hash, so it
            // is neither saved nor listed.
            assertEquals("Downloaded 1 strategies", status.text.toString())
            assertEquals(listOf("good.txt"), File(activity.filesDir, "zapret").list()!!.toList())
            val list = activity.findViewById<LinearLayout>(R.id.zapret_strategies_container)
            assertEquals("good.txt", (list.getChildAt(0) as TextView).text.toString())
        } finally {
            // stop(0) in finally shuts the server without delay even when an assertion fails.
            repo.stop(0)
        }
    }

    /** The network tools page opens the STUN test. */
    @Test
    fun networkPageOpensTheStunTest() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow attaches the fragment at once, so its stunTest view is in the activity's tree
        // for findViewById.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, NetworkFragment()).commitNow()
        host.findViewById<View>(R.id.stunTest).performClick()
        // The shadow records the started intent instead of launching it; its component must be
        // StunActivity.
        assertEquals(StunActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
    }

    /** Modem help shows the proxy port that devices on the hotspot set. */
    @Test
    fun modemHelpShowsTheMixedPort() {
        // The port is stored before the activity is built, so the text shows 2081.
        DataStore.mixedPort = 2081
        val activity = Robolectric.buildActivity(ModemHelpActivity::class.java).setup().get()
        // The help text is the first child of the content view.
        val text = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text
        assertTrue(text.endsWith(":2081"))
    }
}
