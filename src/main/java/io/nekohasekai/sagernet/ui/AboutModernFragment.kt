/*
 * Shows an about screen that fills text views with the core version, app version, Android release
 * and SDK level, device maker and model, ANDROID_ID and the current user agent. Tapping a row
 * opens a link, edits the global user agent, checks for updates or shows a copyable JSON rule.
 * onViewCreated styles the view, adjusts its layout when hosted by AboutModernActivity, binds the
 * rows and then calls refreshContent. onResume calls refreshContent again so values changed
 * elsewhere show up. Only the two tap-counter fields keep state between clicks.
 */
package io.nekohasekai.sagernet.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.fmt.XrayLib
import io.nekohasekai.sagernet.ktx.USER_AGENT
import io.nekohasekai.sagernet.ktx.getReadableMessage
import io.nekohasekai.sagernet.ktx.launchCustomTab
import io.nekohasekai.sagernet.ktx.runOnIoDispatcher
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher
import io.nekohasekai.sagernet.ktx.ViewPressAnimation
import io.nekohasekai.sagernet.update.AppUpdateChecker
import io.nekohasekai.sagernet.update.AppUpdateDialogs
import io.nekohasekai.sagernet.utils.Theme
import io.nekohasekai.sagernet.widget.LiquidGlass
import io.nekohasekai.sagernet.widget.ListListener

class AboutModernFragment : ToolbarFragment(R.layout.layout_about_modern) {

    /**
     * Number of taps in the current burst. It goes back to zero once it reaches seven or after a
     * gap longer than 2500 ms.
     */
    private var editServerEggClicks = 0
    /**
     * elapsedRealtime of the previous tap, compared against the next tap to decide whether the
     * burst goes on.
     */
    private var editServerEggLastClickAt = 0L

