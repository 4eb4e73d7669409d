/*
 * Turns a drawable resource into a blurred bitmap sized from the display, and keeps results in a
 * shared LRU cache keyed by resource, size, strength and night mode. forBackground renders the
 * drawable center-cropped into a new ARGB_8888 bitmap and derives a radius with stackRadius. It
 * then blurs the bitmap in place with FrostNative when that library loads, and otherwise with a
 * scale-down-and-up fallback. A cache hit returns the same bitmap instance until it is evicted or
 * clearCache runs.
 */
package io.nekohasekai.sagernet.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import kotlin.ranges.RangesKt;

/**
 * Produces a blurred bitmap of a drawable resource for use as a background.
 */
public final class FrostBitmap {
    private FrostBitmap() {}

    public static final FrostBitmap INSTANCE = new FrostBitmap();

    /**
     * Capacity is counted in KiB because sizeOf divides each byte count by 1024: a 594x1280
     * ARGB_8888 entry costs 2970 of the 16384 units, so five such entries fit.
     */
    private static final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>(16 * 1024) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount() / 1024;
                }
            };

    /**
     * Maps a blur strength of 0..100 to a stack blur radius (0 means no blur).
     */
    public int stackRadius(int blur0to100) {
        // Squaring the normalized strength keeps low settings gentle: 50 gives 0.25 and
        // round(0.25*21+1) = 6, 100 gives 22, and 1 gives 1, so any positive input yields at least
        // 1.
        final float normalized = RangesKt.coerceIn(blur0to100, 0, 100) / 100f;
        if (normalized <= 0f) return 0;
        final float depth = normalized * normalized;
        return RangesKt.coerceIn(
                Math.round(depth * 21f + 1f),
                1,
                22);
    }

    public void clearCache() {
        cache.evictAll();
    }

    /** @param blur strength 0..100; 0 returns null (no blur) */
    public @Nullable Bitmap forBackground(@NonNull Context ctx, int bgRes, int blur) {
        if (blur <= 0 || bgRes == 0) return null;
        final int m = RangesKt.coerceIn(blur, 1, 100);
        final DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // At 55%, a 1080x2400 display gives 594x1320, which the clamps below turn into 594x1280.
        final int screenW = Math.round(dm.widthPixels * 0.55f);
        final int screenH = Math.round(dm.heightPixels * 0.55f);
        // Night-mode bits are part of the key so light and dark variants are cached separately.
        final int uiNight = ctx.getResources().getConfiguration().uiMode &
                android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        final int screenWi = RangesKt.coerceIn(screenW, 220, 720);
        final int screenHi = RangesKt.coerceIn(screenH, 320, 1280);
        final String key = "n2|" + bgRes + "|" + screenWi + "|" + screenHi + "|" + m + "|" + uiNight;
        final Bitmap hit = cache.get(key);
        // A recycled entry counts as a miss and is rebuilt and replaced under the same key.
        if (hit != null && !hit.isRecycled()) return hit;

        final Drawable d = ContextCompat.getDrawable(ctx, bgRes);
        if (d == null) return null;

        final Bitmap scaled = drawableToBitmap(d, screenWi, screenHi);
        if (scaled == null) return null;

        // When a blur reports failure, only a recycled bitmap aborts; otherwise the bitmap is
        // cached and returned as it stands.
        final int r = stackRadius(m);
        final FrostNative nativeLib = FrostNative.INSTANCE;
        if (nativeLib.getAvailable()) {
            if (!nativeLib.stackBlur(scaled, r)) {
                if (scaled.isRecycled()) return null;
            }
        } else {
            if (!softDownsampleBlur(scaled, r)) {
                if (scaled.isRecycled()) return null;
            }
        }
        cache.put(key, scaled);
        return scaled;
    }

    /** Cover-crop + center to fit {@code wTarget x hTarget}. */
    private @Nullable Bitmap drawableToBitmap(@NonNull Drawable d, int wTarget, int hTarget) {
        try {
            final Bitmap out = Bitmap.createBitmap(wTarget, hTarget, Bitmap.Config.ARGB_8888);
            final Canvas c = new Canvas(out);
            final int iw = d.getIntrinsicWidth();
            final int ih = d.getIntrinsicHeight();
            if (iw <= 0 || ih <= 0) {
                d.setBounds(0, 0, wTarget, hTarget);
                d.draw(c);
                return out;
            }
            // The larger ratio covers the whole target and crops evenly: a 1000x1000 drawable
            // drawn into 594x1280 scales by 1.28 to 1280x1280 at x = -343.
            final float scale = Math.max(
                    wTarget / (float) iw,
                    hTarget / (float) ih);
            final int nw = Math.round(iw * scale);
            final int nh = Math.round(ih * scale);
            final int x = (wTarget - nw) / 2;
            final int y = (hTarget - nh) / 2;
            d.setBounds(x, y, x + nw, y + nh);
            d.draw(c);
            return out;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Fallback blur: scale down and back up with filtering. */
    private boolean softDownsampleBlur(@NonNull Bitmap bmp, int r) {
        try {
            // The factor is 1 + r/5 clamped to 2..8: radius 6 gives 2.2 and radius 22 gives 5.4,
            // shrinking a 594-pixel width to 270 or 110 before the filtered upscale smears detail.
            final float factor = Math.max(2f, Math.min(8f, 1f + r / 5f));
            final int w2 = Math.max(8, Math.round(bmp.getWidth() / factor));
            final int h2 = Math.max(8, Math.round(bmp.getHeight() / factor));
            final Bitmap small = Bitmap.createScaledBitmap(bmp, w2, h2, true);
            final Bitmap blurred = Bitmap.createScaledBitmap(
                    small, bmp.getWidth(), bmp.getHeight(), true);
            // createScaledBitmap may return its source when the sizes match, so small is recycled
            // only when it is a separate object.
            if (small != blurred && !small.isRecycled()) small.recycle();
            new Canvas(bmp).drawBitmap(blurred, 0f, 0f, null);
            if (!blurred.isRecycled()) blurred.recycle();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
