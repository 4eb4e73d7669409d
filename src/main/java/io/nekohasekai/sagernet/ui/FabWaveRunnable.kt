/*
 * Runs a pulsing ring animation on an ImageView once it has been laid out. It grows the view from
 * 1x to 1.35x around its centre and fades it from alpha 0.55 to 0, looping every 1600 ms, then
 * stores the combined AnimatorSet in the activity's fabWaveAnimator property.
 */
package io.nekohasekai.sagernet.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView

class FabWaveRunnable(
    private val wave: ImageView,
    private val activity: MainActivity,
) : Runnable {

    override fun run() {
        // Wait until the view has been laid out.
        if (wave.width <= 0 || wave.height <= 0) {
            // Reposting retries on a later pass of the message loop, so the pivot is never
            // computed from a zero size.
            wave.post(this)
            return
        }
        // A centred pivot makes the ring grow evenly outward; for example, a 120 px wide view gets
        // pivotX 60.
        wave.pivotX = wave.width / 2f
        wave.pivotY = wave.height / 2f
        val sx = ObjectAnimator.ofFloat(wave, View.SCALE_X, 1f, 1.35f).apply {
            duration = 1600L
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.RESTART
            interpolator = DecelerateInterpolator()
        }
        val sy = ObjectAnimator.ofFloat(wave, View.SCALE_Y, 1f, 1.35f).apply {
            duration = 1600L
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.RESTART
            interpolator = DecelerateInterpolator()
        }
        // Alpha keeps the default interpolator and the same 1600 ms, so each fade reaches 0 just
        // as the ring reaches 1.35x.
        val alpha = ObjectAnimator.ofFloat(wave, View.ALPHA, 0.55f, 0f).apply {
            duration = 1600L
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.RESTART
        }
        activity.fabWaveAnimator = AnimatorSet().apply {
            playTogether(sx, sy, alpha)
            start()
        }
    }
}
