/*
 * Paints a frosted panel by copying, from the blurred buffer GlassBlurEngine keeps for the host,
 * the region lying under the host view, clipped to a rounded rect, then adds a tint fill and an
 * optional inset stroke. The engine supplies the buffer, the blur root, the downscale factor and
 * whether offsets use screen or window coordinates, and the constructor registers the host with
 * it. Each draw recomputes the host's offset from the root, so the panel follows the host as it
 * moves.
 */
package io.nekohasekai.sagernet.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.ranges.RangesKt;

/**
 * A "glass" drawable: draws the part of the shared blurred buffer from
 * {@link GlassBlurEngine} that lies under the host view, clipped to a rounded rect,
 * then a tint overlay and an optional stroke.
 */
public final class GlassBlurDrawable extends Drawable {

    /**
     * Filtering smooths the buffer, which is drawn upscaled by the engine's scale.
     */
    private final @NonNull Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final @NonNull Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final @NonNull Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG) {{ setStyle(Paint.Style.STROKE); }};
    private final @NonNull android.view.View host;
    private final float cornerRadiusPx;

    private int overlayColor;
    private float strokeWidthPx;
    private int strokeColor;

    /**
     * Scratch objects reused by every draw call.
     */
    private final @NonNull RectF rect = new RectF();
    private final @NonNull int[] hostLoc = new int[2];
    private final @NonNull int[] rootLoc = new int[2];
    private final @NonNull Rect src = new Rect();
    private final @NonNull Path clipPath = new Path();

    public GlassBlurDrawable(@NonNull android.view.View host, float cornerRadiusPx, int overlayColor) {
        this.host = host;
        this.cornerRadiusPx = cornerRadiusPx;
        this.overlayColor = overlayColor;
        // register the host with the shared blur engine
        io.nekohasekai.sagernet.widget.GlassBlurEngine.INSTANCE.registerHost(host);
        overlayPaint.setColor(this.overlayColor);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Never draw while the engine captures the blur root
        if (io.nekohasekai.sagernet.widget.GlassBlurEngine.INSTANCE.getCapturing()) return;
        
        rect.set(getBounds());
        final io.nekohasekai.sagernet.widget.GlassBlurEngine engine =
                io.nekohasekai.sagernet.widget.GlassBlurEngine.INSTANCE;
        final android.graphics.Bitmap bmp = engine.bufferFor(host);
        final android.view.View blurRoot = engine.getBlurRoot();
        int scale = engine.getScale();
        // Clamping to 1 keeps the divisions below from dividing by zero.
        if (scale < 1) scale = 1;

        if (bmp != null && !bmp.isRecycled() && blurRoot != null
                && engine.blurEnabled()) {
            // Offsets are taken in the coordinate space the engine's buffer uses
            if (engine.usesScreenCoords(host)) {
                host.getLocationOnScreen(hostLoc);
                blurRoot.getLocationOnScreen(rootLoc);
            } else {
                host.getLocationInWindow(hostLoc);
                blurRoot.getLocationInWindow(rootLoc);
            }
            // Offsets and sizes are divided by scale to reach buffer pixels: a host at (120, 400),
            // a root at (0, 80), scale 4 and 400x200 bounds give src (30, 80, 130, 130).
            final float xf = (float) ((hostLoc[0] - rootLoc[0]) / (float) scale);
            final float yf = (float) ((hostLoc[1] - rootLoc[1]) / (float) scale);
            final int bw = getBounds().width(), bh = getBounds().height();
            final float srcW = (float) (bw / (float) scale);
            final float srcH = (float) (bh / (float) scale);
            // Each edge is clamped to the buffer, so a host lying wholly outside it gets an empty
            // source, which the size test below skips.
            final int x = RangesKt.coerceIn(
                    (int) xf, 0, bmp.getWidth());
            final int y = RangesKt.coerceIn(
                    (int) yf, 0, bmp.getHeight());
            src.set(x, y,
                    RangesKt.coerceIn((int) (xf + srcW), 0, bmp.getWidth()),
                    RangesKt.coerceIn((int) (yf + srcH), 0, bmp.getHeight()));
            if (src.width() > 0 && src.height() > 0) {
                // Only the bitmap draw is clipped; saving and restoring around it leaves the
                // overlay and stroke unclipped.
                canvas.save();
                clipPath.reset();
                clipPath.addRoundRect(rect, cornerRadiusPx, cornerRadiusPx, Path.Direction.CW);
                canvas.clipPath(clipPath);
                canvas.drawBitmap(bmp, src, getBounds(), bitmapPaint);
                canvas.restore();
            }
        }
        // Tint overlay on top of the blurred backdrop
        final int overlayAlpha = overlayPaint.getAlpha();
        overlayPaint.setColor(overlayColor);
        overlayPaint.setAlpha(overlayAlpha);
        canvas.drawRoundRect(rect, cornerRadiusPx, cornerRadiusPx, overlayPaint);

        if (strokeWidthPx > 0f) {
            strokePaint.setColor(strokeColor);
            strokePaint.setStrokeWidth(strokeWidthPx);
            final float half = strokeWidthPx * 0.5f;
            // inset by half the stroke so it stays inside the bounds
            canvas.drawRoundRect(rect.left + half, rect.top + half, rect.right - half, rect.bottom - half,
                    cornerRadiusPx, cornerRadiusPx, strokePaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and the color filter reach only the overlay; the blurred bitmap and the stroke
        // ignore them.
        overlayPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter cf) {
        overlayPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void setOverlayColor(int color) {
        overlayColor = color;
        overlayPaint.setColor(overlayColor);
        invalidateSelf();
    }

    public void setStroke(int widthPx, int color) {
        // A width of 0 turns the stroke off, since draw strokes only when the width is positive.
        strokeWidthPx = widthPx;
        strokeColor = color;
        strokePaint.setStrokeWidth(strokeWidthPx);
        strokePaint.setColor(strokeColor);
        invalidateSelf();
    }
}
