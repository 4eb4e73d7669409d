/*
 * Tracks each group's subscription refresh as it moves from Updating to Success or Failure and
 * back to Idle, and mirrors that state onto ImageView buttons. Callers start a refresh with begin,
 * keep the returned token, and pass it to completeSuccess, completeFailure or clear. Any call with
 * a token that does not match the group's entry is ignored, so only the latest refresh can change
 * a group's state. Phase changes are posted to the main looper and passed to every listener. bind
 * attaches a BoundState to a view through its tag and registers a listener that animates the icon.
 * A finished result is held for RESULT_HOLD_MS before a delayed runnable removes the entry and
 * announces Idle.
 */
package io.nekohasekai.sagernet.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.os.Handler
import android.os.Looper
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import io.nekohasekai.sagernet.R
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

object SubscriptionRefreshFeedback {

    const val USER_UPDATE_TIMEOUT_MS = 10_000L
    /**
     * How long a Success or Failure icon stays up before the runnable from scheduleIdle returns
     * the group to Idle.
     */
    private const val RESULT_HOLD_MS = 1500L

    enum class Phase {
        Idle,
        Updating,
        Success,
        Failure
    }

    data class Entry(val token: Long, @Volatile var phase: Phase)

    /**
     * Per-group counters that are never removed, so tokens keep rising across clears. For example,
     * begin twice gives tokens 1 and 2, and a late completeSuccess with token 1 then finds token 2
     * and returns.
     */
    private val generations = ConcurrentHashMap<Long, AtomicLong>()
    /**
     * An entry exists only while a group is Updating or holding a result; a missing entry is read
     * as Idle.
     */
    private val entries = ConcurrentHashMap<Long, Entry>()
    private val listeners = CopyOnWriteArrayList<(Long, Phase) -> Unit>()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds at most one pending idle runnable per group, so it can be taken back out of the
     * handler.
     */
    private val idleRunnables = ConcurrentHashMap<Long, Runnable>()

    // Each refresh gets a new per-group token so stale completions can be ignored.
    fun begin(groupId: Long): Long {
        /**
         * Drops the pending idle runnable from an earlier result. That runnable would skip anyway,
         * because its token no longer matches.
         */
        cancelIdle(groupId)
        val token = generations.getOrPut(groupId) { AtomicLong(0) }.incrementAndGet()
        /**
         * This replaces any existing entry, even one that is still Updating. The older refresh's
         * token then fails every check.
         */
        entries[groupId] = Entry(token, Phase.Updating)
        notifyPhase(groupId, Phase.Updating)
        return token
    }

    /**
     * Returns the group to Idle at once, skipping the result hold. Does nothing if the token is
     * stale or the group is already idle.
     */
    fun clear(groupId: Long, token: Long) {
        val entry = entries[groupId] ?: return
        if (entry.token != token) return
        cancelIdle(groupId)
        entries.remove(groupId)
        notifyPhase(groupId, Phase.Idle)
    }

    fun completeSuccess(groupId: Long, token: Long) {
        val entry = entries[groupId] ?: return
        if (entry.token != token) return
        // Only Updating can become Success. A repeated completion, or completeFailure after
        // completeSuccess with the same token, is dropped.
        if (entry.phase != Phase.Updating) return
        entry.phase = Phase.Success
        notifyPhase(groupId, Phase.Success)
        scheduleIdle(groupId, token)
    }

    fun completeFailure(groupId: Long, token: Long) {
        val entry = entries[groupId] ?: return
        if (entry.token != token) return
        if (entry.phase != Phase.Updating) return
        entry.phase = Phase.Failure
        notifyPhase(groupId, Phase.Failure)
        scheduleIdle(groupId, token)
    }

    /**
     * Returns false once clear or the idle runnable has removed the entry, even for the latest
     * token.
     */
    fun isTokenCurrent(groupId: Long, token: Long): Boolean {
        val entry = entries[groupId] ?: return false
        return entry.token == token
    }

    fun phase(groupId: Long): Phase {
        return entries[groupId]?.phase ?: Phase.Idle
    }

    fun addListener(listener: (Long, Phase) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (Long, Phase) -> Unit) {
        listeners.remove(listener)
    }

