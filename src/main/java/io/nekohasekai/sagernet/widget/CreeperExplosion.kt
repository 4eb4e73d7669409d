package io.nekohasekai.sagernet.widget

import android.animation.ObjectAnimator
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * The "creeper" connect animation (DataStore.connectAnimation): while the fuse burns the view
 * swells and flashes, then it bursts. The fuse burns out after [FUSE_MS] unless [detonate] or
 * [cancel] ends it first.
 */
object CreeperExplosion {

    private const val FUSE_MS = 1500L
    private const val BLAST_MS = 450L

    private var fuse: TvBottomSheetRunnable? = null
    private var flash: ObjectAnimator? = null

    val isFusing get() = fuse != null

    fun play(activity: Activity, view: View) {
        cancel()
        fuse = TvBottomSheetRunnable(view, activity).also { view.postDelayed(it, FUSE_MS) }
        view.animate().scaleX(1.15f).scaleY(1.15f).setDuration(FUSE_MS).start()
        flash = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0.4f).apply {
            duration = 150L
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
            start()
        }
    }

    /** The fuse burning out; TvBottomSheetRunnable calls it. */
    @JvmStatic
    fun onFuseBurnedOut(view: View, activity: Activity) {
        if (fuse?.view === view) detonate(activity)
    }

    /** Bursts the fusing view: an orange blast grows from it over the activity's content. */
    fun detonate(activity: Activity) {
        val view = fuse?.view ?: return
        cancel()
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val origin = IntArray(2).also { content.getLocationInWindow(it) }
        val blast = View(activity).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.rgb(255, 140, 0))
            }
            x = (at[0] - origin[0]).toFloat()
            y = (at[1] - origin[1]).toFloat()
        }
        content.addView(blast, FrameLayout.LayoutParams(view.width, view.height))
        blast.animate().scaleX(3f).scaleY(3f).alpha(0f).setDuration(BLAST_MS)
            .withEndAction { content.removeView(blast) }.start()
    }

    /** Puts out the fuse and restores the view. */
    fun cancel() {
        val burning = fuse ?: return
        fuse = null
        burning.view.removeCallbacks(burning)
        flash?.cancel()
        flash = null
        burning.view.animate().cancel()
        burning.view.scaleX = 1f
        burning.view.scaleY = 1f
        burning.view.alpha = 1f
    }
}
