/*
 * Waits five seconds, and if the page still has not loaded, sends WebView traffic through a local
 * proxy bound to the underlying network. It then reloads the fallback URL. run sets
 * directAttempted and directProxy on the host before it applies the override. The reload runs on
 * the main executor once the override is in place.
 */
package io.nekohasekai.sagernet.ui

import androidx.core.content.ContextCompat
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.cabinet.CabinetDirectProxy
import kotlinx.coroutines.delay

/** Если страница не загрузилась за 5 с, WebView переключается на локальный прокси через исходную сеть. */
internal class CabinetWebActivityDirectFallbackTask(
    private val host: CabinetWebActivity,
    private val ownFallbackUrl: String,
) {
    suspend fun run() {
        delay(5000)
        // Stop if loading succeeded during the delay or the activity is closing.
        if (host.pageLoaded || host.isFinishing || host.isDestroyed) return
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) return
        // With no underlying network there is nothing to bridge to, so directAttempted stays
        // unset.
        val underlyingNetwork = SagerNet.underlyingNetwork ?: return
        host.directAttempted = true
        val bridge = CabinetDirectProxy(underlyingNetwork)
        // Kept on the host so the activity can reach the bridge after this call returns.
        host.directProxy = bridge
        val proxyUrl = "http://127.0.0.1:${bridge.port}"
        val config =
            ProxyConfig.Builder()
                .addProxyRule(proxyUrl)
                .build()
        ProxyController.getInstance().setProxyOverride(config, ContextCompat.getMainExecutor(host)) {
            reloadPage(host, ownFallbackUrl)
        }
    }

    companion object {
        fun reloadPage(host: CabinetWebActivity, ownFallbackUrl: String) {
            // The override callback can fire after the activity started finishing, so the check is
            // repeated here.
            if (host.isFinishing || host.isDestroyed) return
            host.webView?.stopLoading()
            host.webView?.loadUrl(ownFallbackUrl)
        }
    }
}
