/*
 * Probes an olcRTC profile by running the native runtime's check and returns the latency it
 * reports. checkOrThrow normalizes the bean and requires a valid key and a room. It binds the
 * process to the active upstream network if there is one, then makes up to ATTEMPTS tries, each on
 * a fresh local port; the first positive latency returns at once. Every exit undoes the process
 * binding unless shouldKeepBound asked to keep it. check wraps checkOrThrow and turns any failure
 * into null.
 */
package io.nekohasekai.sagernet.fmt.olcrtc;

import android.net.Network;

import io.nekohasekai.sagernet.ktx.ConnectDiag;
import io.nekohasekai.sagernet.ktx.UtilsKt;

import java.net.ServerSocket;

import kotlin.text.StringsKt;

import libcore.Libcore;
import libcore.OlcRtcRuntime;

public final class OlcRtcChecker {

    public static final OlcRtcChecker INSTANCE = new OlcRtcChecker();
    /**
     * Passed to the runtime on each attempt, so a probe that fails every time can take about 50 s
     * plus setup.
     */
    private static final long CHECK_TIMEOUT_MS = 25_000L;
    private static final int ATTEMPTS = 2;

    private OlcRtcChecker() {
    }

    public static Long check(OlcRtcBean bean) {
        try {
            return checkOrThrow(bean);
        } catch (Throwable th) {
            return null;
        }
    }

    public static long checkOrThrow(OlcRtcBean bean) {
        OlcRtcNormalize.INSTANCE.normalizeOlcRtc(bean);
        String key = bean.encryptionKey;
        // A null key is checked as an empty string, so it fails; the message reports the key's
        // length.
        if (!OlcRtcNormalize.INSTANCE.isValidEncryptionKey(key != null ? key : "")) {
            String encryptionKey = bean.encryptionKey;
            throw new IllegalStateException(OlcRtcErrors.INSTANCE.describe(new IllegalStateException(
                    "invalid key length " + (encryptionKey != null ? encryptionKey.length() : 0) + ", want 64 hex chars")));
        }
        if (StringsKt.isBlank(bean.roomId)) {
            throw new IllegalStateException(OlcRtcErrors.INSTANCE.describe(new IllegalStateException("room required")));
        }
        String provider = bean.provider;
        String runtimeProvider = OlcRtcNormalize.INSTANCE.runtimeProvider(provider != null ? provider : "");
        String room = StringsKt.isBlank(bean.roomId) ? bean.serverAddress : bean.roomId;
        String encryptionKey2 = bean.encryptionKey;
        // Only the first 8 key characters go into the logs.
        String keyPrefix = StringsKt.take(encryptionKey2 != null ? encryptionKey2 : "", 8);
        Network nw = OlcRtcUpstream.INSTANCE.findActive();
        // Decided before binding, from the network's own capabilities.
        boolean keepBound = nw != null && OlcRtcNetworkBind.INSTANCE.shouldKeepBound(nw);
        boolean bound = false;
        if (nw != null) {
            bound = OlcRtcNetworkBind.INSTANCE.bindUpstream(nw);
        }
        Throwable lastError = null;
        for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
            try {
                // Reserve a free local port, then release it for the runtime to use
                int localPort;
                // Port 0 asks the system for a free port; the socket closes at once so that the
                // runtime can bind that number.
                try (ServerSocket serverSocket = new ServerSocket(0)) {
                    localPort = serverSocket.getLocalPort();
                }
                Long latency = null;
                Throwable error = null;
                // Runtime failures are caught here instead of thrown, so the loop goes on to the
                // next attempt.
                try {
                    OlcRtcRuntime runtime = Libcore.newOlcRtcRuntime();
                    runtime.setDNS("1.1.1.1:53");
                    latency = runtime.check(runtimeProvider, bean.transport, room, OlcRtcDeviceId.INSTANCE.hwid(),
                            bean.encryptionKey, localPort, CHECK_TIMEOUT_MS, bean.vp8Fps, bean.vp8Batch);
                } catch (Throwable th) {
                    error = th;
                }
                if (error != null) {
                    ConnectDiag.INSTANCE.w("olcrtc_probe_failed", "attempt=" + (attempt + 1) + "/" + ATTEMPTS + " provider=" + runtimeProvider + " room=" + room + " key=" + keyPrefix + "… vp8=" + bean.vp8Fps + "/" + bean.vp8Batch + " | " + UtilsKt.getReadableMessage(error), error);
                    lastError = error;
                }
                // A null, zero or negative result counts as a failed try even without an
                // exception, and lastError then keeps its earlier value.
                if (latency != null && latency > 0) {
                    ConnectDiag.INSTANCE.w("olcrtc_probe_ok", "provider=" + runtimeProvider + " room=" + room + " latencyMs=" + latency);
                    if (bound && !keepBound) {
                        OlcRtcNetworkBind.INSTANCE.unbind();
                    }
                    return latency;
                }
            } catch (Throwable th) {
                // Only errors outside the runtime call, such as opening the socket, reach this
                // point; they end the probe at once without a retry.
                if (bound && !keepBound) {
                    OlcRtcNetworkBind.INSTANCE.unbind();
                }
                throw sneakyThrow(th);
            }
        }
        if (bound && !keepBound) {
            OlcRtcNetworkBind.INSTANCE.unbind();
        }
        // When no try threw, lastError is null and a generic message is described instead.
        String describe = OlcRtcErrors.INSTANCE.describe(lastError == null ? new IllegalStateException("olcRTC probe failed") : lastError);
        throw new IllegalStateException(describe, lastError);
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Java erases T, so the cast does nothing at run time; the RuntimeException return type
        // lets callers write throw sneakyThrow(th), which ends the path for the compiler.
        throw (T) thrown;
    }
}
