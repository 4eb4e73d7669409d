// Stand-in for the Go side of libcore.StringBox: holds its value in Java.
package standin;

import libcore.StringBox;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = StringBox.class, isInAndroidSdk = false)
public class ShadowStringBox {
    private String value = "";

    @Implementation
    protected String getValue() {
        return value;
    }

    @Implementation
    protected void setValue(String v) {
        value = v;
    }
}
