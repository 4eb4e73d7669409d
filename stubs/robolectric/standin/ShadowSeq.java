// Stand-in for the Go runtime behind go.Seq (libgojni.so): loads nothing and hands out refnums.
package standin;

import go.Seq;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Seq.class, isInAndroidSdk = false)
public class ShadowSeq {

    private static final AtomicInteger REFNUMS = new AtomicInteger();

    /** The number of a new Go-side object. */
    static int nextRefnum() {
        return REFNUMS.incrementAndGet();
    }

    @Implementation
    protected static void __staticInitializer__() {}

    // Objects of the stand-in live in their Java shadows, so no Go references are counted.
    @Implementation
    protected static void incGoRef(int refnum, Seq.Proxy obj) {}

    @Implementation
    protected static void trackGoRef(int refnum, Seq.Proxy obj) {}
}
