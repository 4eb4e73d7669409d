package io.nekohasekai.sagernet.widget;

import kotlin.ranges.RangesKt;

/**
 * Native stack blur; the library is loaded on demand in a try/catch so the app never
 * crashes on devices without it.
 */
public final class FrostNative {
    private FrostNative() {}

    public static final FrostNative INSTANCE = new FrostNative();

    /**
     * Volatile so the unsynchronized first check in ensureLoaded sees the value written inside the
     * lock.
     */
    private static volatile boolean loaded = false;

    /**
     * A failed load leaves loaded false, so every later call tries loadLibrary again.
     */
    private void ensureLoaded() {
        if (loaded) return;
        synchronized (this) {
            if (loaded) return;
            boolean ok;
            try {
                System.loadLibrary("trueslash_frost");
                ok = true;
            } catch (Throwable t) {
                ok = false;
            }
            loaded = ok;
        }
    }

    public boolean getAvailable() {
        ensureLoaded();
        return loaded;
    }

    private static native boolean nativeStackBlur(android.graphics.Bitmap bitmap, int radius);

    /**
     * @return false when native is unavailable or the bitmap is unsuitable, otherwise the
     * result of the native stack blur
     */
    public boolean stackBlur(android.graphics.Bitmap bitmap, int radius) {
        if (!getAvailable()) return false;
        // The native call only gets a live, mutable ARGB_8888 bitmap. Anything else returns false
        // with the bitmap untouched.
        if (bitmap.isRecycled() || !bitmap.isMutable()) return false;
        if (bitmap.getConfig() != android.graphics.Bitmap.Config.ARGB_8888) {
            return false;
        }
        // The radius is clamped to 1..64 before crossing into native code.
        final int r = RangesKt.coerceIn(radius, 1, 64);
        return nativeStackBlur(bitmap, r);
    }
}
