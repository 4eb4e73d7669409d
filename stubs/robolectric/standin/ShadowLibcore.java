// Stand-in for the Go core behind libcore.Libcore (libgojni.so): the entry points that the app calls.
package standin;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import libcore.BoxInstance;
import libcore.HTTPClient;
import libcore.IsolatedXray;
import libcore.Libcore;
import libcore.LocalDNSTransport;
import libcore.OlcRtcRuntime;
import libcore.StunResult;
import libcore.TrslRuntime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(value = Libcore.class, isInAndroidSdk = false)
public class ShadowLibcore {
    private static final String VERSION = "stand-in";

    // The running sidecar's config, or null, and bytes per "tag/direction" of its URL tests.
    static volatile JSONObject sidecar;
    private static final Map<String, Long> sidecarStats = new ConcurrentHashMap<>();
    // How often the core was asked to reset its connections.
    public static volatile int connectionResets;

    @Implementation
    protected static void _init() {}

    @Implementation protected static String versionXray() { return VERSION; }
    @Implementation protected static String versionBox() { return VERSION; }

    @Implementation
    protected static void nekoLogPrintln(String line) {
        System.out.println(line);
    }

    @Implementation
    protected static HTTPClient newHttpClient() {
        return new StandInHttp.Client();
    }

    @Implementation
    protected static BoxInstance newSingBoxInstance(String config, LocalDNSTransport dns) throws JSONException {
        return ShadowBoxInstance.create(config);
    }

    @Implementation
    protected static int urlTest(BoxInstance box, String link, int timeoutMs) throws IOException {
        return ((ShadowBoxInstance) Shadow.extract(box)).urlTest(link, timeoutMs);
    }

    @Implementation protected static StunResult stunTest(String server) throws IOException { return ShadowStunResult.test(server); }
    @Implementation protected static IsolatedXray newIsolatedXray(String config) { return new IsolatedXray(config); }
    @Implementation protected static OlcRtcRuntime newOlcRtcRuntime() { return new OlcRtcRuntime(); }
    @Implementation protected static TrslRuntime newTrslRuntime() { return new TrslRuntime(); }

    /** Takes the place of a running sidecar and keeps all of its config ("env" too); throws on JSON it can't read. */
    @Implementation
    protected static void startXraySidecar(String json) throws JSONException {
        JSONObject config = new JSONObject(json);
        sidecar = config;
        sidecarStats.clear();
    }

    /** The core closes the connections it carries; the stand-in carries none, and says that it was asked. */
    @Implementation
    protected static void resetAllConnections(boolean system) {
        connectionResets++;
        System.out.println("(core) all connections reset");
    }

    @Implementation
    protected static void stopXraySidecar() {
        sidecar = null;
    }

    /** Xray sends what no rule takes to its first outbound. */
    @Implementation
    protected static String xraySidecarCurrentOutboundTag() {
        JSONArray outbounds = sidecar == null ? null : sidecar.optJSONArray("outbounds");
        JSONObject first = outbounds == null ? null : outbounds.optJSONObject(0);
        return first == null ? "" : first.optString("tag");
    }

    /** Up to maxRounds timed GETs of url; the first answer gives the milliseconds, else the last error is thrown. */
    @Implementation
    protected static int xraySidecarUrlTest(String url, int timeoutMs, int maxRounds) throws IOException {
        if (sidecar == null) throw new IllegalStateException("xray sidecar is not running");
        String tag = xraySidecarCurrentOutboundTag();
        IOException last = null;
        for (int round = 0; round < Math.max(1, maxRounds); round++) {
            try {
                long[] result = StandInHttp.timedGet(url, timeoutMs);
                sidecarStats.merge(tag + "/downlink", result[1], Long::sum);
                return (int) result[0];
            } catch (IOException e) {
                last = e;
            }
        }
        throw last;
    }

    @Implementation
    protected static long xraySidecarQueryStats(String tag, String direction) {
        return sidecarStats.getOrDefault(tag + "/" + direction, 0L);
    }

    /** The transports that the app's TRSL parser knows. */
    @Implementation
    protected static String trslTransports() {
        return "TRSL-V1,TRSL-V2,TRSL-V2-QUIC,TRSL-V3";
    }

    /** The panel goes to each profile whose config defines routing balancers; the others get "". */
    @Implementation
    protected static String bindTrslBalancers(String profilesJson, String panelJson) throws JSONException {
        JSONArray profiles = new JSONArray(profilesJson);
        JSONArray out = new JSONArray();
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject config;
            try {
                config = new JSONObject(profiles.getJSONObject(i).optString("config"));
            } catch (JSONException e) {
                config = new JSONObject();
            }
            JSONObject routing = config.optJSONObject("routing");
            JSONArray balancers = routing == null ? null : routing.optJSONArray("balancers");
            out.put(balancers != null && balancers.length() > 0 ? panelJson : "");
        }
        return out.toString();
    }

    /** The stand-in leaves the sidecar config as the app built it. */
    @Implementation
    protected static String applyTrslBalancers(String configJson, String profileName, String panelJson) {
        return null;
    }
}
