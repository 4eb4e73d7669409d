/*
 * Shows one short-lived banner at a time at the top of an activity, and falls back to a snackbar
 * when there is no host view to hold it. The banner comes from the success or failure layout and
 * goes into a dedicated host view, or into the content view if that host is missing. show and
 * dismiss switch to the UI thread before doing any work. showInternal first tears down any earlier
 * banner, then stores weak references to the new host and banner and schedules an auto-dismiss on
 * the main-looper handler. dismissInternal is the single teardown path for the timer, taps and
 * swipes; it cancels the pending runnable and clears the banner reference.
 */
package io.nekohasekai.sagernet.ui

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import io.nekohasekai.sagernet.R
import java.lang.ref.WeakReference
import kotlin.math.abs

object SubscriptionUpdateBanner {

    /**
     * Set on every inflated banner; dismissInternal searches the host for it when the weak banner
     * reference is empty.
     */
    private const val TAG = "subscription_update_banner"
    /**
     * Delay before the posted runnable slides the banner away: 3500 ms, which is 3.5 s.
     */
    private const val AUTO_DISMISS_MS = 3500L

    /**
     * Runs the auto-dismiss runnable on the main looper, so view removal happens on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Weak references keep this singleton from holding the views alive; once they are collected,
     * get() returns null and dismissal does nothing.
     */
    private var currentBannerRef = WeakReference<View?>(null)
    private var currentHostRef = WeakReference<ViewGroup?>(null)
    /**
     * The only pending auto-dismiss, kept so that a new banner or a manual dismissal can cancel it
     * before it fires.
     */
    private var dismissRunnable: Runnable? = null

    enum class Kind {
        SUCCESS,
        FAILURE,
    }

    fun showSuccess(activity: ThemedActivity, message: CharSequence) {
        show(activity, message, Kind.SUCCESS)
    }

    fun showFailure(activity: ThemedActivity, message: CharSequence) {
        show(activity, message, Kind.FAILURE)
    }

    /**
     * Kind defaults to SUCCESS, so callers that omit it get the success layout and
     * swipe-to-dismiss.
     */
    fun show(activity: ThemedActivity, message: CharSequence, kind: Kind = Kind.SUCCESS) {
        activity.runOnUiThread {
            showInternal(activity, message, kind)
        }
    }

    fun dismiss(activity: ThemedActivity) {
        activity.runOnUiThread {
            dismissInternal(false)
        }
    }

    private fun showInternal(activity: ThemedActivity, message: CharSequence, kind: Kind) {
        // Removes any current banner without animation, so two banners never stack and the old
        // timer cannot hide the new one.
        dismissInternal(false)

        // Prefers the dedicated host; if the layout lacks it, the activity's content frame is used
        // instead.
        val host = activity.findViewById<ViewGroup>(R.id.subscription_update_banner_host)
            ?: activity.findViewById(android.R.id.content)

        if (host == null) {
            activity.snackbar(message).show()
            return
        }

        // Kind picks both the layout and the text view id inside it. The two must stay paired, or
        // findViewById returns null and setting the text throws.
        val layoutRes = when (kind) {
            Kind.SUCCESS -> R.layout.layout_subscription_update_success
            Kind.FAILURE -> R.layout.layout_subscription_update_failure
        }
        val textId = when (kind) {
            Kind.SUCCESS -> R.id.subscription_success_text
            Kind.FAILURE -> R.id.subscription_failure_text
        }

        // attachToRoot is false, so layout params come from the host while addView below decides
        // when the banner is attached.
        val banner = LayoutInflater.from(activity).inflate(layoutRes, host, false)
        banner.tag = TAG
        banner.isClickable = true
        banner.isFocusable = true
        banner.findViewById<TextView>(textId).text = message

        // Pad the host below the status bar so the banner does not cover it.
        host.addView(banner)
        // The listener reapplies padding on every inset dispatch and replaces the host's own top
        // padding rather than adding to it. For example, at density 2 with a 24 px status bar, the
        // top padding becomes 24 + 24 = 48 px.
        ViewCompat.setOnApplyWindowInsetsListener(host) { v, insets ->
            val topInset = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            val extraTop = (12 * activity.resources.displayMetrics.density).toInt()
            v.setPadding(
                v.paddingLeft,
                topInset + extraTop,
                v.paddingRight,
                v.paddingBottom
            )
            // Returning the insets unconsumed lets child views still receive them.
            insets
        }
        // Forces a fresh inset dispatch so the padding applies now, not only at the next system
        // change.
        ViewCompat.requestApplyInsets(host)
        // Raising the host in z-order and giving it 20 dp of elevation keeps the banner drawn
        // above sibling views.
        host.bringToFront()
        host.elevation = 20 * activity.resources.displayMetrics.density

        currentHostRef = WeakReference(host)
        currentBannerRef = WeakReference(banner)

        // Every banner kind dismisses on tap; the swipe listener forwards taps that never pass the
        // touch slop through performClick.
        banner.setOnClickListener(::onBannerClick)
        // Swipe-to-dismiss on the success banner
        if (kind == Kind.SUCCESS) {
            attachSwipeToDismiss(banner)
        }

        // The banner starts transparent and 24 px above its rest position, then fades in and
        // slides down over 260 ms.
        banner.alpha = 0f
        banner.translationY = -24f
        banner.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(260)
            .start()

        // Stored before posting so that dismissInternal can remove exactly this runnable.
        val runnable = Runnable { hideBanner(banner) }
        dismissRunnable = runnable
        mainHandler.postDelayed(runnable, AUTO_DISMISS_MS)
    }

