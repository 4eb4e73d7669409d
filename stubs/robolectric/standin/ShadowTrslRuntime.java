// Stand-in for the Go side of libcore.TrslRuntime (the TRSL client): connects to the server, speaks no TRSL.
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import libcore.TrslRuntime;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = TrslRuntime.class, isInAndroidSdk = false)
public class ShadowTrslRuntime {
    private String transport = "";
    private String server = "";
    private int serverPort;
    private int listenPort;
    private Socket socket;

    @Implementation
    protected static int __NewTrslRuntime() {
        return ShadowSeq.nextRefnum();
    }

    @Implementation protected void setTransport(String v) { transport = v; }
    @Implementation protected void setServer(String host, int port) { server = host; serverPort = port; }
    @Implementation protected void setListen(String host, int port) { listenPort = port; }

    // Handshake and credentials belong to TRSL itself, which the stand-in does not speak.
    @Implementation protected void setDevice(String id, String secret) {}
    @Implementation protected void setUsername(String v) {}
    @Implementation protected void setServerKey(String v) {}
    @Implementation protected void setHandshakeHost(String v) {}
    @Implementation protected void setProtocol(int v) {}

    /** Blocks until a TCP connection to the server stands, or throws after timeoutMs. */
    @Implementation
    protected void start(long timeoutMs) throws IOException {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(server, serverPort), (int) timeoutMs);
        } catch (IOException e) {
            s.close();
            throw e;
        }
        socket = s;
    }

    @Implementation
    protected void stop() throws IOException {
        if (socket != null) socket.close();
        socket = null;
    }

    @Implementation protected String transportInfo() { return transport + " (stand-in)"; }
    @Implementation protected boolean isRunning() { return socket != null; }
    @Implementation protected int port() { return listenPort; }
}
