/*
 * Shows WebView load progress in a ProgressBar.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar

/**
 * Показывает прогресс загрузки страницы и скрывает полосу по завершении.
 */
class CabinetWebActivityProgressClient(private val bar: ProgressBar) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        // Below 100 the bar is shown with the value; at 100 it is only hidden, and the next load
        // shows it again.
        if (newProgress < 100) {
            bar.visibility = View.VISIBLE
            bar.progress = newProgress
        } else {
            bar.visibility = View.GONE
        }
    }
}