    /**
     * Replaces any earlier binding on the view and shows the current phase without animation.
     * Later changes for this group are animated through the listener. The returned function
     * detaches the binding, which unbind or a rebind also does.
     */
    fun bind(view: ImageView, groupId: Long, idleTint: Int? = null): () -> Unit {
        unbind(view)
        val state = BoundState(view, groupId, idleTint)
        view.setTag(R.id.subscription_refresh_feedback_tag, state)
        state.attach()
        state.apply(phase(groupId), animated = false)
        val listener: (Long, Phase) -> Unit = { changedGroupId, phase ->
            if (changedGroupId == groupId) {
                state.apply(phase, animated = true)
            }
        }
        addListener(listener)
        // The tag is cleared only if it still points at this state, so a newer binding's tag is
        // left alone.
        state.onDetach = {
            removeListener(listener)
            if (view.getTag(R.id.subscription_refresh_feedback_tag) === state) {
                view.setTag(R.id.subscription_refresh_feedback_tag, null)
            }
        }
        return {
            state.detach()
        }
    }

    /**
     * Reuses the view's existing binding when it is for the same group, which avoids
     * re-registering a listener. A different group, or no binding, leads to a full bind.
     */
    fun applyTo(view: ImageView, groupId: Long, idleTint: Int? = null, animated: Boolean = true) {
        val existing = view.getTag(R.id.subscription_refresh_feedback_tag) as? BoundState
        if (existing != null && existing.groupId == groupId) {
            if (idleTint != null) existing.idleTint = idleTint
            val targetPhase = phase(groupId)
            // Animates only when the shown phase differs. For example, a view showing Success
            // while the group is now Idle fades back to the refresh icon, while an unchanged phase
            // redraws nothing.
            existing.apply(targetPhase, animated && existing.displayedPhase != targetPhase)
            return
        }
        bind(view, groupId, idleTint)
    }

    fun unbind(view: ImageView) {
        val state = view.getTag(R.id.subscription_refresh_feedback_tag) as? BoundState
        state?.detach()
    }

    private fun cancelIdle(groupId: Long) {
        idleRunnables.remove(groupId)?.let { mainHandler.removeCallbacks(it) }
    }

    private fun notifyPhase(groupId: Long, phase: Phase) {
        // Posting runs every listener on the main thread in post order, even when begin or a
        // completion is called from a background thread.
        mainHandler.post {
            listeners.forEach { it(groupId, phase) }
        }
    }

    // Returns a finished result back to idle after a short hold, unless a newer refresh started.
    private fun scheduleIdle(groupId: Long, token: Long) {
        cancelIdle(groupId)
        val runnable = Runnable {
            // A newer begin or a clear makes this runnable a no-op. The phase check keeps it from
            // ending a group that is still Updating.
            val entry = entries[groupId] ?: return@Runnable
            if (entry.token != token) return@Runnable
            if (entry.phase == Phase.Success || entry.phase == Phase.Failure) {
                entries.remove(groupId)
                notifyPhase(groupId, Phase.Idle)
            }
        }
        idleRunnables[groupId] = runnable
        mainHandler.postDelayed(runnable, RESULT_HOLD_MS)
    }

