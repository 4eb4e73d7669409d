/*
 * Entry point to a native library: static native functions plus nested proxy classes that let
 * native objects stand in for Java interfaces. Loading this class runs Seq.touch() and then
 * _init(), and other wrapper types call touch() to make sure that has happened first. Each nested
 * proxy holds a refnum, registers it with Seq.trackGoRef on construction, and implements its
 * interface with native methods, so a native object can be handed to Java code that expects that
 * interface.
 */
package libcore;

import go.Seq;

public abstract class Libcore {

    /**
     * The private constructor together with abstract prevents any instance from being made; only
     * the static members are used.
     */
    private Libcore() {}

    /**
     * The empty body is deliberate: calling it is enough to trigger this class's static
     * initializer.
     */
    public static void touch() {}

    static {
        // Seq is set up before _init runs, so the native side can rely on it.
        Seq.touch();
        _init();
    }
    private static native void _init();

    /**
     * The last three parameters are Java interface types, so callers can pass Java implementations
     * in, or proxies from this class.
     */
    public static native void initCore(String v0, String v1, String v2, String v3, int v4, boolean v5, NB4AInterface v6, BoxPlatformInterface v7, LocalDNSTransport v8);

    public static native void stopIosXray();

    public static native void startIosXray(int v0, String v1, String v2, int v3, int v4, boolean v5, boolean v6);

    public static native boolean isIosXrayRunning();

    public static native String applyTrslBalancers(String v0, String v1, String v2);

    public static native String bindTrslBalancers(String v0, String v1);

    public static native long iosTunnelTraffic(String v0);

    public static native int getTunnelFileDescriptor();

    /**
     * Returns a BoxInstance of the kind that urlTest takes as its first argument.
     */
    public static native BoxInstance newSingBoxInstance(String v0, LocalDNSTransport v1);

    public static native void forceGc();

    public static native String versionBox();

    public static native String versionXray();

    public static native int urlTest(BoxInstance v0, String v1, int v2);

    public static native int desktopUrlTest(String v0, int v1);

    public static native void resetAllConnections(boolean v0);

    public static native void unzip(String v0, String v1);

    public static native void unxz(String v0, String v1);

    public static native void initDesktopCore(String v0, String v1, String v2, boolean v3);

    public static native void startXraySidecar(String v0);

    public static native void stopXraySidecar();

    public static native String xraySidecarCurrentOutboundTag();

    public static native int xraySidecarUrlTest(String v0, int v1, int v2);

    public static native long xraySidecarQueryStats(String v0, String v1);

    public static native void stopDesktop();

    public static native boolean isDesktopRunning();

    public static native void startDesktop(String v0, String v1);

    public static native long desktopQueryStats(String v0, String v1);

    public static native String desktopDirectHTTP(String v0);

    public static native void nekoLogClear();

    public static native HTTPClient newHttpClient();

    /**
     * The digest comes back as raw bytes, whereas sha256Hex returns a String.
     */
    public static native byte[] sha1(byte[] v0);

    public static native String sha256Hex(byte[] v0);

    public static native void nekoLogPrintln(String v0);

    /**
     * A static alternative to the IsolatedXray(String) constructor, which reaches native code
     * through __NewIsolatedXray.
     */
    public static native IsolatedXray newIsolatedXray(String v0);

    public static native StunResult stunTest(String v0);

    public static native OlcRtcRuntime newOlcRtcRuntime();

    public static native String trslTransports();

    /**
     * Returns the TrslXray wrapper, which exposes config() and stop().
     */
    public static native TrslXray prepareTrslXray(String v0);

    public static native TrslRuntime newTrslRuntime();

    /**
     * Proxy for NB4AInterface; calls through either method run on the native side.
     */
    public static final class proxyNB4AInterface implements Seq.Proxy, NB4AInterface {
        private final int refnum;

        /**
         * Adopts a refnum given by native code and registers this wrapper for it.
         */
        public proxyNB4AInterface(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        @Override public native boolean useOfficialAssets();

        @Override public native void selector_OnProxySelected(String selectedTag, String tagMap);

    }

    /**
     * Proxy for LocalDNSTransport, the type also passed into initCore and newSingBoxInstance.
     */
    public static final class proxyLocalDNSTransport implements Seq.Proxy, LocalDNSTransport {
        private final int refnum;

        public proxyLocalDNSTransport(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        @Override public native boolean raw();

        @Override public native long networkHandle();

        @Override public native void exchange(ExchangeContext v0, byte[] v1);

        @Override public native void lookup(ExchangeContext v0, String v1, String v2);

    }

    /**
     * Proxy for HTTPResponse, which is what proxyHTTPRequest.execute returns.
     */
    public static final class proxyHTTPResponse implements Seq.Proxy, HTTPResponse {
        private final int refnum;

        public proxyHTTPResponse(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        @Override public native StringBox getContentString();

        @Override public native StringBox getHeader(String v0);

        @Override public native byte[] getContent();

        @Override public native void writeTo(String v0);

    }

    /**
     * Proxy for HTTPRequest; the setters and execute() all go to the native object behind refnum.
     */
    public static final class proxyHTTPRequest implements Seq.Proxy, HTTPRequest {
        private final int refnum;

        public proxyHTTPRequest(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        @Override public native void setURL(String v0);

        @Override public native void setMethod(String v0);

        @Override public native void setHeader(String v0, String v1);

        @Override public native void setContent(byte[] v0);

        @Override public native void setContentString(String v0);

        @Override public native void setUserAgent(String v0);

        @Override public native void allowInsecure();

        @Override public native HTTPResponse execute();

    }

    /**
     * Proxy for HTTPClient, the type that newHttpClient returns; newRequest returns an
     * HTTPRequest.
     */
    public static final class proxyHTTPClient implements Seq.Proxy, HTTPClient {
        private final int refnum;

        public proxyHTTPClient(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        @Override public native void close();

        @Override public native void trySocks5(int v0);

        @Override public native void tryH3Direct();

        @Override public native void pinnedTLS12();

        @Override public native void restrictedTLS();

        @Override public native void modernTLS();

        @Override public native void pinnedSHA256(String v0);

        @Override public native HTTPRequest newRequest();

        @Override public native void keepAlive();

    }

    /**
     * Proxy for Func, whose single invoke method has no arguments and no result.
     */
    public static final class proxyFunc implements Seq.Proxy, Func {
        private final int refnum;

        public proxyFunc(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        @Override public native void invoke();

    }

    /**
     * Proxy for BoxPlatformInterface, one of the interface arguments that initCore takes.
     */
    public static final class proxyBoxPlatformInterface implements Seq.Proxy, BoxPlatformInterface {
        private final int refnum;

        public proxyBoxPlatformInterface(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        @Override public native long openTun(String v0, String v1);

        @Override public native int findConnectionOwner(int v0, String v1, int v2, String v3, int v4);

        @Override public native String packageNameByUid(int v0);

        @Override public native int uidByPackageName(String v0);

        @Override public native String wifiState();

        @Override public native boolean useProcFS();

        @Override public native void autoDetectInterfaceControl(int v0);

    }


    /**
     * Native-backed OlcRtcSocketProtector; protect receives a file descriptor as a long.
     */
    public static final class proxyOlcRtcSocketProtector implements Seq.Proxy, OlcRtcSocketProtector {
        private final int refnum;

        public proxyOlcRtcSocketProtector(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        @Override public native boolean protect(long fd);
    }

}
