/*
 * Stand-in for a public STUN server (RFC 5389) for the STUN page, on 127.0.0.1 only (UDP): it answers
 * each binding request with the address and port it came from (XOR-MAPPED-ADDRESS). Type its address
 * on the STUN page. Run it with `standin.StandInStun [port]`.
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

public final class StandInStun {

    private static final int MAGIC_COOKIE = 0x2112A442;

    private StandInStun() {}

    public static void main(String[] args) throws IOException {
        DatagramSocket socket = new DatagramSocket(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                InetAddress.getLoopbackAddress());
        System.out.println("STUN server 127.0.0.1:" + socket.getLocalPort());
        byte[] buf = new byte[512];
        while (true) {
            DatagramPacket request = new DatagramPacket(buf, buf.length);
            socket.receive(request);
            ByteBuffer in = ByteBuffer.wrap(buf, 0, request.getLength());
            if (request.getLength() < 20 || in.getShort() != 0x0001 || in.getInt(4) != MAGIC_COOKIE) continue;
            byte[] address = request.getAddress().getAddress();
            if (address.length != 4) continue; // IPv4 only
            ByteBuffer reply = ByteBuffer.allocate(32).putShort((short) 0x0101).putShort((short) 12)
                    .put(buf, 4, 16) // the cookie and the transaction id, as asked
                    .putShort((short) 0x0020).putShort((short) 8).put((byte) 0).put((byte) 1)
                    .putShort((short) (request.getPort() ^ (MAGIC_COOKIE >>> 16)))
                    .putInt(ByteBuffer.wrap(address).getInt() ^ MAGIC_COOKIE);
            socket.send(new DatagramPacket(reply.array(), 32, request.getSocketAddress()));
        }
    }
}
