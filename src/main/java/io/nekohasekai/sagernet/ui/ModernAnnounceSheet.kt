/*
 * Shows an announcement as a Material bottom sheet that opens fully expanded over a transparent
 * container. The companion's show stores the title, the text and two optional URLs as fragment
 * arguments under one fixed tag. onViewCreated reads them back to fill the layout, hide a blank
 * title or missing link buttons, and cap the text scroller at half the screen height. Link buttons
 * open their URL with an ACTION_VIEW intent and log a warning instead of crashing when no app can
 * handle it.
 */
package io.nekohasekai.sagernet.ui

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.updateLayoutParams
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.utils.Theme

/**
 * Announcement shown in a [BottomSheetDialogFragment].
 */
class ModernAnnounceSheet : BottomSheetDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        Theme.applyFontOverlay(dialog.context)
        // setupSheet runs from the show listener so that it changes the sheet container and
        // behavior after the dialog is displayed.
        dialog.setOnShowListener { dialog.setupSheet() }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(R.layout.dialog_modern_announce, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        val t = args.getString(ARG_TITLE).orEmpty()
        val msg = args.getString(ARG_TEXT).orEmpty()
        val titleView = view.findViewById<TextView>(R.id.announce_sheet_title)
        titleView.text = t
        // A title made only of spaces also hides the title row instead of leaving it empty.
        titleView.visibility = if (t.isNotBlank()) View.VISIBLE else View.GONE
        view.findViewById<TextView>(R.id.announce_sheet_text).text = msg
        // In the purple appearance, the caption takes the theme accent colour and the page button
        // gets the purple background with opaque white text.
        if (Theme.isPurpleAppearance) {
            view.findViewById<TextView>(R.id.announce_sheet_caption)
                .setTextColor(Theme.accentColor(requireContext()))
            val ok = view.findViewById<TextView>(R.id.announce_sheet_page)
            ok.setBackgroundResource(R.drawable.bg_announce_primary_btn_purple)
            ok.setTextColor(0xFFFFFFFF.toInt())
        }

        // Limit the scrollable text to half of the screen height.
        val scroll = view.findViewById<NestedScrollView>(R.id.announce_sheet_scroll)
        // For example, on a 2400 px tall display maxH is 1200, so a scroller laid out at 1500 px
        // is shrunk to 1200.
        val maxH = (resources.displayMetrics.heightPixels * 0.5f).toInt()
        // The listener stays registered and runs on every layout pass, but once the height equals
        // maxH the check fails and nothing more changes.
        scroll.viewTreeObserver.addOnGlobalLayoutListener {
            if (scroll.height > maxH) {
                scroll.updateLayoutParams<android.view.ViewGroup.LayoutParams> {
                    height = maxH
                }
            }
        }

        bindLink(
            view.findViewById(R.id.announce_sheet_page),
            args.getString(ARG_PAGE),
        )
        bindLink(
            view.findViewById(R.id.announce_sheet_support),
            args.getString(ARG_SUPPORT),
        )
    }

    private fun bindLink(view: TextView, link: String?) {
        // A null or blank link hides the button, and the listener captures that same link value.
        view.visibility = if (link.isNullOrBlank()) View.GONE else View.VISIBLE
        view.setOnClickListener { openLink(link, it) }
    }

    private fun openLink(link: String?, view: View) {
        try {
            // NEW_TASK starts the handling app in its own task, and a missing handler only logs a
            // warning while the sheet stays open.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Logs.w(e)
        }
    }

    companion object {
        private const val TAG = "modern_announce"
        private const val ARG_TITLE = "title"
        private const val ARG_TEXT = "text"
        private const val ARG_PAGE = "page"
        private const val ARG_SUPPORT = "support"

        fun show(
            activity: FragmentActivity,
            title: String?,
            text: CharSequence,
            pageUrl: String?,
            supportUrl: String?,
        ) {
            // A second call while a fragment with this tag is still registered does nothing.
            if (activity.supportFragmentManager.findFragmentByTag(TAG) != null) return
            val fragment = ModernAnnounceSheet().apply {
                arguments = Bundle().apply {
                    putString(ARG_TITLE, title)
                    // The CharSequence is stored as a plain String, so any spans or styling in the
                    // text are lost.
                    putString(ARG_TEXT, text.toString())
                    putString(ARG_PAGE, pageUrl)
                    putString(ARG_SUPPORT, supportUrl)
                }
            }
            fragment.show(activity.supportFragmentManager, TAG)
        }

        private fun BottomSheetDialog.setupSheet() {
            val sheet = findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            sheet?.setBackgroundResource(android.R.color.transparent)
            // Setting skipCollapsed together with STATE_EXPANDED opens the sheet at full height,
            // and a downward drag dismisses it instead of stopping at the peek height.
            behavior.skipCollapsed = true
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }
}
