/*
 * Java handle for a native runtime configured through setters and driven with start, stop,
 * isRunning and port.
 */
package libcore;

import go.Seq;

@SuppressWarnings("all")
public final class TrslRuntime implements Seq.Proxy {
    static {
        // Touching Libcore first guarantees the library's static setup has run before any native
        // call.
        Libcore.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public TrslRuntime() {
        // __NewTrslRuntime creates the native object, and its refnum is tracked so the Java
        // wrapper and the native side stay paired.
        this.refnum = __NewTrslRuntime();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __NewTrslRuntime();

    /**
     * Wraps a refnum that already exists, for example one returned by Libcore.newTrslRuntime,
     * without allocating anything new.
     */
    public TrslRuntime(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public native void setTransport(String v0);

    public native void setListen(String v0, int v1);

    public native void setDevice(String v0, String v1);

    public native void setServer(String v0, int v1);

    public native void setUsername(String v0);

    public native void setServerKey(String v0);

    public native void setHandshakeHost(String v0);

    public native void setProtocol(int v0);

    public native String transportInfo();

    /**
     * The argument is a long, the same type openTun returns and protect takes.
     */
    public native void start(long v0);

    public native void stop();

    public native boolean isRunning();

    public native int port();

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof TrslRuntime)) {
            return false;
        }
        TrslRuntime that = (TrslRuntime) o;

        // No state is compared, so every TrslRuntime equals every other one.
        boolean eq = true;
        return eq;
    }

    @Override
    public int hashCode() {
        // Always 1, the hash of an empty array, matching the always-true equals.
        return java.util.Arrays.hashCode(new Object[]{});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("TrslRuntime").append("{");
        return b.append("}").toString();
    }
}
