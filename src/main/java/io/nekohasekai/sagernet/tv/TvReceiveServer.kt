/*
 * Serves one minimal HTTP/1.1 exchange per connection: start opens a listening socket on a free
 * port, a daemon thread accepts clients and gives each its own daemon thread, and handle reads the
 * request line, headers and body by hand. Any non-POST request gets the form; a POST with a
 * nonempty body is decoded and passed to onReceive on that client thread, then answered OK. stop
 * closes the socket, which ends the accept loop.
 */
package io.nekohasekai.sagernet.tv

import io.nekohasekai.sagernet.ktx.Logs
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import kotlin.concurrent.thread

/**
 * A small HTTP receiver on the TV's local network: a phone POSTs a link (plain text, or the
 * form that a GET of "/" shows) and onReceive gets it.
 */
class TvReceiveServer(private val onReceive: (String) -> Unit) {

    private var server: ServerSocket? = null

    /** Starts listening on all addresses and returns the port. */
    fun start(): Int {
        // Port 0 lets the system choose a free port, which start returns.
        val socket = ServerSocket(0)
        server = socket
        thread(name = "TvReceiveServer", isDaemon = true) {
            while (!socket.isClosed) {
                val client = try {
                    socket.accept()
                } catch (e: Exception) {
                    // accept throws once stop closes the socket; breaking here ends the accept
                    // thread.
                    break
                }
                thread(isDaemon = true) { client.use { handle(it) } }
            }
        }
        return socket.localPort
    }

    fun stop() {
        server?.close()
        server = null
    }

    private fun handle(client: Socket) {
        try {
            // A client that stalls makes reads throw after 10 seconds; the catch below logs it.
            client.soTimeout = 10_000
            val input = BufferedInputStream(client.getInputStream())
            val requestLine = readLine(input) ?: return
            val headers = HashMap<String, String>()
            while (true) {
                val line = readLine(input) ?: break
                if (line.isEmpty()) break
                // Names are lowercased so the lookups below match any case; a repeated header
                // keeps its last value.
                headers[line.substringBefore(':').trim().lowercase()] = line.substringAfter(':').trim()
            }
            if (!requestLine.startsWith("POST", true)) {
                respond(client, 200, "text/html; charset=utf-8", FORM)
                return
            }
            // A missing or non-numeric Content-Length counts as 0, so the body is empty and the
            // reply is 400.
            val length = headers["content-length"]?.toIntOrNull() ?: 0
            val body = ByteArrayOutputStream()
            val buf = ByteArray(DEFAULT_BUFFER_SIZE)
            var read = 0
            while (read < length) {
                // Reads no more than is still owed: length 10000 with the 8192-byte buffer asks
                // for 8192, then 1808.
                val n = input.read(buf, 0, minOf(buf.size, length - read))
                if (n < 0) break
                body.write(buf, 0, n)
                read += n
            }
            var link = body.toString("UTF-8").trim()
            if (headers["content-type"].orEmpty().startsWith("application/x-www-form-urlencoded")) {
                // A form post is "link=<percent-encoded text>"; all after the first "link=" is
                // decoded, a "+" becoming a space.
                link = URLDecoder.decode(link.substringAfter("link="), "UTF-8")
            } else if (link.startsWith("link=")) {
                link = link.removePrefix("link=")
            }
            link = link.trim()
            if (link.isEmpty()) {
                respond(client, 400, "text/plain; charset=utf-8", "empty")
                return
            }
            // onReceive runs on this client thread before the reply; if it throws, nothing is sent
            // and the exception is only logged.
            onReceive(link)
            respond(client, 200, "text/plain; charset=utf-8", "OK")
        } catch (e: Exception) {
            Logs.w(e)
        }
    }

    private fun readLine(input: InputStream): String? {
        val out = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return if (out.size() == 0) null else out.toString("UTF-8")
            // Lines end at LF with a trailing CR dropped, and bytes are decoded only once the line
            // is whole, so multibyte UTF-8 characters survive.
            if (b == '\n'.code) return out.toString("UTF-8").trimEnd('\r')
            out.write(b)
        }
    }

    private fun respond(client: Socket, code: Int, type: String, text: String) {
        val bytes = text.toByteArray()
        val status = if (code == 200) "OK" else "Bad Request"
        client.getOutputStream().apply {
            write("HTTP/1.1 $code $status\r\nContent-Type: $type\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n".toByteArray())
            write(bytes)
            flush()
        }
    }

    companion object {
        private const val FORM = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"></head>" +
            "<body><form method=\"post\" enctype=\"application/x-www-form-urlencoded\">" +
            "<textarea name=\"link\" rows=\"6\" style=\"width:100%\"></textarea><br><input type=\"submit\"></form></body></html>"

        /** The device's IPv4 address on the local network, a private one first, or null. */
        fun getLocalIp(): String? = try {
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .filterIsInstance<Inet4Address>()
                .sortedByDescending { it.isSiteLocalAddress }.firstOrNull()?.hostAddress
        } catch (e: Exception) {
            null
        }
    }
}
