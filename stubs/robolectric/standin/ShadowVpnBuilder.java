// Stand-in for the system's part of android.net.VpnService.Builder (the VPN's tunnel device): keeps the
// tunnel's settings and hands out /dev/null as the tunnel, where no packet comes from and what is written goes.
package standin;

import android.net.IpPrefix;
import android.net.ProxyInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    @RealObject
    private VpnService.Builder builder;
    private final JSONObject settings = new JSONObject();
    // The settings of the tunnel established last (the Launcher's core command shows them).
    public static volatile JSONObject established;

    // Addresses, routes, DNS servers, app rules and the proxy are the system's routing: nothing routes here.
    private VpnService.Builder keep(String key, Object value, boolean list) {
        try {
            if (!list) settings.put(key, value);
            else if (settings.has(key)) settings.getJSONArray(key).put(value);
            else settings.put(key, new JSONArray().put(value));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return builder;
    }

    @Implementation protected VpnService.Builder addAddress(InetAddress address, int prefixLength) { return keep("addresses", address.getHostAddress() + "/" + prefixLength, true); }
    @Implementation protected VpnService.Builder addRoute(InetAddress address, int prefixLength) { return keep("routes", address.getHostAddress() + "/" + prefixLength, true); }
    @Implementation protected VpnService.Builder excludeRoute(IpPrefix prefix) { return keep("excludedRoutes", prefix.toString(), true); }
    @Implementation protected VpnService.Builder addDnsServer(InetAddress address) { return keep("dnsServers", address.getHostAddress(), true); }
    @Implementation protected VpnService.Builder addAllowedApplication(String packageName) { return keep("allowedApplications", packageName, true); }
    @Implementation protected VpnService.Builder addDisallowedApplication(String packageName) { return keep("disallowedApplications", packageName, true); }
    @Implementation protected VpnService.Builder setHttpProxy(ProxyInfo proxy) { return keep("httpProxy", proxy.getHost() + ":" + proxy.getPort(), false); }
    @Implementation protected VpnService.Builder setMetered(boolean metered) { return keep("metered", metered, false); }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        established = settings;
        return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