    /** A tap on the banner dismisses it. */
    fun onBannerClick(v: View) = dismissInternal(true)

    /** The auto-dismiss timer's end: the banner slides away. */
    fun hideBanner(view: View) = dismissInternal(true)

    /**
     * With animated false, the banner is removed at once. With true, a 280 ms fade and slide runs
     * in the given direction, and the view is removed only when the animation ends.
     */
    private fun dismissInternal(
        animated: Boolean,
        direction: DismissDirection = DismissDirection.DEFAULT
    ) {
        dismissRunnable?.let(mainHandler::removeCallbacks)
        dismissRunnable = null

        val host = currentHostRef.get()
        // When the banner reference is empty, falls back to a tag search in the remembered host.
        val banner = currentBannerRef.get() ?: host?.findViewWithTag<View>(TAG)

        if (banner == null) {
            currentBannerRef = WeakReference(null)
            return
        }

        if (!animated) {
            (banner.parent as? ViewGroup)?.removeView(banner)
            currentBannerRef = WeakReference(null)
            return
        }

        // Cancels a still-running entrance animation so the exit animation starts from the
        // banner's current state.
        banner.animate().cancel()
        // Clamped to 1 so an unmeasured banner still travels. For example, a 400 px wide banner
        // swiped right moves 460 px.
        val distX = banner.width.toFloat().coerceAtLeast(1f)
        val distY = banner.height.toFloat().coerceAtLeast(1f)
        val anim = banner.animate()
            .alpha(0f)
            .setDuration(280)
        when (direction) {
            DismissDirection.LEFT -> anim.translationX(-distX * 1.15f)
            DismissDirection.RIGHT -> anim.translationX(distX * 1.15f)
            DismissDirection.UP -> anim.translationY(-distY * 1.35f)
            DismissDirection.DEFAULT -> anim.translationY(-32f)
        }
        anim.withEndAction {
                (banner.parent as? ViewGroup)?.removeView(banner)
            }
            .start()
        // Cleared now, not in the end action; clearing it there would wipe the reference to a
        // banner shown during the exit animation.
        currentBannerRef = WeakReference(null)
    }

    /**
     * DEFAULT is the small upward drift used by the timer and taps; the other values follow the
     * swipe direction.
     */
    enum class DismissDirection {
        DEFAULT,
        LEFT,
        RIGHT,
        UP,
    }

    /**
     * Allow the user to dismiss the banner with a drag gesture.
     * Supports swiping up, left or right.
     */
    private fun attachSwipeToDismiss(view: View) {
        // A drag of 72 dp, or a fling faster than twice the platform's minimum fling velocity,
        // dismisses the banner.
        val distanceThreshold = 72 * view.resources.displayMetrics.density
        val velocityThreshold = ViewConfiguration.get(view.context).scaledMinimumFlingVelocity
        val touchSlop = ViewConfiguration.get(view.context).scaledTouchSlop
        var downX = 0f
        var downY = 0f
        var isDragging = false
        // Closure-local state shared by the events of one gesture and reset on each ACTION_DOWN.
        var velocityTracker: VelocityTracker? = null
        view.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    velocityTracker?.recycle()
                    velocityTracker = VelocityTracker.obtain()
                    velocityTracker?.addMovement(event)
                    downX = event.rawX
                    downY = event.rawY
                    isDragging = false
                    // Keeps parent views, such as a scrolling container, from intercepting the
                    // rest of the gesture.
                    v.parent?.requestDisallowInterceptTouchEvent(true)
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    velocityTracker?.addMovement(event)
                    val dx = event.rawX - downX
                    val dy = event.rawY - downY
                    // Movement within the touch slop still counts as a possible tap.
                    if (!isDragging) {
                        if (abs(dx) > touchSlop || abs(dy) > touchSlop) {
                            isDragging = true
                        } else {
                            return@setOnTouchListener true
                        }
                    }
                    true
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    velocityTracker?.addMovement(event)
                    val dx = event.rawX - downX
                    val dy = event.rawY - downY
                    val tracker = velocityTracker?.apply {
                        computeCurrentVelocity(1000)
                    }
                    val vx = tracker?.xVelocity ?: 0f
                    val vy = tracker?.yVelocity ?: 0f
                    tracker?.recycle()
                    velocityTracker = null

                    // A gesture that never passed the slop is a tap, routed through performClick
                    // to the click listener.
                    if (!isDragging) {
                        v.performClick()
                        return@setOnTouchListener true
                    }

                    // Normalize for upward swipe (negative dy).
                    val verticalDy = -dy
                    val verticalVy = -vy

                    // The swipe is horizontal when the sideways distance is at least the upward
                    // distance, so any downward drag counts as horizontal. For example, dx=-100
                    // and dy=-40 give verticalDy 40; the swipe is horizontal, and at density 1,
                    // 100 > 72, so it dismisses LEFT.
                    val horizontal = abs(dx) >= verticalDy
                    val dismiss = if (horizontal) {
                        abs(dx) > distanceThreshold || abs(vx) > velocityThreshold * 2
                    } else {
                        // A downward fling gives a negative verticalVy and never dismisses through
                        // this branch.
                        verticalDy > distanceThreshold || verticalVy > velocityThreshold * 2
                    }
                    if (dismiss) {
                        val direction = when {
                            horizontal && dx > 0 -> DismissDirection.RIGHT
                            horizontal -> DismissDirection.LEFT
                            else -> DismissDirection.UP
                        }
                        dismissInternal(true, direction)
                    }
                    true
                }

                else -> false
            }
        }
    }
}
