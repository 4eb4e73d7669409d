/*
 * Drives a Go olcRTC client through its reference number. The no-argument constructor creates a
 * new Go runtime, while the other wraps a number Go already returned. The runtime is configured
 * through native setters and then run with start, waitReady, stop and isRunning. No setting is
 * held on the Java side; refnum is the only field.
 */
package libcore;

import go.Seq;

/**
 * Java proxy for a Go olcRTC client identified by refnum, configured through native setters.
 */
@SuppressWarnings("all")
public final class OlcRtcRuntime implements Seq.Proxy {
    static {
        Libcore.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Asks Go for a new runtime and registers the returned number with Seq, just as the wrapping
     * constructor does.
     */
    public OlcRtcRuntime() {
        this.refnum = __NewOlcRtcRuntime();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __NewOlcRtcRuntime();

    /**
     * Takes a number Go already handed out, so no new runtime is created.
     */
    public OlcRtcRuntime(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public native void setProtector(OlcRtcSocketProtector v0);

    public native void setProvider(String v0);

    public native void setTransport(String v0);

    public native void setRoom(String v0);

    public native void setKey(String v0);

    public native void setDeviceID(String v0);

    public native void setDNS(String v0);

    public native void setChannel(String v0);

    public native void setProviderToken(String v0);

    public native void setSocksListenHost(String v0);

    public native void setSocksPort(int v0);

    public native void setVP8Options(int v0, int v1);

    public native void setSEIOptions(int v0, int v1, int v2, int v3);

    public native void setEngine(String v0, String v1, String v2);

    public native void start();

    public native void waitReady(long v0);

    public native void stop(long v0);

    public native boolean isRunning();

    /**
     * Connects once with the given settings and returns the latency in milliseconds.
     */
    public native long check(String v0, String v1, String v2, String v3, String v4, int v5, long v6, int v7, int v8);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof OlcRtcRuntime)) {
            return false;
        }
        OlcRtcRuntime that = (OlcRtcRuntime) o;

        // refnum is ignored, so any two runtimes compare equal.
        boolean eq = true;
        return eq;
    }

    @Override
    public int hashCode() {
        // 1 for every instance, the hash of an empty array, consistent with equals.
        return java.util.Arrays.hashCode(new Object[]{});
    }

    @Override
    public String toString() {
        // Prints only the type name, since no state is kept here.
        StringBuilder b = new StringBuilder();
        b.append("OlcRtcRuntime").append("{");
        return b.append("}").toString();
    }
}
