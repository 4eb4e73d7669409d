/*
 * Draws a non-interactive glow that sits behind a control: a full-size radial-gradient halo plus
 * two oval outline rings stacked as children. setConnected drives the state: disconnecting fades
 * the halo out and resets the rings, while connecting fades the halo in and, when rich is asked
 * for, runs one AnimatorSet that breathes the halo and ripples the rings outward. That running set
 * is kept in loop, which setConnected checks to skip repeat calls, and it is cancelled on detach.
 * The gradient and the pivots depend on size, so they are rebuilt after sizing and layout.
 */
package io.nekohasekai.sagernet.widget

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.Property
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout

/**
 * Soft emerald glow behind the control with breathing shell rings.
 */
class PowerHaloView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    private val halo = View(context)
    private val rings = List(2) { View(context) }

    /**
     * Default colour until setAccent is called; the ring strokes are built from it in init.
     */
    private var accent = 0xFF00E676.toInt()
    private var on = false
    private var richWanted = false
    /**
     * Non-null only while the rich animation runs.
     */
    private var loop: AnimatorSet? = null

    init {
        isClickable = false
        isFocusable = false
        clipChildren = false
        clipToPadding = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(halo, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val density = resources.displayMetrics.density
        rings.forEach { ring ->
            ring.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            // Stroke is 2dp with a 2px floor: density 1.5 gives 3px, while density 0.75 gives 1.5,
            // truncated to 1 and raised to 2.
            setStroke((2f * density).toInt().coerceAtLeast(2), accent)
            }
            ring.alpha = 0f
            addView(ring, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        halo.alpha = 0f
    }

    fun getAccent(): Int = accent

    fun setAccent(color: Int) {
        if (accent == color) return
        accent = color
        val d = resources.displayMetrics.density
        rings.forEach { ring ->
            (ring.background as? GradientDrawable)?.setStroke(
                (2f * d).toInt().coerceAtLeast(2),
                color,
            )
        }
        // Returns early while width is 0; onSizeChanged rebuilds the halo with the new colour
        // later.
        buildHalo()
    }

    fun setConnected(connected: Boolean, rich: Boolean) {
        // A repeat call is skipped only if the running state already matches the request. Example:
        // already connected, not rich, loop null, then called with (true, false): loop != null is
        // false, and connected && rich is false, so it returns. After a detach cancels loop, a
        // (true, true) call is no longer the same and restarts.
        val sameVisual = connected == on && ((loop != null) == (connected && rich))
        if (sameVisual) return
        on = connected
        richWanted = rich
        loop?.cancel()
        loop = null
        if (!connected) {
            // The halo fades out, but the rings are reset at once.
            halo.animate().alpha(0f).setDuration(320).start()
            rings.forEach {
                it.animate().cancel()
                it.alpha = 0f
                it.scaleX = 1f
                it.scaleY = 1f
            }
            return
        }
        if (width > 0 && height > 0) {
            startConnectedVisuals(richWanted)
            return
        }
        // Already laid out with no pending layout, so no later pass would fire the listener; start
        // now.
        if (isLaidOut && !isLayoutRequested) {
            if (on) startConnectedVisuals(richWanted)
            return
        }
        // Not measured yet: start once the first layout pass has run.
        addOnLayoutChangeListener(object : OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int,
            ) {
                // Removed so the start runs only once, and on is checked again because a
                // disconnect may have come first.
                v.removeOnLayoutChangeListener(this)
                if (on) startConnectedVisuals(richWanted)
            }
        })
    }

    override fun onDetachedFromWindow() {
        // Stops the infinite animators while off-window; setConnected must be called again to
        // restart them.
        loop?.cancel()
        loop = null
        super.onDetachedFromWindow()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        syncPivots()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0 && h > 0) {
            buildHalo()
            syncPivots()
        }
    }

    private fun syncPivots() {
        val cx = width / 2f
        val cy = height / 2f
        if (width <= 0 || height <= 0) return
        halo.pivotX = cx
        halo.pivotY = cy
        rings.forEach {
            it.pivotX = cx
            it.pivotY = cy
        }
    }

    private fun buildHalo() {
        if (width <= 0) return
        // Keeps the RGB of the accent; the three stops below put in their own alpha, fading out to
        // fully transparent at the edge.
        val c = accent and 0x00FFFFFF
        halo.background = GradientDrawable().apply {
            gradientType = GradientDrawable.RADIAL_GRADIENT
            // For a width of 200px the radius is 100px, so the glow reaches the side edges.
            gradientRadius = width / 2f
            colors = intArrayOf(
                (0x61 shl 24) or c,
                (0x24 shl 24) or c,
                (0x00 shl 24) or c,
            )
        }
    }

    private fun startConnectedVisuals(rich: Boolean) {
        if (!on) return
        syncPivots()
        halo.scaleX = 1f
        halo.scaleY = 1f
        halo.animate().alpha(1f).setDuration(520).setInterpolator(DecelerateInterpolator()).start()
        if (!rich) {
            rings.forEach {
                it.alpha = 0f
                it.scaleX = 1f
                it.scaleY = 1f
            }
            return
        }
        // Keeps a second copy of the loop from running at once.
        if (loop != null) return
        val base = 0.66240007f
        val peak = 0.95040005f
        rings.forEach {
            it.scaleX = base
            it.scaleY = base
        }
        val breathe = AnimatorSet().apply {
            playTogether(
                pulse(halo, View.SCALE_X, 1f, 1.07f),
                pulse(halo, View.SCALE_Y, 1f, 1.07f),
            )
        }
        val ringMotions = rings.mapIndexed { i, ring ->
            val a = AnimatorSet().apply {
                playTogether(
                    ripple(ring, View.SCALE_X, base, peak),
                    ripple(ring, View.SCALE_Y, base, peak),
                    ripple(ring, View.ALPHA, 0.55f, 0f),
                )
            }
            // Ring 0 starts after 600ms and ring 1 after 2000ms; with a 2800ms ripple, the second
            // ring trails by half a cycle.
            a.startDelay = 600L + i * 1400L
            a
        }
        val all = AnimatorSet().apply {
            playTogether(listOf(breathe) + ringMotions)
        }
        all.start()
        loop = all
    }

    private fun pulse(view: View, prop: Property<View, Float>, a: Float, b: Float) =
        ObjectAnimator.ofFloat(view, prop, a, b).apply {
            // Reverse mode makes each full grow-and-shrink cycle 3200ms.
            duration = 1600L
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
        }

    private fun ripple(view: View, prop: Property<View, Float>, a: Float, b: Float) =
        ObjectAnimator.ofFloat(view, prop, a, b).apply {
            duration = 2800L
            repeatCount = ValueAnimator.INFINITE
            // Restart mode snaps each ring back to the small, visible state at the start of each
            // cycle.
            repeatMode = ValueAnimator.RESTART
            interpolator = DecelerateInterpolator()
        }
}
