package io.nekohasekai.sagernet.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import kotlin.math.min
import kotlin.math.sin

/** A tiny looping "measuring…" indicator shown while a latency probe is in flight — three dots
 *  that rise one after another in a staggered wave, so the wait reads as activity rather than a frozen number.
 *  Cheap: it self-invalidates (via [postInvalidateOnAnimation]) only while shown and draws
 *  three dots each cycle. */
class PingDotsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** Dot colour — defaults to the accent colour and is reset to it on attach. */
    var color: Int = VpnButtonTheme.accentColor()
        set(value) {
            field = value
            invalidate()
        }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Overwrites any colour set before attach.
        color = VpnButtonTheme.accentColor()
    }

    override fun onDraw(canvas: Canvas) {
        val w = (width - paddingLeft - paddingRight).toFloat()
        val h = (height - paddingTop - paddingBottom).toFloat()
        val size = min(w, h)
        if (size <= 0f) return
        // Example: size 90 gives a dot of 10 and a gap of 30. The dots sit at centre-30, centre
        // and centre+30.
        val dot = size / 9f
        val gap = dot * 3f
        val startX = paddingLeft + w / 2f - gap
        val cy = paddingTop + h / 2f
        // Phase within the current cycle, from 0 to 1.
        val time = (SystemClock.uptimeMillis() % CYCLE_MS).toFloat() / CYCLE_MS
        for (i in 0 until DOTS) {
            // Dot i starts i * 0.16 of the cycle later. A negative phase wraps around, so dot 2 at
            // time 0.1 is at 0.78.
            val local = (time - i * STAGGER).let { if (it < 0f) it + 1f else it }
            // A dot rises and falls over the first half of its phase, then rests for the second
            // half.
            val lift = if (local < 0.5f) sin(local * 2.0 * Math.PI).toFloat() else 0f
            paint.color = color
            // Alpha runs from 0.3 to 1, which is 76 to 255.
            paint.alpha = ((IDLE_ALPHA + (1f - IDLE_ALPHA) * lift) * 255).toInt()
            // At the peak a dot rises 1.4 dot sizes and its radius grows from 0.8 to 1.05 dot
            // sizes.
            canvas.drawCircle(startX + i * gap, cy - lift * dot * 1.4f, dot * (0.8f + 0.25f * lift), paint)
        }
        // Self-drive the wave only while it's actually on screen.
        if (isShown) postInvalidateOnAnimation()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // 20 dp is used when the spec is UNSPECIFIED and is capped by an AT_MOST limit.
        val px = (20 * resources.displayMetrics.density).toInt()   // fallback intrinsic size
        setMeasuredDimension(resolveSize(px, widthMeasureSpec), resolveSize(px, heightMeasureSpec))
    }

    private companion object {
        const val DOTS = 3
        const val CYCLE_MS = 1050L     // one full wave, all dots + a pause
        const val STAGGER = 0.16f      // each dot lags the one before by this fraction of the cycle
        const val IDLE_ALPHA = 0.3f    // resting brightness
    }
}
