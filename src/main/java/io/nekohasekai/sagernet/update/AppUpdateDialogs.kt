/*
 * Builds and shows the app update dialog for an AppUpdateChecker.Result, with the current and new
 * version, an optional changelog, and install, cancel and settings buttons. show inflates the
 * layout, wires the buttons, shows the dialog and then sizes its window. After that it posts
 * setupChangelogCollapse, so the changelog is measured only once the dialog has been laid out. The
 * collapse logic uses two helpers: one gives the changelog's natural height, the other the tallest
 * height that fits on screen. Every way of closing the dialog goes through the dismiss listener,
 * which runs onDismissed at most once.
 */
package io.nekohasekai.sagernet.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.updateLayoutParams
import androidx.core.widget.NestedScrollView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.ui.MainActivity
import io.nekohasekai.sagernet.utils.Theme
import io.nekohasekai.sagernet.widget.LiquidGlass

object AppUpdateDialogs {

    /** Card, header, action row — used to cap expanded changelog height to what fits on screen. */
    private fun maxExpandedChangelogHeight(context: Context, root: View): Int {
        val density = context.resources.displayMetrics.density
        val maxByScreen = (context.resources.displayMetrics.heightPixels * 0.78f).toInt()
        val header = root.findViewById<View>(R.id.update_title)
        val versions = root.findViewById<View>(R.id.update_versions)
        val more = root.findViewById<View?>(R.id.update_changelog_more)
            ?.takeIf { it.visibility == View.VISIBLE }
        val actions = root.findViewById<View>(R.id.update_actions)
        val card = root.findViewById<View>(R.id.update_card)
        // Sums the heights of the views around the changelog. A view that is missing or not yet
        // laid out counts as 0, and the more/less toggle counts only while it is visible.
        val otherChrome = (header?.height ?: 0) +
            (versions?.height ?: 0) +
            (more?.height ?: 0) +
            (actions?.height ?: 0) +
            (card?.paddingTop ?: 0) +
            (card?.paddingBottom ?: 0)
        val dialogChrome = root.paddingTop + otherChrome + root.paddingBottom
        val screenMargin = (48 * density).toInt()
        // For example, at heightPixels 2000 and density 2, maxByScreen is 1560 and the margin is
        // 96. With 600 px of chrome the cap is 864, and it never drops below the 160dp floor of
        // 320 px.
        val maxContent = maxByScreen - dialogChrome - screenMargin
        val minContent = (160 * density).toInt()
        return if (maxContent < minContent) minContent else maxContent
    }

    /**
     * Returns the changelog's full content height, or 0 when neither the scroll view nor the
     * dialog root has a width yet.
     */
    private fun measureScrollContentHeight(scroll: NestedScrollView, dialogRoot: View): Int {
        val width = when {
            scroll.width > 0 -> scroll.width
            else -> dialogRoot.width
        }
        if (width <= 0) return 0
        val wSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
        val hSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        val params = scroll.layoutParams
        val originalHeight = params.height
        // Sets WRAP_CONTENT only for the measurement, then puts the original height back. Without
        // that, a fixed collapsed height would cap the measured result.
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        scroll.layoutParams = params
        scroll.measure(wSpec, hSpec)
        val measured = scroll.measuredHeight
        params.height = originalHeight
        scroll.layoutParams = params
        return measured
    }

