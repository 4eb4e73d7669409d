// Stand-in for the Go side of libcore.StunResult and of Libcore.stunTest: a STUN binding request (RFC 5389) over UDP.
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import libcore.StunResult;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(value = StunResult.class, isInAndroidSdk = false)
public class ShadowStunResult {
    private static final int MAGIC_COOKIE = 0x2112A442;

    private String text = "";

    @Implementation
    protected String getText() {
        return text;
    }

    @Implementation
    protected void setText(String v) {
        text = v;
    }

    /** Asks the server at "host[:port]" (port 3478 when none) for the address it sees this socket come from. */
    static StunResult test(String server) throws IOException {
        int colon = server.lastIndexOf(':');
        String host = colon < 0 ? server : server.substring(0, colon);
        int port = colon < 0 ? 3478 : Integer.parseInt(server.substring(colon + 1));
        byte[] transaction = new byte[12];
        new SecureRandom().nextBytes(transaction);
        ByteBuffer request = ByteBuffer.allocate(20).putShort((short) 0x0001).putShort((short) 0).putInt(MAGIC_COOKIE).put(transaction);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(5000);
            socket.send(new DatagramPacket(request.array(), 20, InetAddress.getByName(host), port));
            byte[] buf = new byte[1024];
            DatagramPacket reply = new DatagramPacket(buf, buf.length);
            socket.receive(reply);
            ByteBuffer in = ByteBuffer.wrap(buf, 0, reply.getLength());
            if (in.getShort() != 0x0101) throw new IOException("not a STUN binding response");
            int end = 20 + in.getShort();
            in.position(20);
            while (in.position() + 4 <= end) {
                int type = in.getShort() & 0xffff, length = in.getShort() & 0xffff, next = in.position() + ((length + 3) & ~3);
                if ((type == 0x0020 || type == 0x0001) && in.get(in.position() + 1) == 1) {
                    in.get();
                    in.get();
                    int mappedPort = in.getShort() & 0xffff, address = in.getInt();
                    if (type == 0x0020) {
                        mappedPort ^= MAGIC_COOKIE >>> 16;
                        address ^= MAGIC_COOKIE;
                    }
                    StunResult result = new StunResult(ShadowSeq.nextRefnum());
                    ((ShadowStunResult) Shadow.extract(result)).text = "Mapped address: "
                            + InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(address).array()).getHostAddress() + ":" + mappedPort;
                    return result;
                }
                in.position(next);
            }
            throw new IOException("no mapped address in the STUN response");
        }
    }
}
