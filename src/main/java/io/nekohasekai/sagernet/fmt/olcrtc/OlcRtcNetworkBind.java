/*
 * Binds the whole app process to one network through the connectivity service's
 * bindProcessToNetwork, and binding to null undoes it. Failures are logged or swallowed, never
 * thrown.
 */
package io.nekohasekai.sagernet.fmt.olcrtc;

import android.net.Network;
import android.net.NetworkCapabilities;

import io.nekohasekai.sagernet.SagerNet;
import io.nekohasekai.sagernet.ktx.Logs;

public final class OlcRtcNetworkBind {

    public static final OlcRtcNetworkBind INSTANCE = new OlcRtcNetworkBind();

    private OlcRtcNetworkBind() {
    }

    public static boolean bindUpstream(Network nw) {
        if (nw == null) return false;
        try {
            // Returns the platform's own success flag, so false can also mean the bind was refused
            // without an exception.
            return SagerNet.Companion.getConnectivity().bindProcessToNetwork(nw);
        } catch (Exception e) {
            Logs.INSTANCE.w("olcrtc: bindProcessToNetwork failed", e);
            return false;
        }
    }

    public static void unbind() {
        try {
            SagerNet.Companion.getConnectivity().bindProcessToNetwork(null);
        } catch (Exception e) {
            // best effort
        }
    }

    public static boolean shouldKeepBound(Network nw) {
        NetworkCapabilities caps = SagerNet.Companion.getConnectivity().getNetworkCapabilities(nw);
        // An unknown network has no capabilities and is not kept bound; otherwise transport type 0
        // decides.
        if (caps == null) return false;
        return caps.hasTransport(0);
    }
}
