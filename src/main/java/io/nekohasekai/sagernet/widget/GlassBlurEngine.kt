/*
 * Captures a root view into downscaled bitmaps, blurs them on a background thread and publishes
 * them as snapshot and snapshotBehind for registered host views to draw. attach hooks a pre-draw
 * listener and a Choreographer frame loop to the root. Each frame, maybeCapture throttles to the
 * configured frame rate, hides hosts so they do not capture themselves, draws the root into a
 * reusable buffer, copies it and hands the copy to a single worker. Results return through the
 * main handler, replace and recycle the old snapshots, then invalidate hosts. Apart from the
 * volatile snapshots and blurBusy, the worker touches only its own bitmap copies.
 */
package io.nekohasekai.sagernet.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.utils.Theme

import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.max
import kotlin.math.roundToInt

object GlassBlurEngine : ViewTreeObserver.OnPreDrawListener, Choreographer.FrameCallback {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val choreographer = Choreographer.getInstance()
    /**
     * A single worker runs the blur jobs one at a time, at slightly below normal priority.
     */
    private val blurExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "trueslash-glass-blur").apply { priority = Thread.NORM_PRIORITY - 1 }
    }

    private var rootRef: WeakReference<View>? = null
    /**
     * Weak references let host views be collected without unregistering; cleared entries are
     * pruned whenever the list is rewritten.
     */
    private val hosts = ArrayList<WeakReference<View>>(24)

    @Volatile
    var snapshot: Bitmap? = null
        private set

    @Volatile
    var snapshotBehind: Bitmap? = null
        private set

    /**
     * Downscale factor of the current snapshot, set in the same step that publishes it.
     */
    @Volatile
    var scale = 4
        private set

    /**
     * -1 means no percent applied yet, so the next capture counts as a live change and skips the
     * throttle.
     */
    private var lastAppliedPercent = -1
    private var frameScheduled = false
    private var lastCaptureUptime = 0L

    /**
     * Capture buffers are reused across frames and are never published themselves, because the
     * blur always works on a copy.
     */
    private var captureBmp: Bitmap? = null
    private var captureBehindBmp: Bitmap? = null

    /**
     * True while root.draw runs into a buffer, so onPreDraw and maybeCapture fired by that draw
     * return early instead of recursing.
     */
    var capturing = false
        private set

    /**
     * Guards the single in-flight blur job; it is set here and cleared in applyBlurResult or
     * forceRefresh.
     */
    private val blurBusy = AtomicBoolean(false)

    private val allowedFps = intArrayOf(30, 60, 90, 120)

    @JvmOverloads
    fun attach(root: View, @Suppress("UNUSED_PARAMETER") bar: ImageView? = null, @Suppress("UNUSED_PARAMETER") behind: Int = 0) {
        val cur = rootRef?.get()
        if (cur === root) {
            pruneHosts(root)
            forceRefresh()
            scheduleFrames()
            return
        }
        cur?.viewTreeObserver?.let {
            if (it.isAlive) it.removeOnPreDrawListener(this)
        }
        stopFrames()
        rootRef = WeakReference(root)
        pruneHosts(root)
        root.viewTreeObserver.addOnPreDrawListener(this)
        forceRefresh()
        scheduleFrames()
    }

    /**
     * Ignored unless the root is the attached one; capture buffers are recycled, but published
     * snapshots are only dereferenced.
     */
    fun detach(root: View) {
        if (rootRef?.get() !== root) return
        val vto = root.viewTreeObserver
        if (vto.isAlive) vto.removeOnPreDrawListener(this)
        stopFrames()
        rootRef = null
        hosts.clear()
        snapshot = null
        snapshotBehind = null
        captureBmp?.takeIf { !it.isRecycled }?.recycle()
        captureBmp = null
        captureBehindBmp?.takeIf { !it.isRecycled }?.recycle()
        captureBehindBmp = null
        lastAppliedPercent = -1
        scale = 4
        capturing = false
    }

    fun registerHost(view: View) {
        // Removing any existing entry for the same view first keeps one entry per view.
        hosts.removeAll { it.get() == null || it.get() === view }
        hosts.add(WeakReference(view))
        scheduleFrames()
    }

    fun unregisterHost(view: View) {
        hosts.removeAll { it.get() == null || it.get() === view }
    }

    fun isAttachedTo(root: View): Boolean = rootRef?.get() === root

    // Unsupported frame rates fall back to 120.
    fun normalizeFps(fps: Int = DataStore.liquidGlassFps): Int = allowedFps.firstOrNull { it == fps } ?: 120

    /**
     * 90 fps gives 1000/90 = 11 ms and 120 gives 8 ms; the result never drops below 8.
     */
    fun frameIntervalMs(fps: Int = normalizeFps()): Long {
        val clamped = fps.coerceIn(30, 120)
        return (1000L / clamped).coerceAtLeast(8L)
    }

    /**
     * Quadratic curve: 50% gives 1 + 0.25 × 19 = 5.75, rounded to 6; 100% gives 20; 0% gives 0,
     * meaning no blur.
     */
    fun stackRadius(percent: Int = DataStore.liquidGlassBlur): Int {
        val p = percent.coerceIn(0, 100) / 100f
        if (p <= 0f) return 0
        return (1 + p * p * 19f).roundToInt().coerceIn(1, 20)
    }

    /**
     * 50% gives 2 + 0.25 × 8 = 4; 100% gives 10; 0% returns 4, the same default that detach
     * restores.
     */
    fun scaleForPercent(percent: Int = DataStore.liquidGlassBlur): Int {
        val p = percent.coerceIn(0, 100) / 100f
        if (p <= 0f) return 4
        return (2 + p * p * 8f).roundToInt().coerceIn(2, 10)
    }

    fun blurEnabled(): Boolean = Theme.usesLiquidGlass() && DataStore.liquidGlassBlur.coerceIn(0, 100) > 0

    val blurRoot: View?
        get() = rootRef?.get()

    /**
     * False only when the view sits inside the attached root and is not a SHEET; with no root
     * attached it is always true.
     */
    fun usesScreenCoords(view: View): Boolean {
        val root = blurRoot ?: return true
        val kind = view.getTag(R.id.tag_liquid_glass_kind) as? LiquidGlass.Kind
        return !(kind != LiquidGlass.Kind.SHEET && isUnder(root, view))
    }

    /**
     * Views inside the root that are not sheets get the main snapshot; others prefer
     * snapshotBehind and fall back to snapshot when none exists.
     */
    fun bufferFor(view: View): Bitmap? {
        val root = blurRoot
        val kind = view.getTag(R.id.tag_liquid_glass_kind) as? LiquidGlass.Kind
        val useSheet = root != null && isUnder(root, view) && kind != LiquidGlass.Kind.SHEET
        return if (useSheet) snapshot else (snapshotBehind ?: snapshot)
    }

    /**
     * Always returns true, so drawing is never cancelled. The first capture is posted instead of
     * run inline, and capturing is rechecked because it may be set by the time the post runs.
     */
    override fun onPreDraw(): Boolean {
        if (capturing) return true
        val root = rootRef?.get() ?: return true
        if (snapshot == null && blurEnabled()) {
            root.post {
                if (!capturing) maybeCapture(root, force = true)
            }
        }
        scheduleFrames()
        return true
    }

    /**
     * Clearing frameScheduled first lets scheduleFrames post again. When blur is off or no host is
     * shown, the loop ends until onPreDraw, registerHost or forceRefresh restarts it.
     */
    override fun doFrame(frameTimeNanos: Long) {
        frameScheduled = false
        val root = rootRef?.get() ?: return
        if (!blurEnabled() || hosts.none { it.get()?.isShown == true }) return
        maybeCapture(root, force = false)
        scheduleFrames()
    }

    private fun scheduleFrames() {
        if (frameScheduled || rootRef?.get() == null || !blurEnabled()) return
        frameScheduled = true
        choreographer.postFrameCallback(this)
    }

    private fun stopFrames() {
        if (!frameScheduled) return
        frameScheduled = false
        choreographer.removeFrameCallback(this)
    }

    /**
     * Resetting the percent and timestamp makes the next capture bypass the throttle. Clearing
     * blurBusy lets a new job start, though a job already running still applies its result when it
     * finishes.
     */
    fun forceRefresh() {
        lastAppliedPercent = -1
        lastCaptureUptime = 0L
        blurBusy.set(false)
        rootRef?.get()?.invalidate()
        invalidateHosts()
        scheduleFrames()
    }

    private fun maybeCapture(root: View, force: Boolean) {
        if (capturing) return
        val percent = DataStore.liquidGlassBlur.coerceIn(0, 100)
        // Disabled blur or a root under 16 px clears the published snapshots without recycling
        // them.
        if (!Theme.usesLiquidGlass() || percent <= 0 || root.width < 16 || root.height < 16) {
            snapshot = null
            snapshotBehind = null
            lastAppliedPercent = percent
            return
        }
        val now = SystemClock.uptimeMillis()
        val live = percent != lastAppliedPercent
        // At 60 fps the interval is 16 ms, so a frame 10 ms after the last capture is skipped
        // unless forced or the percent changed.
        if (!force && !live && now - lastCaptureUptime < frameIntervalMs()) return
        if (!force && blurBusy.get()) return
        lastCaptureUptime = now
        lastAppliedPercent = percent

        val downscale = scaleForPercent(percent)
        // A 1080×2400 root at 50% uses downscale 4, giving 270×600; the floor of 8 keeps tiny
        // roots from producing empty buffers.
        val bw = max(8, root.width / downscale)
        val bh = max(8, root.height / downscale)
        val radius = stackRadius(percent)

        // A second capture is needed for sheets or hosts outside the root.
        val needBehind = hosts.any { ref ->
            val host = ref.get() ?: return@any false
            isSheetHost(host) || !isUnder(root, host)
        }
        // If the main buffer cannot be allocated, this frame is dropped.
        val main = obtainBuffer(behind = false, bw, bh) ?: return
        val behind = if (needBehind) obtainBuffer(behind = true, bw, bh) else null

        capturing = true
        // Every visible host under the root is hidden for the main capture, and the finally block
        // restores them even if draw throws.
        val hiddenMain = hideHosts(root) { true }
        try {
            drawRootTo(root, main, bw, bh)
        } finally {
            restoreHosts(hiddenMain)
            capturing = false
        }

        if (behind != null) {
            capturing = true
            val reduceLoad = DataStore.liquidGlassReduceLoad
            // The behind image hides only sheet hosts, plus hosts and other views tagged to hide
            // behind sheets when reduce-load is on; other hosts stay visible in it.
            val hiddenBehind = hideHosts(root) { host ->
                isSheetHost(host) || (reduceLoad && shouldHideBehindSheet(host))
            }
            val hiddenTagged = if (reduceLoad) hideTaggedBehind(root) else emptyList()
            try {
                drawRootTo(root, behind, bw, bh)
            } finally {
                restoreHosts(hiddenTagged)
                restoreHosts(hiddenBehind)
                capturing = false
            }
        }

        // A forced capture made while a job is running still drew the buffers, but its image is
        // discarded here.
        if (!blurBusy.compareAndSet(false, true)) return

        // The blur runs on copies so the capture buffers can be redrawn on the next frame while
        // the job is running.
        val mainCopy = copyBitmap(main) ?: run {
            blurBusy.set(false)
            return
        }
        // If this copy fails, the job still runs and snapshotBehind becomes null when the result
        // is applied.
        val behindCopy = behind?.let { copyBitmap(it) }
        blurExecutor.execute {
            try {
                blurBitmap(mainCopy, radius)
                if (behindCopy != null) blurBitmap(behindCopy, radius)
            } catch (_: Throwable) {
            }
            // The result is posted even when blurring threw, so blurBusy is always released, and
            // the copy is published as it stands.
            mainHandler.post { applyBlurResult(mainCopy, behindCopy, downscale) }
        }
    }

    /**
     * Old snapshots are recycled unless they are the new bitmap or are still a capture buffer.
     */
    private fun applyBlurResult(bmp: Bitmap?, behindBmp: Bitmap?, factor: Int) {
        val oldSnapshot = snapshot
        snapshot = bmp
        if (oldSnapshot != null && oldSnapshot !== bmp && !oldSnapshot.isRecycled &&
            oldSnapshot !== captureBmp && oldSnapshot !== captureBehindBmp
        ) {
            oldSnapshot.recycle()
        }
        val oldBehind = snapshotBehind
        snapshotBehind = behindBmp
        if (oldBehind != null && oldBehind !== behindBmp && !oldBehind.isRecycled &&
            oldBehind !== captureBmp && oldBehind !== captureBehindBmp
        ) {
            oldBehind.recycle()
        }
        scale = factor
        blurBusy.set(false)
        invalidateHosts()
    }

    private fun copyBitmap(src: Bitmap): Bitmap? = try {
        src.copy(Bitmap.Config.ARGB_8888, true)
    } catch (_: Throwable) {
        null
    }

    /**
     * Erasing first stops transparent regions from keeping the previous frame's pixels; the scale
     * maps the full-size root onto the small buffer.
     */
    private fun drawRootTo(root: View, bitmap: Bitmap, bw: Int, bh: Int) {
        bitmap.eraseColor(Color.TRANSPARENT)
        val canvas = Canvas(bitmap)
        canvas.scale(bw.toFloat() / root.width, bh.toFloat() / root.height)
        root.draw(canvas)
    }

    /**
     * Detached or already non-visible hosts are skipped, and each changed host's old visibility is
     * recorded for restoreHosts.
     */
    private fun hideHosts(root: View, filter: (View) -> Boolean): ArrayList<Pair<View, Int>> {
        val list = ArrayList<Pair<View, Int>>(hosts.size)
        for (ref in hosts) {
            val host = ref.get() ?: continue
            if (host.windowToken == null || host.visibility != View.VISIBLE) continue
            if (!isUnder(root, host) || !filter(host)) continue
            val previous = host.visibility
            list.add(host to previous)
            host.visibility = View.INVISIBLE
        }
        return list
    }

    /**
     * Walks the whole tree from the root; registered hosts are skipped here because hideHosts
     * decides for them.
     */
    private fun hideTaggedBehind(root: View): List<Pair<View, Int>> {
        val list = ArrayList<Pair<View, Int>>(8)
        fun walk(view: View) {
            if (shouldHideBehindSheet(view) && view.visibility == View.VISIBLE &&
                isUnder(root, view) && view.windowToken != null && hosts.none { it.get() === view }
            ) {
                val previous = view.visibility
                list.add(view to previous)
                view.visibility = View.INVISIBLE
            }
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) walk(view.getChildAt(i))
            }
        }
        walk(root)
        return list
    }

    private fun shouldHideBehindSheet(view: View): Boolean =
        view.getTag(R.id.tag_glass_hide_behind_sheet) == true

    private fun restoreHosts(hosts: List<Pair<View, Int>>) {
        for ((host, previous) in hosts) {
            if (host.visibility != previous) host.visibility = previous
        }
    }

    /**
     * The native stack blur is used when available, otherwise the scale-down fallback; both write
     * into the given bitmap.
     */
    private fun blurBitmap(bitmap: Bitmap, radius: Int) {
        if (FrostNative.INSTANCE.available) {
            FrostNative.INSTANCE.stackBlur(bitmap, radius)
        } else {
            softDownsample(bitmap, radius)
        }
    }

    // Fallback blur: scale down and back up with filtering.
    private fun softDownsample(bitmap: Bitmap, radius: Int) {
        try {
            // Radius 6 gives 2, radius 20 gives about 4.33, and radius 1 gives 1.17, which is
            // clamped up to 2.
            val factor = (1.0f + radius / 6.0f).coerceIn(2.0f, 6.0f)
            val small = Bitmap.createScaledBitmap(
                bitmap,
                max(4, (bitmap.width / factor).roundToInt()),
                max(4, (bitmap.height / factor).roundToInt()),
                true
            )
            val blurred = Bitmap.createScaledBitmap(small, bitmap.width, bitmap.height, true)
            if (small !== blurred && !small.isRecycled) small.recycle()
            val canvas = Canvas(bitmap)
            canvas.drawBitmap(blurred, 0f, 0f, null)
            if (!blurred.isRecycled) blurred.recycle()
        } catch (_: Throwable) {
        }
    }

    /**
     * The cached buffer is reused only when it is mutable, unrecycled and the same size. Otherwise
     * a new one replaces it, and the old one is recycled unless it is published as a snapshot.
     * Returns null when allocation fails.
     */
    private fun obtainBuffer(behind: Boolean, bw: Int, bh: Int): Bitmap? {
        val current = if (behind) captureBehindBmp else captureBmp
        if (current != null && !current.isRecycled && current.width == bw && current.height == bh && current.isMutable) {
            return current
        }
        return try {
            Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888).also { fresh ->
                if (behind) {
                    val old = captureBehindBmp
                    captureBehindBmp = fresh
                    if (old != null && old !== fresh && !old.isRecycled &&
                        old !== snapshot && old !== snapshotBehind
                    ) {
                        old.recycle()
                    }
                } else {
                    val old = captureBmp
                    captureBmp = fresh
                    if (old != null && old !== fresh && !old.isRecycled &&
                        old !== snapshot && old !== snapshotBehind
                    ) {
                        old.recycle()
                    }
                }
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Drops cleared references and hosts that are not inside the given root.
     */
    private fun pruneHosts(root: View) {
        hosts.removeAll { ref ->
            val host = ref.get() ?: return@removeAll true
            !isUnder(root, host)
        }
    }

    /**
     * Follows parent links; the walk ends at the first parent that is not a View.
     */
    private fun isUnder(ancestor: View, node: View?): Boolean {
        var current = node
        while (current != null) {
            if (current === ancestor) return true
            current = current.parent as? View
        }
        return false
    }

    private fun isSheetHost(view: View): Boolean =
        (view.getTag(R.id.tag_liquid_glass_kind) as? LiquidGlass.Kind) == LiquidGlass.Kind.SHEET

    /**
     * postInvalidateOnAnimation queues each redraw for the next frame instead of drawing
     * immediately.
     */
    private fun invalidateHosts() {
        for (ref in hosts) {
            ref.get()?.postInvalidateOnAnimation()
        }
    }
}
