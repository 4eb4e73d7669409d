/*
 * Shows a web page whose address is kept in DataStore.trafficDashboardUrl. onViewCreated titles
 * the toolbar and adds a menu item that opens a dialog to edit the address. It then sets up the
 * WebView and loads the stored address. Confirming the dialog goes to onInputConfirmed, which
 * stores the typed text and reloads.
 */
package io.nekohasekai.sagernet.ui

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.databinding.LayoutWebviewBinding

/** The traffic page of the main screen: the dashboard of the core's Clash API, shown while that API is on. */
class WebviewFragment : ToolbarFragment(R.layout.layout_webview) {

    lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.setTitle(R.string.menu_traffic)
        toolbar.menu.add(R.string.traffic_dashboard_url).setOnMenuItemClickListener {
            // The field starts with the current address, so pressing OK without edits just reloads
            // the same page.
            val input = EditText(requireContext()).apply { setText(DataStore.trafficDashboardUrl) }
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.traffic_dashboard_url)
                .setView(input)
                .setPositiveButton(android.R.string.ok) { dialog, which -> onInputConfirmed(input, this, dialog, which) }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
            // Returning true marks the menu click as handled.
            true
        }
        webView = LayoutWebviewBinding.bind(view).webview
        // Scripts and DOM storage are enabled before the first loadUrl, so the page has them from
        // its first load.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // With a WebViewClient set, links followed in the page load inside this WebView rather
        // than opening another app.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(DataStore.trafficDashboardUrl)
    }

    companion object {
        /** The dashboard address typed in the dialog is kept and loaded. */
        @JvmStatic
        fun onInputConfirmed(input: EditText, fragment: WebviewFragment, dialog: DialogInterface?, which: Int) {
            DataStore.trafficDashboardUrl = input.text.toString()
            // Loads the value just stored, so the page shown matches the saved address.
            fragment.webView.loadUrl(DataStore.trafficDashboardUrl)
        }
    }
}
