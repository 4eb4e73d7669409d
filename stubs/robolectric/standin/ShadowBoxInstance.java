// Stand-in for the Go side of libcore.BoxInstance (the sing-box core): keeps its config and state, routes nothing.
package standin;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import libcore.BoxInstance;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(value = BoxInstance.class, isInAndroidSdk = false)
public class ShadowBoxInstance {
    private JSONObject config;
    // The outbound that the route sends the traffic to.
    private String routed = "";
    private boolean running;
    private boolean closed;
    private StandInInbound inbound;
    // Bytes per "tag/direction" of the URL tests made through this instance, for the outbounds that setV2rayStats named.
    private final Map<String, Long> stats = new ConcurrentHashMap<>();
    private final Set<String> counted = ConcurrentHashMap.newKeySet();
    // The config of the instance started last (the Launcher's core command shows it).
    static volatile JSONObject started;

    /** Throws on a config that is not a JSON object; the route's final outbound, else the first, carries the traffic. */
    static BoxInstance create(String config) throws JSONException {
        BoxInstance box = new BoxInstance(ShadowSeq.nextRefnum());
        ShadowBoxInstance shadow = Shadow.extract(box);
        shadow.config = new JSONObject(config);
        JSONObject route = shadow.config.optJSONObject("route");
        JSONObject first = outbounds(shadow.config).optJSONObject(0);
        if (route != null && route.has("final")) shadow.routed = route.optString("final");
        else if (first != null) shadow.routed = first.optString("tag");
        return box;
    }

    private static JSONArray outbounds(JSONObject config) {
        JSONArray outbounds = config.optJSONArray("outbounds");
        return outbounds == null ? new JSONArray() : outbounds;
    }

    /** Times a GET of link; the body's bytes count as downlink, the request's as uplink, of the routed outbound if counted. */
    int urlTest(String link, int timeoutMs) throws IOException {
        if (!running) throw new IllegalStateException("box instance is not running");
        long[] result = StandInHttp.timedGet(link, timeoutMs);
        if (counted.contains(routed)) {
            stats.merge(routed + "/downlink", result[1], Long::sum);
            stats.merge(routed + "/uplink", result[2], Long::sum);
        }
        return (int) result[0];
    }

    @Implementation
    protected void start() {
        if (closed) throw new IllegalStateException("box instance is closed");
        try {
            inbound = StandInInbound.open(config);
        } catch (IOException e) {
            throw new IllegalStateException("start inbound: " + e.getMessage(), e);
        }
        running = true;
        started = config;
    }

    @Implementation
    protected void close() {
        running = false;
        closed = true;
        if (inbound != null) inbound.close();
    }

    /** Makes the tag the active outbound of a selector outbound that holds it; false when no selector does. */
    @Implementation
    protected boolean selectOutbound(String tag) throws JSONException {
        JSONArray outbounds = outbounds(config);
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.optJSONObject(i);
            if (outbound == null || !"selector".equals(outbound.optString("type"))) continue;
            JSONArray members = outbound.optJSONArray("outbounds");
            for (int j = 0; members != null && j < members.length(); j++) {
                if (tag.equals(members.optString(j))) {
                    outbound.put("default", tag);
                    return true;
                }
            }
        }
        return false;
    }

    @Implementation
    protected long queryStats(String tag, String direction) {
        return stats.getOrDefault(tag + "/" + direction, 0L);
    }

    /** From now on the bytes of the outbound with this tag are counted. */
    @Implementation
    protected void setV2rayStats(String tag) {
        counted.add(tag);
    }

    // Nothing runs in the background to pause, and no shared state follows the main one.
    @Implementation protected void sleep() {}
    @Implementation protected void wake() {}
    @Implementation protected void setAsMain() {}
}
