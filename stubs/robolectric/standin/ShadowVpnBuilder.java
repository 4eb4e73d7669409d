// Stand-in for the system's part of android.net.VpnService.Builder (the VPN's tunnel device): takes the
// tunnel's settings and hands out /dev/null as the tunnel, where no packet comes from and what is written goes.
package standin;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    @RealObject
    private VpnService.Builder builder;

    // Addresses, routes, DNS servers and app rules are the system's routing: nothing routes here.
    @Implementation protected VpnService.Builder addAddress(InetAddress address, int prefixLength) { return builder; }
    @Implementation protected VpnService.Builder addRoute(InetAddress address, int prefixLength) { return builder; }
    @Implementation protected VpnService.Builder addDnsServer(InetAddress address) { return builder; }
    @Implementation protected VpnService.Builder addAllowedApplication(String packageName) { return builder; }
    @Implementation protected VpnService.Builder addDisallowedApplication(String packageName) { return builder; }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
