/*
 * Shows the app's About screen. The outer toolbar fragment hosts a nested list fragment, which
 * builds its cards with the material-about library. The list is built once for each AboutContent
 * instance, in getMaterialAboutList. So when something it displays changes, such as a saved user
 * agent or a granted battery exemption, the code swaps a fresh AboutContent into
 * about_fragment_holder instead of editing rows in place. Item click callbacks open dialogs, run
 * the update check on the IO dispatcher and post results back on the main dispatcher, or fire
 * intents for links and system settings. One row is added for each installed plugin package found
 * in PackageCache.
 */
package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.danielstone.materialaboutlibrary.MaterialAboutFragment
import com.danielstone.materialaboutlibrary.items.MaterialAboutActionItem
import com.danielstone.materialaboutlibrary.model.MaterialAboutCard
import com.danielstone.materialaboutlibrary.model.MaterialAboutList
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.databinding.LayoutAboutBinding
import io.nekohasekai.sagernet.fmt.XrayLib
import io.nekohasekai.sagernet.ktx.USER_AGENT
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.ktx.runOnIoDispatcher
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher
import io.nekohasekai.sagernet.plugin.PluginManager
import io.nekohasekai.sagernet.update.AppUpdateChecker
import io.nekohasekai.sagernet.update.AppUpdateDialogs
import io.nekohasekai.sagernet.utils.PackageCache
import io.nekohasekai.sagernet.utils.Theme
import io.nekohasekai.sagernet.widget.ListListener
import moe.matsuri.nb4a.plugin.Plugins

/**
 * Host screen: it owns the toolbar and the about_fragment_holder container, and the nested
 * AboutContent fills that container.
 */
class AboutFragment : ToolbarFragment(R.layout.layout_about) {

    /**
     * List fragment whose rows come from getMaterialAboutList. Because those rows are fixed once
     * built, the code refreshes the screen by replacing this fragment with a new instance rather
     * than mutating it.
     */
    class AboutContent : MaterialAboutFragment() {

