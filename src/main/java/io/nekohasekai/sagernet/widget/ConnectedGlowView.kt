/*
 * Paints a radial gradient tinted with the accent colour and, while connected, pulses the view's
 * scale between 1 and 1.08 on both axes. The gradient and the scale pivot are rebuilt whenever
 * accent, centerY or the view size changes, but only once the view has a nonzero size.
 * setConnected cancels any running pulse before it fades the view in or out, and detaching from
 * the window cancels the pulse as well.
 */
package io.nekohasekai.sagernet.widget

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.Property
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import kotlin.math.max

/**
 * Soft breathing radial wash keyed to the accent colour. It is
 * click-through and not focusable, so touches reach the views above it.
 */
class ConnectedGlowView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** Accent this wash is keyed to. */
    var accent: Int = 0xFF00E676.toInt()
        set(v) {
            // Setting the same colour again skips the rebuild, so no new drawable is made.
            if (field == v) return
            field = v
            rebuild()
        }

    /**
     * Vertical focus of the wash (0 = top, 1 = bottom).
     */
    var centerY: Float = 0.22f
        set(v) {
            field = v
            rebuild()
        }

    /**
     * Both animators are kept so that setConnected and onDetachedFromWindow can cancel them, which
     * stops the infinite repeat.
     */
    private var breathe: ObjectAnimator? = null
    private var breatheY: ObjectAnimator? = null

    init {
        // Stays dormant until connected.
        alpha = 0f
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        rebuild()
    }

    private fun rebuild() {
        // Before layout the size is zero and the radius would be zero too; onSizeChanged calls
        // this again once a real size is known.
        if (width == 0 || height == 0) return
        background = GradientDrawable().apply {
            gradientType = GradientDrawable.RADIAL_GRADIENT
            setGradientCenter(0.5f, centerY)
            // The radius is taken from the longer side, so for a 1080×1920 view it is 1920 × 0.62
            // = 1190.4 px.
            gradientRadius = max(width, height) * 0.62f
            // Only the accent's RGB is kept, and the three stops get alpha 0x40, then 0x18, then
            // 0, so the wash fades to fully transparent at its edge.
            val rgb = accent and 0x00FFFFFF
            colors = intArrayOf(0x40000000 or rgb, 0x18000000 or rgb, rgb)
        }
        // The pivot sits at the gradient centre, so the pulse grows outward from the glow's focus
        // rather than from the view's middle.
        pivotX = width * 0.5f
        pivotY = height * centerY
    }

    /**
     * The animator starts at once and runs 3000 ms each way, from 1 to 1.08 and back, with no end.
     */
    private fun loop(property: Property<View, Float>): ObjectAnimator = ObjectAnimator
        .ofFloat(this, property, 1f, 1.08f).apply {
            duration = 3000L
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }

    override fun onDetachedFromWindow() {
        breathe?.cancel()
        breatheY?.cancel()
        super.onDetachedFromWindow()
    }

    /** Fade the breathing wash in (connected) or out (disconnected). */
    fun setConnected(connected: Boolean) {
        // Old animators are cancelled first so that repeated calls never leave two loops driving
        // the same scale.
        breathe?.cancel()
        breatheY?.cancel()
        breathe = null
        breatheY = null
        if (connected) {
            visibility = VISIBLE
            animate().alpha(1f).setDuration(700L).start()
            breathe = loop(View.SCALE_X)
            breatheY = loop(View.SCALE_Y)
        } else {
            // The fade-out also brings the scale back to 1, so a later fade-in starts from the
            // normal size.
            animate().alpha(0f).scaleX(1f).scaleY(1f).setDuration(520L).start()
        }
    }
}
