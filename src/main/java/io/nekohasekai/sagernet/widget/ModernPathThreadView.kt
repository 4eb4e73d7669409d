/*
 * Draws one horizontal line across the middle of the view, and each onDraw picks its look from
 * mode. OFF draws a thin off-coloured rule, ON a thicker on-coloured line over a wider translucent
 * glow, FAIL a thicker fail-coloured line, and FLOWING the off rule with a gradient beam swept
 * across it. Only FLOWING animates: the mode setter and window attach start a repeating
 * ValueAnimator that writes flowT and invalidates. Leaving FLOWING or detaching cancels that
 * animator, clears the paint shaders and drops the hardware layer. The beam gradient is cached,
 * and onSizeChanged discards it.
 */
package io.nekohasekai.sagernet.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.utils.Theme

/**
 * One hairline line that shows the connection state: off → a thin dim rule,
 * flowing → a beam scanning left→right, on → a steady line + a faint outer glow,
 * fail → a steady fail-coloured line. Pure 2D (rounded stroke + a scrolling linear gradient, toggled to HARDWARE
 * layer type only while flowing).
 */
class ModernPathThreadView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
) : View(context, attrs, defStyle) {

    enum class Mode {
        /** Disconnected: dim inactive rule. */
        OFF,

        /** Connecting: a beam flowing along the rule. */
        FLOWING,

        /** On: steady line with a faint glow. */
        ON,

        /** Failed: steady fail-coloured rule. */
        FAIL,
    }

    /**
     * The mode setter is the only public way to start or stop the beam; assigning the current
     * value returns early, so the animator is not restarted.
     */
    var mode: Mode = Mode.OFF
        set(value) {
            if (field == value) return
            field = value
            if (value == Mode.FLOWING) startFlow() else stopFlow()
            invalidate()
        }

    /**
     * Both paints are shared by every mode, which is why each draw path sets shader, colour, alpha
     * and width itself instead of relying on earlier state.
     */
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    /**
     * Sizes are dp values scaled to pixels; flowHalf is half the beam length, so at density 2 the
     * beam spans 88px.
     */
    private val density = resources.displayMetrics.density
    private val hair = 1.75f * density
    private val hairOn = 2.15f * density
    private val glowWidth = 5.5f * density
    private val flowHalf = 22f * density

    /**
     * -1 marks that no shader width is cached. flowColors keeps both ends at 0, which is fully
     * transparent, and only the middle entry takes the accent, so the beam is brightest at its
     * centre and fades out to both sides.
     */
    private var flowShaderW = -1
    private var flowShader: LinearGradient? = null
    private val flowMatrix = Matrix()
    private var flowAnimator: ValueAnimator? = null
    private var flowT = 0f
    private val flowColors = intArrayOf(0, 0, 0)
    private val flowPositions = floatArrayOf(0f, 0.5f, 1f)

    private fun colorOff(): Int = ContextCompat.getColor(context, R.color.modern_path_thread_off)
    private fun colorOn(): Int = Theme.resolveColor(context, R.color.modern_path_thread_on)
    private fun colorFail(): Int = ContextCompat.getColor(context, R.color.modern_path_thread_fail)

    /**
     * The gradient is built once around x = 0 and moved by the local matrix in onDraw. It is
     * rebuilt only when it is missing, the width changes, or the accent differs from the cached
     * middle colour.
     */
    private fun ensureFlowShader(w: Int, accent: Int): LinearGradient {
        if (flowShader == null || flowShaderW != w || flowColors[1] != accent) {
            flowColors[1] = accent
            flowShaderW = w
            flowShader = LinearGradient(-flowHalf, 0f, flowHalf, 0f, flowColors, flowPositions, Shader.TileMode.CLAMP)
        }
        return flowShader!!
    }

    private fun startFlow() {
        // Returning early while the animator is running stops repeated calls or a re-attach from
        // stacking animators; the hardware layer is enabled only for this animated case.
        if (flowAnimator?.isRunning == true) return
        setLayerType(LAYER_TYPE_HARDWARE, null)
        // Each 1100 ms pass moves flowT from 0 to 1 at constant speed, and it repeats until
        // stopFlow cancels it.
        flowAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1100L
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                flowT = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    private fun stopFlow() {
        // Clears the shaders left on the shared paints and returns to no layer, so the static
        // modes draw with plain colour.
        flowAnimator?.cancel()
        flowAnimator = null
        flowT = 0f
        linePaint.shader = null
        glowPaint.shader = null
        setLayerType(LAYER_TYPE_NONE, null)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Resumes the beam if the view comes back while still flowing.
        if (mode == Mode.FLOWING) startFlow()
    }

    override fun onDetachedFromWindow() {
        // The mode is left as FLOWING, so onAttachedToWindow can resume the beam.
        stopFlow()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val cy = height / 2f
        val w = width.toFloat()
        // Nothing is drawn before the view has a width.
        if (w <= 0f) return
        when (mode) {
            Mode.OFF -> drawLine(canvas, 0f, w, cy, colorOff(), hair)
            Mode.ON -> {
                drawGlow(canvas, 0f, w, cy, colorOn())
                drawLine(canvas, 0f, w, cy, colorOn(), hairOn)
            }
            Mode.FAIL -> drawLine(canvas, 0f, w, cy, colorFail(), hairOn)
            Mode.FLOWING -> {
                // dim base rule + a beam travelling along it
                drawLine(canvas, 0f, w, cy, colorOff(), hair)
                val accent = colorOn()
                val shader = ensureFlowShader(w.toInt(), accent)
                val d = w
                // The beam centre sits at flowT times the width. At flowT 0.5 on a 400px view it
                // is at x = 200 and spans 200 ± flowHalf; CLAMP carries the transparent end
                // colours beyond that, so the rest of the stroke stays invisible over the base
                // rule.
                val base = flowT * d
                flowMatrix.setTranslate(base, 0f)
                shader.setLocalMatrix(flowMatrix)
                glowPaint.shader = shader
                glowPaint.strokeWidth = glowWidth
                glowPaint.alpha = 90        // soft halo around the beam
                canvas.drawLine(0f, cy, w, cy, glowPaint)

                linePaint.shader = shader
                linePaint.strokeWidth = hairOn
                linePaint.alpha = 255
                canvas.drawLine(0f, cy, w, cy, linePaint)
                // Shaders are cleared right after drawing, so the next frame or another mode
                // starts from plain colour.
                linePaint.shader = null
                glowPaint.shader = null
            }
        }
    }

    private fun drawLine(canvas: Canvas, x0: Float, x1: Float, y: Float, color: Int, stroke: Float) {
        linePaint.shader = null
        linePaint.color = color
        linePaint.alpha = 255
        linePaint.strokeWidth = stroke
        canvas.drawLine(x0, y, x1, y, linePaint)
    }

    private fun drawGlow(canvas: Canvas, x0: Float, x1: Float, y: Float, color: Int) {
        glowPaint.shader = null
        glowPaint.color = color
        // Alpha is set after color because assigning a colour also replaces the paint's alpha; it
        // is restored to 255 after drawing.
        glowPaint.alpha = 55
        glowPaint.strokeWidth = glowWidth
        canvas.drawLine(x0, y, x1, y, glowPaint)
        glowPaint.alpha = 255
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Dropping the cached shader makes ensureFlowShader rebuild it on the next FLOWING draw.
        flowShader = null
        flowShaderW = -1
    }
}
