/*
 * Wraps another drawable and draws it rotated about the center of its bounds by an angle set from
 * outside, with each setAngle call causing a redraw. Bounds, alpha, color filter, tint, state and
 * intrinsic size pass straight through to the inner drawable. As the inner drawable's callback,
 * this wrapper forwards its invalidation and scheduling requests to its own host.
 */
package io.nekohasekai.sagernet.widget;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Wraps a drawable and draws it rotated by a settable angle. */
public final class SpinDrawable extends Drawable implements Drawable.Callback {
    private final @NonNull Drawable inner;
    private float angle = 0f;

    public SpinDrawable(@NonNull Drawable inner) {
        this.inner = inner;
        // Registering as the callback routes the inner drawable's invalidate and schedule requests
        // through this wrapper, which reaches a view only once its own callback is set.
        inner.setCallback(this);
    }

    public float getAngle() {
        return angle;
    }

    /** Mutate the rotation angle in degrees. Triggers a redraw. */
    public void setAngle(float degrees) {
        angle = degrees;
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect r) {
        inner.setBounds(r);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        final Rect r = getBounds();
        final int saveCount = canvas.save();
        // Rotation uses exact float centers, so odd-sized bounds turn about their true middle;
        // restoreToCount then undoes the rotation even if the inner draw leaves extra saves.
        canvas.rotate(angle, r.exactCenterX(), r.exactCenterY());
        inner.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public void setAlpha(int alpha) {
        inner.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter cf) {
        inner.setColorFilter(cf);
    }

    @Override
    public int getIntrinsicWidth() {
        return inner.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return inner.getIntrinsicHeight();
    }

    @Override
    public int getOpacity() {
        return inner.getOpacity();
    }

    @Override
    public boolean isStateful() {
        return inner.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        return inner.setState(state);
    }

    @Override
    public void setTintList(ColorStateList tint) {
        inner.setTintList(tint);
    }

    @Override
    public void setTintMode(PorterDuff.Mode tintMode) {
        // A null mode is dropped rather than passed on, so the inner drawable keeps its current
        // mode.
        if (tintMode != null) inner.setTintMode(tintMode);
    }

    @Override
    public void invalidateDrawable(@NonNull Drawable who) {
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(@NonNull Drawable who, @NonNull Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(@NonNull Drawable who, @NonNull Runnable what) {
        unscheduleSelf(what);
    }
}