    /**
     * Sets the changelog to either a collapsed fixed height or an expanded, screen-capped height,
     * and toggles between them from the more/less text.
     */
    private fun setupChangelogCollapse(
        context: Context,
        dialogRoot: View,
        scroll: NestedScrollView,
        more: TextView,
    ) {
        // A hidden scroll view means there is no changelog, so the toggle is hidden as well.
        if (scroll.visibility != View.VISIBLE) {
            more.visibility = View.GONE
            return
        }

        val density = context.resources.displayMetrics.density
        val collapsedMax = (112 * density).toInt()
        val measuredContent = measureScrollContentHeight(scroll, dialogRoot)
        // The extra 8dp keeps content that is only slightly taller than the collapsed height from
        // being folded. At density 2, collapsedMax is 224 and the threshold is 240, so content of
        // 240 px shows whole while 300 px overflows.
        val overflows = measuredContent > collapsedMax + (8 * density).toInt()

        // Captured by applyState and flipped by the click listener. It keeps the expand state for
        // the life of this dialog.
        var expanded = false

        fun applyState() {
            when {
                // Short content wraps to its natural height and the toggle stays hidden, so the
                // text set here is not seen.
                !overflows -> {
                    scroll.updateLayoutParams<ViewGroup.LayoutParams> {
                        height = ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                    scroll.requestLayout()
                    more.visibility = View.GONE
                    more.setText(if (expanded) R.string.update_changelog_less else R.string.update_changelog_more)
                }

                expanded -> {
                    val growTarget = maxExpandedChangelogHeight(context, dialogRoot)
                    // Uses the smaller of the screen cap and the content height. With a cap of 864
                    // and content of 600 the target is 600, and with content of 1200 it is 864.
                    val targetHeight = if (growTarget <= measuredContent) {
                        growTarget
                    } else {
                        measuredContent
                    }
                    scroll.updateLayoutParams<ViewGroup.LayoutParams> {
                        height = targetHeight
                    }
                    scroll.requestLayout()
                    more.visibility = View.VISIBLE
                    more.setText(R.string.update_changelog_less)
                }

                else -> {
                    scroll.updateLayoutParams<ViewGroup.LayoutParams> {
                        height = collapsedMax
                    }
                    scroll.requestLayout()
                    more.visibility = View.VISIBLE
                    more.setText(R.string.update_changelog_more)
                }
            }
        }

        applyState()
        more.setOnClickListener {
            expanded = !expanded
            applyState()
            if (expanded) {
                // Posted so the scroll resets to the top only after the height change has been
                // laid out.
                scroll.post { scroll.scrollTo(0, 0) }
            }
        }
    }

    /**
     * A MainActivity switches to settings directly. Any other context starts MainActivity with the
     * open_settings extra, and a non-activity context also needs FLAG_ACTIVITY_NEW_TASK.
     */
    fun openAppSettings(context: Context) {
        if (context is MainActivity) {
            context.displayFragmentWithId(R.id.nav_settings)
        } else if (context is Activity) {
            context.startActivity(
                Intent(context, MainActivity::class.java).apply {
                    putExtra("open_settings", true)
                }
            )
        } else {
            context.startActivity(
                Intent(context, MainActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtra("open_settings", true)
                }
            )
        }
    }

    fun show(
        context: Context,
        result: AppUpdateChecker.Result,
        onInstalled: () -> Unit = {},
        onDismissed: () -> Unit = {},
    ) {
        val current = SagerNet.appVersionNameForDisplay
        val inflater = LayoutInflater.from(context)
        val dialogView = inflater.inflate(R.layout.layout_app_update_dialog, null, false)

        dialogView.findViewById<TextView>(R.id.update_versions).text = context.getString(
            R.string.update_dialog_message,
            current,
            result.versionName,
        )

        val changelogText = dialogView.findViewById<TextView>(R.id.update_changelog)
        val changelogScroll = dialogView.findViewById<NestedScrollView>(R.id.update_changelog_scroll)
        val changelogMore = dialogView.findViewById<TextView>(R.id.update_changelog_more)
        // A blank changelog leaves the scroll view in its layout state. setupChangelogCollapse
        // then hides the toggle if that state is not visible.
        if (result.changelog.isNotBlank()) {
            changelogText.text = result.changelog
            changelogScroll.visibility = View.VISIBLE
        }

        // Guards against onDismissed running more than once per dialog.
        var dismissed = false

        fun fireDismissed() {
            if (dismissed) return
            dismissed = true
            onDismissed()
        }

        val dialog = MaterialAlertDialogBuilder(context).apply {
            setView(dialogView)
            setCancelable(true)
        }.create()

        dialogView.findViewById<MaterialButton>(R.id.update_install).setOnClickListener {
            runCatching {
                // Launch the download activity; a failure to start it is ignored.
                val popupIntent = AppUpdateDownloadActivity.intent(context, result)
                if (context !is Activity) popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(popupIntent)
                if (context is Activity && Theme.isModernHomeStyle()) {
                    context.overridePendingTransition(R.anim.modern_activity_route_enter, 0)
                }
            }
            // These run even when starting the download activity failed. Because dismiss also
            // triggers the dismiss listener, onDismissed follows onInstalled.
            onInstalled()
            dialog.dismiss()
        }
        dialogView.findViewById<MaterialButton>(R.id.update_cancel).setOnClickListener {
            dialog.dismiss()
        }
        dialogView.findViewById<ImageButton>(R.id.update_settings).setOnClickListener {
            openAppSettings(context)
            dialog.dismiss()
        }

        dialog.setOnDismissListener { fireDismissed() }

        // The window is adjusted after show(). The transparent background leaves only the card's
        // own background visible, and on TV the width is 72% of the screen instead of full width.
        dialog.show()
        dialog.window?.let { window ->
            window.setBackgroundDrawableResource(android.R.color.transparent)
            window.setLayout(
                if (SagerNet.isTv()) {
                    (context.resources.displayMetrics.widthPixels * 0.72f).toInt()
                } else {
                    ViewGroup.LayoutParams.MATCH_PARENT
                },
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            if (Theme.isModernHomeStyle() && !SagerNet.isTv()) {
                dialogView.findViewById<View>(R.id.update_card)?.let { card ->
                    LiquidGlass.bind(card, LiquidGlass.Kind.CARD)
                }
            }
        }

        // Posted so the dialog has a real width and height by the time the changelog is measured.
        // Measuring earlier would return 0 and the changelog would never be seen as overflowing.
        dialogView.post {
            setupChangelogCollapse(context, dialogView, changelogScroll, changelogMore)
        }

        if (SagerNet.isTv()) {
            val install = dialogView.findViewById<MaterialButton>(R.id.update_install)
            val cancel = dialogView.findViewById<MaterialButton>(R.id.update_cancel)
            val settings = dialogView.findViewById<ImageButton>(R.id.update_settings)
            // On TV each button gets a focus highlight and a 56dp minimum height. Left and right
            // focus then moves along settings, cancel and install.
            val focusables = listOf(install, cancel, settings)
            focusables.forEach { btn ->
                btn.isFocusable = true
                btn.isClickable = true
                btn.minimumHeight = (56 * context.resources.displayMetrics.density).toInt()
                btn.foreground = ContextCompat.getDrawable(context, R.drawable.bg_tv_focusable)
            }
            install.nextFocusLeftId = R.id.update_cancel
            cancel.nextFocusRightId = R.id.update_install
            cancel.nextFocusLeftId = R.id.update_settings
            settings.nextFocusRightId = R.id.update_cancel
            // Focus goes to install after layout, so the remote starts on the main action.
            install.post { install.requestFocus() }
        }
    }
}