    private fun checkUpdate() {
        // The update check runs off the main thread, and both outcomes hop back to the main
        // dispatcher before touching UI.
        runOnIoDispatcher {
            try {
                val result = AppUpdateChecker.checkForUpdate()
                runOnMainDispatcher {
                    // The fragment may have lost its context by the time the check finishes, and
                    // then the result is dropped without a message.
                    val ctx = context ?: return@runOnMainDispatcher
                    // A null result means there is no newer version, so only the no-update toast
                    // is shown.
                    if (result != null) {
                        AppUpdateDialogs.show(ctx, result)
                    } else {
                        Toast.makeText(ctx, R.string.check_update_no, Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // Any exception from the check is shown to the user as a short toast.
                runOnMainDispatcher {
                    val ctx = context ?: return@runOnMainDispatcher
                    Toast.makeText(ctx, e.getReadableMessage(), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun refreshContent(root: View) {
        // Every value is read again on each call, so a later call from onResume shows the current
        // state rather than what was set at creation.
        val coreVer = XrayLib.versionLabel()
        root.findViewById<TextView>(R.id.about_text_singbox).text =
            getString(R.string.about_modern_core_fmt, coreVer)

        root.findViewById<TextView>(R.id.about_text_app_version).text =
            getString(R.string.about_modern_app_fmt, SagerNet.appVersionNameForDisplay, 16)

        root.findViewById<TextView>(R.id.about_text_device_android).text =
            getString(
                R.string.about_modern_android_label_fmt,
                Build.VERSION.RELEASE,
                Build.VERSION.SDK_INT,
            )
        // Null Build fields become empty strings and empty parts are dropped. For example, an
        // empty manufacturer with model "X1" gives "X1" without a leading space, and two empty
        // parts give "—".
        val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
        val model = Build.MODEL?.trim().orEmpty()
        val modelLine =
            listOf(manufacturer, model).filter { it.isNotEmpty() }.joinToString(" ").ifEmpty { "—" }
        root.findViewById<TextView>(R.id.about_text_device_model).text =
            getString(R.string.about_modern_model_line_fmt, modelLine)

        // ANDROID_ID may come back null, and orEmpty turns that into the "—" placeholder below.
        val hwid = Settings.Secure.getString(
            requireContext().contentResolver,
            Settings.Secure.ANDROID_ID,
        ).orEmpty()
        root.findViewById<TextView>(R.id.about_text_hwid).text =
            if (hwid.isNotEmpty()) hwid else "—"
        // This label is written again after the user agent dialog saves.
        root.findViewById<TextView>(R.id.about_text_hwid_agent).text = USER_AGENT
    }

    // Seven quick taps (at most 2.5 s apart) toggle the hidden edit-server option.
    private fun setupEditServerEasterEgg(root: View) {
        root.findViewById<View>(R.id.about_text_privacy_body).setOnClickListener {
            // elapsedRealtime is monotonic, so changing the wall clock does not affect the 2500 ms
            // gap check.
            val now = SystemClock.elapsedRealtime()
            // After a long pause this tap starts a new burst and counts as the first.
            if (now - editServerEggLastClickAt > 2500L) editServerEggClicks = 0
            editServerEggLastClickAt = now
            editServerEggClicks++
            if (editServerEggClicks >= 7) {
                editServerEggClicks = 0
                val dataStore = io.nekohasekai.sagernet.database.DataStore
                // If either flag is set, both are cleared, which hides and relocks the option.
                // Otherwise only the unlock flag is set, and the show flag is left alone. The same
                // toast appears in both cases.
                if (dataStore.modernHomeEditServerUnlocked || dataStore.modernHomeShowEditServer) {
                    dataStore.modernHomeShowEditServer = false
                    dataStore.modernHomeEditServerUnlocked = false
                } else {
                    dataStore.modernHomeEditServerUnlocked = true
                }
                Toast.makeText(requireContext(), R.string.about_edit_server_easter_egg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showEditUserAgentDialog() {
        val ctx = requireContext()
        val input = EditText(ctx)
        // A null or blank stored value counts as unset, so the field is prefilled with USER_AGENT
        // instead.
        val current = io.nekohasekai.sagernet.database.DataStore.globalUserAgent.takeIf { !it.isNullOrBlank() }
        input.setText(current ?: USER_AGENT)
        // Places the cursor at the end of the prefilled text.
        input.setSelection(input.text.length)
        MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.edit_user_agent_title)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val value = input.text.toString().trim()
                // The trimmed text is saved as is. Input made only of whitespace is saved blank,
                // which the prefill above then treats as unset.
                io.nekohasekai.sagernet.database.DataStore.globalUserAgent = value
                Toast.makeText(ctx, R.string.user_agent_saved, Toast.LENGTH_SHORT).show()
                // The view may already be gone if the dialog outlived it, and then the label
                // update is skipped.
                view?.findViewById<TextView>(R.id.about_text_hwid_agent)?.text = USER_AGENT
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun showRemnawaveJsonHelpDialog() {
        val ctx = requireContext()
        val dialogView = LayoutInflater.from(ctx)
            .inflate(R.layout.dialog_remnawave_json_help, null)
        // The same rule text is both highlighted in the dialog and copied by the positive button.
        val ruleBlock = RemnawaveJsonHelp.RULE_BLOCK
        dialogView.findViewById<TextView>(R.id.remnawave_json_code)?.let { codeView ->
            JsonCodeHighlighter.setHighlightedJson(codeView, ruleBlock)
        }
        // After show(), the dialog window is widened to 96% of the screen width. For example, 1080
        // px × 0.96 = 1036.8, which truncates to 1036 px.
        MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.about_remnawave_json_dialog_title)
            .setView(dialogView)
            .setPositiveButton(R.string.action_copy) { _, _ ->
                val cm: ClipboardManager? = ctx.getSystemService(ClipboardManager::class.java)
                // If no ClipboardManager is returned, nothing is copied, but the copied toast is
                // still shown.
                cm?.setPrimaryClip(ClipData.newPlainText("SampleApp Remnawave JSON Rule", ruleBlock))
                Toast.makeText(ctx, R.string.about_remnawave_json_copied, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
            .window
            ?.setLayout((resources.displayMetrics.widthPixels * 0.96f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onResume() {
        super.onResume()
        // This is skipped when the fragment has no view.
        view?.let { refreshContent(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundResource(Theme.currentBackgroundRes())
        LiquidGlass.applySurfaces(view)
        ViewCompat.setOnApplyWindowInsetsListener(view, ListListener)
        // The header changes and the back handling below apply only inside AboutModernActivity.
        if (requireActivity() is AboutModernActivity) {
            view.findViewById<View>(R.id.about_modern_classic_appbar).visibility = View.GONE
            val iosHeader = view.findViewById<View>(R.id.about_modern_ios_header)
            ViewCompat.setOnApplyWindowInsetsListener(iosHeader) { v, insets ->
                val topInset = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
                // Converts 6 dp to pixels and adds it to the status-bar inset. For example,
                // density 2.75 gives 16.5, truncated to 16 px.
                val extraPad = (6 * resources.displayMetrics.density).toInt()
                v.updatePadding(top = topInset + extraPad)
                // The insets are returned unconsumed so other views still receive them.
                insets
            }
            // Requests a new inset pass so the header gets its padding even if insets were already
            // dispatched before the listener was set.
            ViewCompat.requestApplyInsets(iosHeader)
            ViewPressAnimation.setOnClick(view.findViewById<View>(R.id.about_modern_ios_back)) {
                requireActivity().finish()
            }
            // The callback is tied to viewLifecycleOwner, so it is removed when this view is
            // destroyed.
            requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    requireActivity().finish()
                }
            })
        }
        // The context is captured once and reused by the link click listeners.
        val ctx = requireContext()
        view.findViewById<View>(R.id.about_row_freenet).setOnClickListener {
            launchCustomTab(ctx, getString(R.string.about_vpn_freenet_tg))
        }
        view.findViewById<View>(R.id.about_row_slash).setOnClickListener {
            launchCustomTab(ctx, getString(R.string.about_vpn_slash_tg))
        }
        view.findViewById<View>(R.id.about_row_website).setOnClickListener {
            launchCustomTab(ctx, getString(R.string.about_project_website))
        }
        view.findViewById<View>(R.id.about_row_hwid_agent).setOnClickListener {
            showEditUserAgentDialog()
        }
        view.findViewById<View>(R.id.about_row_check_update).setOnClickListener {
            checkUpdate()
        }
        view.findViewById<View>(R.id.about_row_remnawave_json_help).setOnClickListener {
            showRemnawaveJsonHelpDialog()
        }
        setupEditServerEasterEgg(view)
        // Fills the texts for the first time; onResume fills them again later.
        refreshContent(view)
    }
}
