/*
 * Decides from the API level, the low-RAM flag, total memory and core count whether Liquid Glass
 * visuals should be on by default.
 */
package io.nekohasekai.sagernet.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

public final class DeviceCapability {
    public static final DeviceCapability INSTANCE = new DeviceCapability();

    private DeviceCapability() {
    }

    // True when the device is strong enough that Liquid Glass visuals can be defaulted on.
    public final boolean recommendLiquidGlass(@NonNull Context context) {
        // API 31 is Android 12, so older releases always get false.
        if (Build.VERSION.SDK_INT < 31) return false;
        ActivityManager am = ContextCompat.getSystemService(context, ActivityManager.class);
        if (am == null) return false;
        if (am.isLowRamDevice()) return false;
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memInfo);
        double totalGiB = memInfo.totalMem / (1024.0 * 1024.0 * 1024.0);
        int cores = Runtime.getRuntime().availableProcessors();
        if (totalGiB < 4.0) return false;
        // Between 4 and 6 GiB, six or more cores are required: 5 GiB with 8 cores passes and 5 GiB
        // with 4 cores fails. From 6 GiB up, any core count passes.
        if (cores < 6 && totalGiB < 6.0) return false;
        return true;
    }
}