    class BoundState(
        val button: ImageView,
        val groupId: Long,
        var idleTint: Int?,
    ) {
        /**
         * Null means nothing has been drawn since attach, so the first apply always renders.
         */
        var displayedPhase: Phase? = null
            private set

        var onDetach: (() -> Unit)? = null

        private var spinAnimator: ValueAnimator? = null
        private var attached = false

        fun attach() {
            attached = true
        }

        fun detach() {
            // Makes detach run only once, resetting the view's transforms and calling onDetach a
            // single time.
            if (!attached) return
            attached = false
            stopSpin()
            // The listener is cleared before cancelling, so an animation's end callback cannot
            // swap in a new icon on a detached view.
            button.animate().setListener(null)
            button.animate().cancel()
            button.rotation = 0f
            button.scaleX = 1f
            button.scaleY = 1f
            button.alpha = 1f
            displayedPhase = null
            onDetach?.invoke()
            onDetach = null
        }

        fun apply(phase: Phase, animated: Boolean) {
            if (!attached) return
            // A repeated Updating restarts the spin if it is not running, for example when
            // startSpin found no drawable. Other repeated phases draw nothing.
            if (displayedPhase == phase) {
                if (phase == Phase.Updating) {
                    if (spinAnimator?.isRunning != true) {
                        showUpdating()
                    }
                }
                return
            }
            displayedPhase = phase
            when (phase) {
                Phase.Idle -> showIdle(animated)
                Phase.Updating -> showUpdating()
                Phase.Success -> showResult(
                    animated,
                    R.drawable.ic_subscription_update_success,
                    null,
                )
                Phase.Failure -> showResult(
                    animated,
                    R.drawable.ic_subscription_update_cross,
                    null,
                )
            }
        }

        private fun showIdle(animated: Boolean) {
            stopSpin()
            button.isEnabled = true
            button.isClickable = true
            // The non-animated path is used by bind's first render and by applyTo when the phase
            // already matches.
            if (!animated) {
                button.animate().cancel()
                showIdleIcon(this)
                return
            }
            button.animate().cancel()
            // Runs in two steps: shrink and fade for 140 ms, swap the icon when that ends, then
            // grow back for 180 ms.
            button
                .animate()
                .alpha(0f)
                .scaleX(0.6f)
                .scaleY(0.6f)
                .setDuration(140)
                .setListener(
                    object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            showIdleIcon(this@BoundState)
                            button
                                .animate()
                                .alpha(1f)
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(180)
                                .setListener(null)
                                .start()
                        }
                    },
                )
                .start()
        }

        private fun showResult(animated: Boolean, iconRes: Int, tint: Int?) {
            stopSpin()
            // The button stays disabled during Updating and while a result is held; only showIdle
            // turns it back on.
            button.isEnabled = false
            button.isClickable = false
            if (!animated) {
                button.animate().cancel()
                showResultIcon(this, iconRes, tint)
                button.alpha = 1f
                button.scaleX = 1f
                button.scaleY = 1f
                return
            }
            button.animate().cancel()
            button
                .animate()
                .alpha(0f)
                .scaleX(0.55f)
                .scaleY(0.55f)
                .setDuration(120)
                .setListener(
                    object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            showResultIcon(this@BoundState, iconRes, tint)
                            // showResultIcon leaves the scale alone, so it is reset here. The icon
                            // then overshoots to 1.12 and settles to 1 in showResultEndAction,
                            // taking about 420 ms in all.
                            button.scaleX = 0.55f
                            button.scaleY = 0.55f
                            button
                                .animate()
                                .alpha(1f)
                                .scaleX(1.12f)
                                .scaleY(1.12f)
                                .setDuration(180)
                                .withEndAction {
                                    showResultEndAction(this@BoundState)
                                }
                                .setListener(null)
                                .start()
                        }
                    },
                )
                .start()
        }

        private fun showUpdating() {
            button.isEnabled = false
            button.isClickable = false
            button.animate().cancel()
            button.setImageResource(R.drawable.ic_baseline_refresh_24)
            // With no idleTint, Updating is tinted holo green, whereas Idle clears the tint.
            idleTint?.let { button.imageTintList = ColorStateList.valueOf(it) }
                ?: run {
                    button.imageTintList = ColorStateList.valueOf(
                        button.context.getColor(android.R.color.holo_green_light),
                    )
                }
            button.alpha = 1f
            button.scaleX = 1f
            button.scaleY = 1f
            startSpin()
        }

        private fun startSpin() {
            stopSpin()
            // mutate keeps the angle changes from leaking into other users of the same drawable
            // resource. With no drawable, no spin starts, and apply's repeated-Updating branch can
            // try again.
            val drawable = button.drawable?.mutate() ?: return
            val wrapper = SpinDrawable(drawable)
            button.setImageDrawable(wrapper)
            // One linear turn every 900 ms, repeating until stopSpin cancels it.
            val animator = ValueAnimator.ofFloat(0f, 360f).apply {
                duration = 900
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
                addUpdateListener { animation ->
                    updateSpinAngle(wrapper, animation)
                }
            }
            animator.start()
            spinAnimator = animator
        }

        private fun stopSpin() {
            spinAnimator?.cancel()
            spinAnimator = null
            (button.drawable as? SpinDrawable)?.setAngle(0f)
            button.rotation = 0f
        }

        companion object {
            private fun updateSpinAngle(wrapper: SpinDrawable, animation: ValueAnimator) {
                wrapper.setAngle(animation.animatedValue as Float)
            }

            private fun showIdleIcon(state: BoundState) {
                state.button.setImageResource(R.drawable.ic_baseline_refresh_24)
                // idleTint is applied if set. Otherwise the color filter and tint are both cleared
                // so the plain icon shows.
                state.idleTint?.let { state.button.imageTintList = ColorStateList.valueOf(it) }
                    ?: run {
                        state.button.clearColorFilter()
                        state.button.imageTintList = null
                    }
                state.button.rotation = 0f
                state.button.scaleX = 1f
                state.button.scaleY = 1f
                state.button.alpha = 1f
            }

            private fun showResultEndAction(state: BoundState) {
                state.button
                    .animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(120)
                    .setListener(null)
                    .start()
            }

            private fun showResultIcon(state: BoundState, iconRes: Int, tint: Int?) {
                state.button.setImageResource(iconRes)
                // Both callers pass null, so result icons are shown with their tint list cleared.
                state.button.imageTintList = tint?.let { ColorStateList.valueOf(it) }
                state.button.rotation = 0f
            }
        }
    }
}
