/*
 * Stand-in for TextScroller of the editorkit library (com.blacksquircle.ui:editorkit), which no
 * registry here serves: a thin bar beside a TextProcessor that shows which part of its text is in
 * view and scrolls it when dragged.
 */
package com.blacksquircle.ui.editorkit.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TextScroller extends View {

    private final Paint paint = new Paint();
    private TextProcessor editor;

    public TextScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
    }

    public void attachTo(TextProcessor editor) {
        this.editor = editor;
        editor.getViewTreeObserver().addOnScrollChangedListener(this::invalidate);
    }

    /** How far the editor can scroll, or 0 when its text fits or is not laid out. */
    private int scrollRange() {
        Layout layout = editor == null ? null : editor.getLayout();
        if (layout == null) return 0;
        return Math.max(0, layout.getHeight() + editor.getTotalPaddingTop()
                + editor.getTotalPaddingBottom() - editor.getHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (8 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(width, getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int range = scrollRange();
        if (range == 0) return;
        float total = range + editor.getHeight();
        float top = getHeight() * editor.getScrollY() / total;
        canvas.drawRect(0, top, getWidth(), top + getHeight() * editor.getHeight() / total, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int range = scrollRange();
        if (range == 0) return false;
        float fraction = Math.min(1f, Math.max(0f, event.getY() / getHeight()));
        editor.scrollTo(0, (int) (range * fraction));
        return true;
    }
}
