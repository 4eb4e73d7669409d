package io.nekohasekai.sagernet.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

public final class HomeEffects {
    public static final HomeEffects INSTANCE = new HomeEffects();

    /**
     * This value is shared by all callers and is never reset. The Context of later calls is
     * ignored.
     */
    private static Boolean cachedStrong;

    private HomeEffects() {
    }

    // Whether the device can afford heavier home-screen effects. Low RAM / few cores fall back
    // to plain UI. The result is memoised and frozen for the process.
    private static boolean strongDevice(@NonNull Context context) {
        Boolean cached = cachedStrong;
        if (cached != null) return cached;
        boolean strong = false;
        ActivityManager am = ContextCompat.getSystemService(context, ActivityManager.class);
        // A missing ActivityManager or a low-RAM device is cached as weak.
        if (am != null && !am.isLowRamDevice()) {
            ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mem);
            double totalGiB = mem.totalMem / (1024.0 * 1024.0 * 1024.0);
            int cores = Runtime.getRuntime().availableProcessors();
            // These limits are lower than the Liquid Glass limits. 3.5 GiB with 8 cores counts as
            // strong, while 4 GiB with 4 cores does not.
            strong = totalGiB >= 3.0 && (cores >= 6 || totalGiB >= 6.0);
        }
        cachedStrong = strong;
        return strong;
    }

    public static boolean richAnimations(@NonNull Context context) {
        if (!strongDevice(context)) return false;
        // Battery saver and the animation scale are read again on every call, so changing them
        // takes effect without a restart.
        PowerManager pm = ContextCompat.getSystemService(context, PowerManager.class);
        if (pm != null && pm.isPowerSaveMode()) return false;
        // Respect the platform "Remove animations" / disabled animation scale accessibility path.
        float scale = Settings.Global.getFloat(context.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f);
        // The setting falls back to 1.0 when absent, so only an explicit scale of 0 turns effects
        // off.
        return scale > 0f;
    }
}
