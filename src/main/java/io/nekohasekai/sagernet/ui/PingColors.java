/*
 * Maps a round-trip time in milliseconds to one of three ping colour resources, using the two
 * public thresholds. INSTANCE is the one shared object.
 */
package io.nekohasekai.sagernet.ui;

import androidx.annotation.ColorRes;

import io.nekohasekai.sagernet.R;

/** Shared RTT bands mapped to ping colour resources (see {@link #colorRes(int)}). */
public final class PingColors {

    public static final int GOOD_MAX_MS = 750;
    public static final int MID_MAX_MS = 1500;
    public static final PingColors INSTANCE = new PingColors();

    private PingColors() {
    }

    @ColorRes
    public final int colorRes(int pingMs) {
        // Both bounds are inclusive: 750 is good, 751 to 1500 is mid, and 1501 and above is bad.
        // Zero and negative values fall in the good band.
        if (pingMs <= GOOD_MAX_MS) {
            return R.color.modern_ping_good;
        } else if (pingMs <= MID_MAX_MS) {
            return R.color.modern_ping_mid;
        } else {
            return R.color.modern_ping_bad;
        }
    }
}
