/*
 * Builds short one-line text summaries of a proxy config, a profile and the VPN settings, and
 * writes warnings tagged with a call site. The two summary helpers that parse or resolve data
 * catch every Throwable and return a fallback line instead, so they can be called inside error
 * handling without raising a new failure. Each warning overload sends the same text to the Android
 * log and to Logs. All members used from outside are static.
 */
package io.nekohasekai.sagernet.ktx;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.nekohasekai.sagernet.database.DataStore;
import io.nekohasekai.sagernet.database.ProxyEntity;
import io.nekohasekai.sagernet.fmt.AbstractBean;

import kotlin.text.StringsKt;

public final class ConnectDiag {
    private static final String logTag = "ConnectDiag";
    private static final String TAG = "ConnectDiag";

    public static final ConnectDiag INSTANCE = new ConnectDiag();

    private ConnectDiag() {
    }

    /**
     * Reports the JSON length, the size of the outbounds array (0 when absent) and the raw JSON
     * text of route.auto_detect_interface (null when route or the key is missing). For
     * {"outbounds":[{},{}]} it returns "len=21 outbounds=2 route.auto_detect=null".
     */
    public static String configSummary(String json) {
        try {
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
            JsonArray outbounds = obj.getAsJsonArray("outbounds");
            int outboundsCount = outbounds == null ? 0 : outbounds.size();
            JsonElement route = obj.get("route");
            JsonObject routeObj = route == null ? null : route.getAsJsonObject();
            JsonElement auto = routeObj == null ? null : routeObj.get("auto_detect_interface");
            String autoStr = auto == null ? null : auto.toString();
            return "len=" + json.length() + " outbounds=" + outboundsCount + " route.auto_detect=" + autoStr;
        } catch (Throwable t) {
            // Reached on malformed JSON, on a root that is not an object, or when outbounds or
            // route has the wrong JSON type.
            return "len=" + json.length() + " (json outline parse failed)";
        }
    }

    public static String profileLine(ProxyEntity exitProfile) {
        try {
            // If requireBean throws, only the id and the readable error message are returned.
            AbstractBean bean = exitProfile.requireBean();
            return "profId=" + exitProfile.getId()
                    + " group=" + exitProfile.getGroupId()
                    + " bean=" + bean.getClass().getSimpleName()
                    + " name=" + StringsKt.take(exitProfile.displayName(), 64);
        } catch (Throwable t) {
            return "profId=" + exitProfile.getId()
                    + " (requireBean failed: " + UtilsKt.getReadableMessage(t) + ")";
        }
    }

    public static String vpnContext() {
        DataStore store = DataStore.INSTANCE;
        return "engine=" + store.getVpnCoreEngine()
                + " serviceMode=" + store.getServiceMode()
                + " zapret=" + store.getZapretEnabled();
    }

    /**
     * Each overload writes the same text, "ConnectDiag | where | reason", to both logs. The
     * Throwable forms also append its readable message and pass the throwable along so its stack
     * trace is logged.
     */
    public static void w(String where, String reason) {
        Log.w(TAG, "ConnectDiag | " + where + " | " + reason);
        Logs.INSTANCE.w("ConnectDiag | " + where + " | " + reason);
    }

    public static void w(String where, Throwable t) {
        Log.w(TAG, "ConnectDiag | " + where + " | " + UtilsKt.getReadableMessage(t), t);
        Logs.INSTANCE.w("ConnectDiag | " + where + " | " + UtilsKt.getReadableMessage(t), t);
    }

    public static void w(String where, String reason, Throwable t) {
        Log.w(TAG, "ConnectDiag | " + where + " | " + reason + " | " + UtilsKt.getReadableMessage(t), t);
        Logs.INSTANCE.w("ConnectDiag | " + where + " | " + reason + " | " + UtilsKt.getReadableMessage(t), t);
    }
}