        /**
         * Registered in a property initializer so the launcher exists before the fragment starts,
         * which the Activity Result API requires. On RESULT_OK the fragment replaces itself, so
         * the list is rebuilt and isIgnoringBatteryOptimizations is checked again; once the
         * exemption is granted, the battery row is no longer added.
         */
        val requestIgnoreBatteryOptimizations = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // commitAllowingStateLoss lets the replacement go through even if the result
                // arrives after the host state was saved, where a plain commit would throw
                // IllegalStateException.
                parentFragmentManager.beginTransaction()
                    .replace(R.id.about_fragment_holder, AboutContent())
                    .commitAllowingStateLoss()
            }
        }

        private fun openProjectUrl(urlRes: Int) {
            // Resolves the string resource to a URL and hands it to any app that handles
            // ACTION_VIEW.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(urlRes))))
        }

        /**
         * Edits the stored global user agent. Saving rebuilds the list so the row's subtitle reads
         * USER_AGENT again.
         */
        private fun showEditUserAgentDialog() {
            val context = requireContext()
            val editText = EditText(context).apply {
                // A null or blank stored value (for example "   ") falls back to USER_AGENT, so
                // the field never opens empty.
                setText(DataStore.globalUserAgent.takeIf { it?.isNotBlank() == true }
                    ?: USER_AGENT)
                // Places the cursor at the end of the prefilled text.
                setSelection(text.length)
            }
            MaterialAlertDialogBuilder(context).setTitle(R.string.edit_user_agent_title)
                .setView(editText).setPositiveButton(android.R.string.ok) { _, _ ->
                    DataStore.globalUserAgent = editText.text.toString().trim()
                    Toast.makeText(context, R.string.user_agent_saved, Toast.LENGTH_SHORT).show()
                    // Rebuilds the list the same way the battery callback does, so the user-agent
                    // row re-reads its value.
                    parentFragmentManager.beginTransaction()
                        .replace(R.id.about_fragment_holder, AboutContent())
                        .commitAllowingStateLoss()
                }.setNegativeButton(android.R.string.cancel, null).show()
        }

        /**
         * Shows a fixed JSON rule with syntax highlighting and offers to copy that same string.
         */
        private fun showRemnawaveJsonHelpDialog() {
            val context = requireContext()
            val view = LayoutInflater.from(context).inflate(R.layout.dialog_remnawave_json_help, null)
            // The same constant feeds both the highlighted view and the clipboard, so what is
            // shown is exactly what gets copied.
            val jsonRule = RemnawaveJsonHelp.RULE_BLOCK
            // If the layout has no code view, highlighting is skipped and the dialog still opens.
            view.findViewById<TextView>(R.id.remnawave_json_code)?.let { code ->
                JsonCodeHighlighter.setHighlightedJson(code, jsonRule)
            }
            val dialog = MaterialAlertDialogBuilder(context)
                .setTitle(R.string.about_remnawave_json_dialog_title)
                .setView(view)
                .setPositiveButton(R.string.action_copy) { _, _ ->
                    context.getSystemService(Context.CLIPBOARD_SERVICE)?.let { clipboard ->
                        (clipboard as? android.content.ClipboardManager)?.setPrimaryClip(
                            android.content.ClipData.newPlainText(
                                "TrueSlash Remnawave JSON Rule",
                                jsonRule,
                            ),
                        )
                    }
                    // This toast runs after the clipboard attempt, whether or not a
                    // ClipboardManager was obtained.
                    Toast.makeText(context, R.string.about_remnawave_json_copied, Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()

            // The size is set after show(), because the dialog window takes its layout when shown.
            // For a 1080 px wide display, 1080 × 0.96 = 1036.8, which truncates to 1036 px. The
            // height still wraps its content.
            dialog.window?.let { window ->
                val widthPx = (resources.displayMetrics.widthPixels * 0.96f).toInt()
                window.setLayout(widthPx, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }

        /**
         * Runs AppUpdateChecker off the main thread, then returns to the main dispatcher for any
         * UI. A null result means no update was found. Exceptions are logged and their readable
         * message is shown as a toast.
         */
        fun checkUpdate() {
            runOnIoDispatcher {
                try {
                    val update = AppUpdateChecker.checkForUpdate()
                    runOnMainDispatcher {
                        if (update != null) {
                            // context may be null if the fragment detached while the check ran; in
                            // that case the update dialog is silently skipped.
                            context?.let { AppUpdateDialogs.show(it, update) }
                        } else {
                            // Toasts here use the application context, so they still appear after
                            // the fragment has gone.
                            Toast.makeText(app, R.string.check_update_no, Toast.LENGTH_SHORT).show()
                        }
                    }
                } catch (e: Exception) {
                    Logs.w(e)
                    runOnMainDispatcher {
                        Toast.makeText(app, e.readableMessage, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        /**
         * Called by the library to build the rows. Values such as USER_AGENT and the plugin list
         * are read only at this point, which is why the rest of the class replaces the fragment to
         * refresh them.
         */
        override fun getMaterialAboutList(activityContext: Context): MaterialAboutList {
            val currentUserAgent = USER_AGENT
            return MaterialAboutList.Builder()
                .addCard(
                    MaterialAboutCard.Builder()
                        .outline(false)
                        .addItem(MaterialAboutActionItem.Builder()
                            .text(R.string.app_version)
                            .subText(SagerNet.appVersionNameForDisplay)
                            .icon(R.drawable.ic_baseline_update_24)
                            .build())
                        .addItem(MaterialAboutActionItem.Builder()
                            .text(R.string.current_user_agent)
                            .subText(currentUserAgent)
                            .setOnClickAction { showEditUserAgentDialog() }
                            .build())
                        .addItem(MaterialAboutActionItem.Builder()
                            .text(R.string.check_update_release)
                            .setOnClickAction {
                                checkUpdate()
                            }
                            .build())
                        .addItem(MaterialAboutActionItem.Builder()
                            .textRes(R.string.about_remnawave_json_title)
                            .subTextRes(R.string.about_remnawave_json_summary)
                            .setOnClickAction { showRemnawaveJsonHelpDialog() }
                            .build())
                        .addItem(MaterialAboutActionItem.Builder()
                            .text(getString(R.string.version_x, "Xray-core"))
                            .subText(XrayLib.versionLabel())
                            .icon(R.drawable.ic_baseline_layers_24)
                            .setOnClickAction { }
                            .build())
                        .addItem(MaterialAboutActionItem.Builder().text(R.string.donate)
                            .subTextRes(R.string.donate_info).icon(R.drawable.ic_baseline_card_giftcard_24)
                            .setOnClickAction {
                                // The donation dialog's copy button lives inside the custom view,
                                // so copying does not dismiss the dialog; OK only closes it.
                                val context = requireContext()
                                val walletAddress = context.getString(R.string.donate_wallet_trc20)
                                val dialogView = LayoutInflater.from(context)
                                    .inflate(R.layout.layout_donate_dialog, null)
                                dialogView.findViewById<TextView>(R.id.donate_wallet_address).text = walletAddress
                                dialogView.findViewById<View>(R.id.donate_copy_btn).setOnClickListener {
                                    (context.getSystemService(Context.CLIPBOARD_SERVICE)
                                        as? ClipboardManager)
                                        ?.setPrimaryClip(ClipData.newPlainText("TRC20 USDT", walletAddress))
                                    Toast.makeText(context, R.string.copy_success, Toast.LENGTH_SHORT).show()
                                }
                                MaterialAlertDialogBuilder(context)
                                    .setTitle(R.string.donate)
                                    .setView(dialogView)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show()
                            }
                            .build())
                        .apply {
                            // Called before installedPluginPackages is read, so the loop below
                            // iterates over the loaded cache.
                            PackageCache.awaitLoadSync()
                            for (info in PackageCache.installedPluginPackages.values) {
                                try {
                                    // Only the first provider's plugin id is read. A package with
                                    // no providers, or with a missing or blank id, is skipped by
                                    // continue and gets no row.
                                    val pluginId = info.providers?.get(0)
                                        ?.let { PluginManager.loadString(it, "io.nekohasekai.sagernet.plugin.id") }
                                        ?.takeIf { it.isNotBlank() } ?: continue
                                    // For plugin id "x", this builds the version_x text for "x"
                                    // followed by the provider label in parentheses.
                                    val desc =
                                        getString(R.string.version_x, pluginId) +
                                            " (" +
                                            Plugins.displayExeProvider(info.packageName) +
                                            ")"
                                    val ver = "v" + info.versionName
                                    addItem(MaterialAboutActionItem.Builder()
                                        .text(desc)
                                        .subText(ver)
                                        .icon(R.drawable.ic_baseline_nfc_24)
                                        .setOnClickAction {
                                            // Opens the system app-details page for that plugin
                                            // package.
                                            startActivity(Intent().apply {
                                                action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                                data = Uri.fromParts("package", info.packageName, null)
                                            })
                                        }
                                        .build())
                                } catch (e: Exception) {
                                    Logs.w(e)
                                }
                            }
                            // isIgnoringBatteryOptimizations and the request-exemption settings
                            // action exist only from API 23 (M), so older devices never get this
                            // row.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                val powerManager =
                                    app.getSystemService(Context.POWER_SERVICE) as PowerManager
                                // The row is added only while the app is not yet exempt.
                                if (!powerManager.isIgnoringBatteryOptimizations(app.packageName)) addItem(
                                    MaterialAboutActionItem.Builder()
                                        .textRes(R.string.ignore_battery_optimizations)
                                        .subTextRes(R.string.ignore_battery_optimizations_sum)
                                        .icon(R.drawable.ic_baseline_running_with_errors_24)
                                        .setOnClickAction {
                                            // Launches through the registered launcher so that the
                                            // result returns to the callback that rebuilds this
                                            // list.
                                            requestIgnoreBatteryOptimizations.launch(
                                                Intent(
                                                    android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                                    Uri.parse("package:${app.packageName}")
                                                )
                                            )
                                        }
                                        .build()
                                )
                            }
                        }
                        .build())
                    .addCard(
                        MaterialAboutCard.Builder()
                            .title(R.string.our_projects)
                            .outline(false)
                            .addItem(MaterialAboutActionItem.Builder()
                                .textRes(R.string.slash_vpn)
                                .subTextRes(R.string.slash_vpn_url)
                                .setOnClickAction { openProjectUrl(R.string.slash_vpn_url) }
                                .build())
                            .addItem(MaterialAboutActionItem.Builder()
                                .textRes(R.string.freenet_vpn)
                                .subTextRes(R.string.freenet_vpn_url)
                                .setOnClickAction { openProjectUrl(R.string.freenet_vpn_url) }
                                .build())
                            .build()
                    )
                    .addCard(
                        MaterialAboutCard.Builder()
                            .outline(false)
                            .addItem(MaterialAboutActionItem.Builder()
                                .textRes(R.string.about_copyright)
                                .build())
                            .build()
                    )
                    .build()
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // Turns off overscroll on the library's own RecyclerView, looked up by its id in the
            // inflated layout.
            view.findViewById<RecyclerView>(R.id.mal_recyclerview).overScrollMode =
                View.OVER_SCROLL_NEVER
        }

    }

    /**
     * Prepares the host view (background, insets, title), then places a new AboutContent in the
     * holder. This happens each time the view is created, so the list is always rebuilt with
     * current values.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        LayoutAboutBinding.bind(view)
        view.setBackgroundResource(Theme.currentBackgroundRes())
        // ListListener handles window insets for the root view.
        ViewCompat.setOnApplyWindowInsetsListener(view, ListListener)

        toolbar.setTitle(R.string.menu_about)
        // Uses commitAllowingStateLoss, matching the replacements inside AboutContent.
        parentFragmentManager.beginTransaction().replace(R.id.about_fragment_holder, AboutContent())
            .commitAllowingStateLoss()
    }

}
