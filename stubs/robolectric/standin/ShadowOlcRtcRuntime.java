// Stand-in for the Go side of libcore.OlcRtcRuntime (the olcRTC client): keeps its state, reaches no provider.
package standin;

import libcore.OlcRtcRuntime;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = OlcRtcRuntime.class, isInAndroidSdk = false)
public class ShadowOlcRtcRuntime {
    private boolean running;

    @Implementation
    protected static int __NewOlcRtcRuntime() {
        return ShadowSeq.nextRefnum();
    }

    @Implementation
    protected void start() {
        if (running) throw new IllegalStateException("olcRTC client already running");
        running = true;
    }

    @Implementation protected void waitReady(long timeoutMs) {}
    @Implementation protected void stop(long timeoutMs) { running = false; }
    @Implementation protected boolean isRunning() { return running; }

    /** There is no provider to connect to, so no latency can be measured. */
    @Implementation
    protected long check(String provider, String transport, String room, String deviceId, String key,
            int localPort, long timeoutMs, int vp8Fps, int vp8Batch) {
        throw new IllegalStateException("olcRTC stand-in: no " + provider + " connection to measure");
    }
}
