/*
 * Runs a local HTTP CONNECT proxy whose outgoing sockets are made through the given Android
 * Network, so a client pointed at port has its traffic leave over that network. A daemon thread
 * started in init accepts clients and hands each to a shared pool, where relay reads the request
 * head and then copies bytes both ways. The sockets set tracks every open client and upstream
 * socket, both to cap new clients and so close can shut them all down.
 */
package io.nekohasekai.sagernet.cabinet

import android.net.Network
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

internal class CabinetDirectProxy(private val network: Network) : Closeable {
    private val listener = ServerSocket(0, 32, InetAddress.getByName("127.0.0.1"))
    private val workers = Executors.newFixedThreadPool(64)
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()

    init {
        Thread({ acceptLoop() }, "cabinet-direct-accept").apply { isDaemon = true }.start()
    }

    val port: Int
        get() = listener.localPort

    private fun acceptLoop() {
        while (!listener.isClosed) {
            val client = runCatching { listener.accept() }.getOrNull() ?: break
            // The set counts upstream sockets too, so a dozen open tunnels already reach 24 and
            // further clients are closed at once.
            if (sockets.size >= 24) {
                client.close()
                continue
            }
            sockets += client
            // After shutdownNow, execute throws, so the client is removed and closed here instead
            // of staying open.
            runCatching { workers.execute { relay(client) } }
                .onFailure {
                    sockets -= client
                    client.close()
                }
        }
    }

    // Tunnels only HTTP CONNECT requests to port 443 on public addresses through the given network.
    private fun relay(client: Socket) {
        var remote: Socket? = null
        try {
            client.soTimeout = 10000
            val input = client.getInputStream()
            // Reading one byte at a time leaves any bytes after the blank line in the stream for
            // the tunnel copy; the head stops at 16384 chars.
            val head = buildString {
                while (length < 16384) {
                    val b = input.read()
                    if (b < 0) break
                    append(b.toChar())
                    if (endsWith("\r\n\r\n")) break
                }
            }
            val parts = head.substringBefore("\r\n").split(' ')
            // Accepts only a complete head whose request line has exactly three tokens, such as
            // "CONNECT example.com:443 HTTP/1.1".
            if (head.endsWith("\r\n\r\n") && parts.size == 3 && parts[0] == "CONNECT") {
                val authority = parts[1]
                val port = authority.substringAfterLast(':').toIntOrNull()
                if (port == 443) {
                    // For "[2001:db8::1]:443" this yields "2001:db8::1", since the brackets are
                    // stripped after cutting the port.
                    val host = authority.substringBeforeLast(':').removeSurrounding("[", "]")
                    // Names resolve through the network; if every address is wildcard, loopback,
                    // link-local or site-local, the return still runs finally, closing the client.
                    val address = network.getAllByName(host).firstOrNull {
                        !it.isAnyLocalAddress && !it.isLoopbackAddress &&
                            !it.isLinkLocalAddress && !it.isSiteLocalAddress
                    } ?: return
                    val target = network.socketFactory.createSocket()
                    remote = target
                    sockets += target
                    target.connect(InetSocketAddress(address, port), 10000)
                    target.soTimeout = 60000
                    client.soTimeout = 60000
                    client.getOutputStream().write(
                        "HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray()
                    )
                    // Client-to-upstream bytes go on a second pool thread; shutdownOutput then
                    // signals end of stream upstream while replies keep flowing back here.
                    workers.execute {
                        try {
                            input.copyTo(target.getOutputStream())
                        } catch (_: Exception) {
                        } finally {
                            runCatching { target.shutdownOutput() }
                        }
                    }
                    // Blocks until upstream ends or 60 s pass without data; finally then closes
                    // both sockets, which also stops the other copy.
                    target.getInputStream().copyTo(client.getOutputStream())
                }
            }
        } catch (_: Exception) {
        } finally {
            runCatching { client.close() }
            sockets -= client
            remote?.let {
                sockets -= it
                runCatching { it.close() }
            }
        }
    }

    override fun close() {
        listener.close()
        // Closing tracked sockets unblocks relay threads stuck in reads before the pool is
        // interrupted.
        sockets.forEach { runCatching { it.close() } }
        sockets.clear()
        workers.shutdownNow()
    }
}
