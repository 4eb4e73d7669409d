/*
 * Draws a square colour field for one hue and lets the user pick saturation and brightness by
 * touch. All state lives in the hsv array: the constructor fills it from the starting colour,
 * setColor overwrites it, setHue changes index 0, and touches change indexes 1 and 2. Each of
 * these changes calls invalidate, so onDraw repaints from the array. When the changed callback is
 * set, it receives the resulting ARGB colour after setHue and after each touch, but not after the
 * constructor or setColor.
 */
package io.nekohasekai.sagernet.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;

/**
 * HSV field: horizontal = saturation, vertical = brightness; hue fixed from {@link #setHue(float)}.
 */
final class PaletteSquare extends View {

    /**
     * Holds hue in degrees at index 0 and saturation and brightness in 0..1 at indexes 1 and 2, as
     * Color.colorToHSV writes them. The array is final and is only updated in place.
     */
    private final float[] hsv;
    private final Paint paint;
    private Function1<Integer, Unit> changed;

    public PaletteSquare(Context context, int color) {
        super(context);
        float[] buf = new float[3];
        Color.colorToHSV(color, buf);
        this.hsv = buf;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public float getHue() {
        return hsv[0];
    }

    public void setHue(float h) {
        hsv[0] = h;
        invalidate();
        if (changed != null) {
            changed.invoke(Color.HSVToColor(hsv));
        }
    }

    public void setColor(int color) {
        Color.colorToHSV(color, hsv);
        invalidate();
    }

    public Function1<Integer, Unit> getChanged() {
        return changed;
    }

    public void setChanged(Function1<Integer, Unit> changed) {
        this.changed = changed;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The pure hue at full saturation and brightness is the right-hand end of the first
        // gradient, so the left edge is white (saturation 0) and the right edge is the bare hue.
        int rgb = Color.HSVToColor(new float[]{hsv[0], 1f, 1f});
        paint.setShader(new LinearGradient(0, 0, getWidth(), 0, Color.WHITE, rgb, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        // A second pass lays transparent-to-opaque black from top to bottom over each column,
        // darkening it toward brightness 0 at the bottom edge.
        paint.setShader(new LinearGradient(0, 0, 0, getHeight(), 0x00000000, 0xFF000000, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        paint.setColor(Color.WHITE);
        // The ring maps back from hsv. In a 200 by 100 view, saturation 0.25 and brightness 0.75
        // place it at x 50 and y 25.
        float cx = hsv[1] * getWidth();
        float cy = (1f - hsv[2]) * getHeight();
        canvas.drawCircle(cx, cy, 10f, paint);
        // The same Paint is reused on every draw, so the fill style is restored for the next
        // frame's gradient passes.
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Keeps a parent, such as a scrolling container, from taking over the drag until
                // the finger lifts or the gesture is cancelled.
                getParent().requestDisallowInterceptTouchEvent(true);
                // Touches outside the view are clamped, so dragging past the left edge gives
                // saturation 0 and dragging past the bottom gives brightness 0. A touch at y 25 in
                // a 100-high view gives brightness 0.75.
                float s = RangesKt.coerceIn(event.getX() / getWidth(), 0f, 1f);
                float v = 1f - RangesKt.coerceIn(event.getY() / getHeight(), 0f, 1f);
                hsv[1] = s;
                hsv[2] = v;
                if (changed != null) {
                    changed.invoke(Color.HSVToColor(hsv));
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            // Other actions are consumed as well, so the whole gesture stays with this view.
            default:
                return true;
        }
    }
}
