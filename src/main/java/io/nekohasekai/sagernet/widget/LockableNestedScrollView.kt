/*
 * Wraps NestedScrollView with a switch, isScrollingEnabled, that turns it into a plain container.
 * While the switch is off, the touch, fling and nested-scroll callbacks and the canScroll queries
 * either return early or report false, and scrollTo pins the offset at the origin. The measuring
 * overrides also size the child to exactly the viewport height, so its content cannot overflow.
 * Flipping the switch resets the offset, toggles nested scrolling with the parent and requests a
 * layout, which is what makes the measuring overrides take effect.
 */
package io.nekohasekai.sagernet.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.NestedScrollView

class LockableNestedScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : NestedScrollView(context, attrs) {

    /**
     * Defaults to true, so the view acts as an ordinary NestedScrollView until locked; assigning
     * the current value again returns early and skips the relayout.
     */
    var isScrollingEnabled: Boolean = true
        set(value) {
            if (field == value) return

            // The field is written before scrollTo(0, 0) runs below, so the overridden scrollTo
            // already sees the locked state and resets the offset through its own branch.
            field = value

            if (!value) {
                // Deactivating: Stop scrolling and detach from parent
                scrollTo(0, 0)
                isNestedScrollingEnabled = false
            } else {
                // Activating: Reconnect
                isNestedScrollingEnabled = true
            }

            // Request layout so NestedScrollView recalculates height based on content
            requestLayout()
        }

    override fun canScrollHorizontally(direction: Int): Boolean {
        // Reporting false while locked tells callers there is no room to scroll, even when the
        // content is taller than the view.
        return isScrollingEnabled && super.canScrollHorizontally(direction)
    }

    override fun canScrollVertically(direction: Int): Boolean {
        return isScrollingEnabled && super.canScrollVertically(direction)
    }

    /**
     * Both the legacy and the typed nested-scroll overloads are guarded, since a descendant may
     * call either form.
     */
    override fun onStartNestedScroll(child: View, target: View, axes: Int): Boolean {
        return isScrollingEnabled && super.onStartNestedScroll(child, target, axes)
    }

    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray) {
        if (!isScrollingEnabled) return
        super.onNestedPreScroll(target, dx, dy, consumed)
    }

    override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int) {
        if (!isScrollingEnabled) return
        super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed)
    }

    override fun onStartNestedScroll(child: View, target: View, axes: Int, type: Int): Boolean {
        return isScrollingEnabled && super.onStartNestedScroll(child, target, axes, type)
    }

    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        if (!isScrollingEnabled) return
        super.onNestedPreScroll(target, dx, dy, consumed, type)
    }

    override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int) {
        if (!isScrollingEnabled) return
        super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type)
    }

    override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int, consumed: IntArray) {
        if (!isScrollingEnabled) return
        super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed)
    }

    /**
     * Not intercepting while locked lets touches reach the children, and onTouchEvent returning
     * false leaves the event unconsumed.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return isScrollingEnabled && super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return isScrollingEnabled && super.onTouchEvent(ev)
    }

    override fun fling(velocityY: Int) {
        if (!isScrollingEnabled) return
        super.fling(velocityY)
    }

    /**
     * While locked, any requested position is discarded and the view snaps back to the origin, for
     * example scrollTo(0, 300) from (0, 120) ends at (0, 0); the non-zero check skips a redundant
     * super call.
     */
    override fun scrollTo(x: Int, y: Int) {
        if (!isScrollingEnabled) {
            if (scrollX != 0 || scrollY != 0) {
                super.scrollTo(0, 0)
            }
            return
        }
        super.scrollTo(x, y)
    }

    /**
     * When locked, the parent's usual measuring is replaced by measureChildExact with no used
     * space.
     */
    override fun measureChild(child: View, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) {
        if (!isScrollingEnabled) {
            measureChildExact(child, parentWidthMeasureSpec, parentHeightMeasureSpec, 0, 0)
        } else {
            super.measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec)
        }
    }

    override fun measureChildWithMargins(
        child: View,
        parentWidthMeasureSpec: Int,
        widthUsed: Int,
        parentHeightMeasureSpec: Int,
        heightUsed: Int
    ) {
        if (!isScrollingEnabled) {
            // Margins are added to the used space so the exact height leaves room for them; this
            // path expects the child to carry MarginLayoutParams.
            val lp = child.layoutParams as ViewGroup.MarginLayoutParams
            val totalWidthUsed = widthUsed + lp.leftMargin + lp.rightMargin
            val totalHeightUsed = heightUsed + lp.topMargin + lp.bottomMargin
            measureChildExact(child, parentWidthMeasureSpec, parentHeightMeasureSpec, totalWidthUsed, totalHeightUsed)
        } else {
            super.measureChildWithMargins(
                child,
                parentWidthMeasureSpec,
                widthUsed,
                parentHeightMeasureSpec,
                heightUsed
            )
        }
    }

    // Measures the child to exactly fill the available height, so nothing can scroll.
    private fun measureChildExact(
        child: View,
        parentWidthMeasureSpec: Int,
        parentHeightMeasureSpec: Int,
        widthUsed: Int,
        heightUsed: Int
    ) {
        val lp = child.layoutParams
        val horizontalPadding = paddingLeft + paddingRight
        val verticalPadding = paddingTop + paddingBottom
        
        // Width still follows the normal ViewGroup rules, built from the child's own layout width
        // minus padding and used width.
        val childWidthMeasureSpec = getChildMeasureSpec(
            parentWidthMeasureSpec,
            horizontalPadding + widthUsed,
            lp.width
        )
        
        // Height ignores the child's requested size. For example, an 800px parent spec with 16px
        // top and bottom padding and 8px of margins gives an EXACTLY 760px child, clamped to 0
        // when padding and margins exceed the size.
        val availableHeight = (MeasureSpec.getSize(parentHeightMeasureSpec) - verticalPadding - heightUsed).coerceAtLeast(0)
        val childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY)
        
        child.measure(childWidthMeasureSpec, childHeightMeasureSpec)
    }
}
