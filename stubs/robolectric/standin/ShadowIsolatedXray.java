// Stand-in for the Go side of libcore.IsolatedXray (a throw-away Xray for one test): reads its config, runs nothing.
package standin;

import libcore.IsolatedXray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = IsolatedXray.class, isInAndroidSdk = false)
public class ShadowIsolatedXray {

    /** Throws on a config that is not a JSON object, as Xray would. */
    @Implementation
    protected static int __NewIsolatedXray(String config) throws JSONException {
        new JSONObject(config);
        return ShadowSeq.nextRefnum();
    }

    @Implementation
    protected void close() {}
}
