// Stand-in for the core's local mixed and SOCKS inbounds: listens where the config says and connects each
// SOCKS5 or HTTP proxy request straight to its target (no routing, no outbound).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

final class StandInInbound implements Closeable {
    private final List<ServerSocket> servers = new ArrayList<>();

    /** Listens on "listen" and "listen_port" of each mixed and socks inbound of the config; throws when a port is taken. */
    static StandInInbound open(JSONObject config) throws IOException {
        StandInInbound inbound = new StandInInbound();
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject in = inbounds.optJSONObject(i);
            if (in == null || !in.optString("type").equals("mixed") && !in.optString("type").equals("socks")) continue;
            try {
                ServerSocket server = new ServerSocket(in.optInt("listen_port"), 50, InetAddress.getByName(in.optString("listen")));
                inbound.servers.add(server);
                daemon(() -> accept(server));
            } catch (IOException e) {
                inbound.close();
                throw e;
            }
        }
        return inbound;
    }

    @Override
    public void close() {
        for (ServerSocket server : servers) {
            try {
                server.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "stand-in inbound");
        thread.setDaemon(true);
        thread.start();
    }

    private static void accept(ServerSocket server) {
        try {
            while (true) {
                Socket client = server.accept();
                daemon(() -> serve(client));
            }
        } catch (IOException e) {
            // closed with the box instance
        }
    }

    /** The first byte tells SOCKS5 (5) from an HTTP request; the target gets the rest both ways. */
    private static void serve(Socket client) {
        try (client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            int first = in.readUnsignedByte();
            Socket target;
            if (first == 5) {
                in.readFully(new byte[in.readUnsignedByte()]); // the offered methods: no authentication is taken
                out.write(new byte[] {5, 0});
                byte[] request = new byte[4]; // VER CMD RSV ATYP
                in.readFully(request);
                byte[] address = new byte[request[3] == 1 ? 4 : request[3] == 4 ? 16 : request[3] == 3 ? in.readUnsignedByte() : 0];
                in.readFully(address);
                String host = request[3] == 3 ? new String(address, StandardCharsets.US_ASCII)
                        : InetAddress.getByAddress(address).getHostAddress();
                int port = in.readUnsignedShort();
                if (request[1] != 1 || address.length == 0) { // only CONNECT, to a known address type
                    out.write(new byte[] {5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
                    return;
                }
                try {
                    target = new Socket(host, port);
                } catch (IOException e) {
                    out.write(new byte[] {5, 5, 0, 1, 0, 0, 0, 0, 0, 0}); // connection refused
                    return;
                }
                out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            } else {
                ByteArrayOutputStream head = new ByteArrayOutputStream();
                head.write(first);
                while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                    int b = in.read();
                    if (b < 0) return;
                    head.write(b);
                }
                String[] line = head.toString(StandardCharsets.ISO_8859_1).split("\r\n", 2)[0].split(" ");
                URI uri = URI.create(line[0].equals("CONNECT") ? "//" + line[1] : line[1]);
                target = new Socket(uri.getHost(), uri.getPort() >= 0 ? uri.getPort() : 80);
                if (line[0].equals("CONNECT")) {
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    target.getOutputStream().write(head.toByteArray()); // a request with the absolute URL
                }
            }
            try (target) {
                daemon(() -> {
                    try {
                        in.transferTo(target.getOutputStream());
                        target.shutdownOutput();
                    } catch (IOException e) {
                        // one side went away
                    }
                });
                target.getInputStream().transferTo(out);
            }
        } catch (IOException | RuntimeException e) {
            // the client went away or sent what no proxy takes
        }
    }
}
