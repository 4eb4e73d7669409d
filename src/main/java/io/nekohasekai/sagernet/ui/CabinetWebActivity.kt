/*
 * Shows a web cabinet in a WebView and collects the session tokens and account data the page
 * produces. onCreate reads the site and API URLs from intent extras, sets up the chrome and
 * insets, then bootstrapSessionAndLoad refreshes any stored refresh token on the IO dispatcher
 * before the first load. A successful pair is kept in pendingSession and, where supported, in a
 * document-start script, so the first cabinet page starts with the JWT. The WebViewClient
 * re-injects that pair on page start and finish, runs a JavaScript token watcher that calls back
 * into TokenBridge, and drops the startup session after the first cabinet page that loads without
 * error. TokenBridge passes tokens and bootstrap JSON to helper tasks, guarded by syncInProgress.
 * syncPageTopPadding mirrors the native top bar's height into the page's CSS.
 */
package io.nekohasekai.sagernet.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.view.SupportMenuInflater
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.webkit.ProxyController
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.CabinetNotifyWorker
import io.nekohasekai.sagernet.cabinet.CabinetApi
import io.nekohasekai.sagernet.cabinet.CabinetDirectProxy
import io.nekohasekai.sagernet.cabinet.CabinetMe
import io.nekohasekai.sagernet.cabinet.CabinetProject
import io.nekohasekai.sagernet.cabinet.CabinetSubscriptionRow
import io.nekohasekai.sagernet.cabinet.CabinetSubscriptionSync
import io.nekohasekai.sagernet.cabinet.CabinetTokenStore
import io.nekohasekai.sagernet.cabinet.CabinetWebChrome
import io.nekohasekai.sagernet.cabinet.TokenPair
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.ViewPressAnimation
import io.nekohasekai.sagernet.ktx.getReadableMessage
import io.nekohasekai.sagernet.utils.Theme

import java.net.URI

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class CabinetWebActivity : ThemedActivity(R.layout.activity_cabinet_web) {

    /**
     * Trailing slashes are trimmed so loadCabinetUrl can append a path that starts with '/'
     * without doubling the slash. A missing extra gives an empty string, which makes onCreate
     * finish at once.
     */
    internal val cabinetSiteUrl by lazy {
        intent.getStringExtra(EXTRA_URL)?.trim()?.trimEnd('/').orEmpty()
    }

    /**
     * Trimmed the same way as the site URL. In this class it serves only as the required-value
     * check in onCreate and as input to project resolution.
     */
    internal val apiBaseFallback by lazy {
        intent.getStringExtra(EXTRA_API_BASE)?.trim()?.trimEnd('/').orEmpty()
    }

    /**
     * An explicit project id extra wins; otherwise the project is resolved from the two URLs. When
     * it is null, the session refresh and badge clearing are skipped.
     */
    internal val project: CabinetProject? by lazy {
        CabinetProject.fromId(intent.getStringExtra(EXTRA_PROJECT_ID))
            ?: CabinetSubscriptionSync.resolveProject(
                apiBaseFallback,
                cabinetSiteUrl,
            )
    }

    /**
     * Internal so the companion helpers and listener classes can reach the WebView; assigned once
     * in onCreate.
     */
    internal var webView: WebView? = null
    private var topChrome: View? = null
    private var progressBar: ProgressBar? = null
    private var actionBtn: LinearLayout? = null
    private var actionIcon: ImageView? = null
    private var actionText: TextView? = null
    private var moreBtn: ImageView? = null
    /**
     * Top system-bar inset in device pixels, written by applyWindowInsets and read by
     * applyActionChrome; it stays 0 until the first inset pass.
     */
    internal var statusBarInsetPx = 0
    /**
     * Height in device pixels that the page must leave free at the top; set by applyActionChrome
     * and turned into CSS pixels in syncPageTopPadding.
     */
    private var pageTopPadPx = 0

    /**
     * True only when the current main-frame load finished with no main-frame error since its
     * onPageStarted.
     */
    internal var pageLoaded = false

    /**
     * Set by onReceivedError for main-frame requests only and reset on every page start, so a
     * failure is always tied to the current navigation.
     */
    private var pageFailed = false

    private var fallbackReloadDone = false
    /**
     * The single pending direct-fallback job. It is cancelled before each new schedule and in
     * onDestroy, so at most one runs at a time.
     */
    private var loadFallback: Job? = null

    /**
     * Gates the failure snackbar in notifyImport, so import errors are only shown once the user is
     * signed in.
     */
    internal var authenticated = false

    /**
     * Makes the import notice one-shot. After one success notice, later successes and failures
     * stay silent.
     */
    private var importNotified = false

    /**
     * Set by TokenBridge before it launches a sync task; onRefreshToken starts nothing while it is
     * true.
     */
    internal var syncInProgress = false

    /**
     * Token pair from the startup refresh. It is non-null only from a successful refresh until the
     * first cabinet page finishes loading without error.
     */
    @Volatile
    internal var pendingSession: TokenPair? = null

    private var deepLinkApplied = false

    /**
     * Volatile because the TokenBridge methods run on the WebView's JavaScript bridge thread and
     * read it through isCabinetPage, while the WebViewClient writes it on the main thread.
     */
    @Volatile
    private var currentPageUrl: String? = null

    /**
     * A blank path extra is treated as absent, so the plain site URL is loaded.
     */
    private val deepPath: String? by lazy {
        intent.getStringExtra(EXTRA_PATH)?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Proxy used for the direct-network retry. onDestroy closes it after the WebView proxy
     * override is cleared.
     */
    internal var directProxy: CabinetDirectProxy? = null
    internal var directAttempted = false
    /**
     * Ensures the document-start session script is registered at most once per activity.
     */
    internal var documentStartScriptInstalled = false
    /**
     * Handle kept so dropStartupSession can unregister the script once it is no longer wanted.
     */
    private var sessionScript: ScriptHandler? = null

    companion object {
        private const val EXTRA_URL = "cabinet_web_url"
        private const val EXTRA_API_BASE = "cabinet_api_base"
        private const val EXTRA_PROJECT_ID = "cabinet_project_id"
        private const val EXTRA_PATH = "cabinet_web_path"
        private const val EXTRA_AUTO_LOGIN = "cabinet_auto_login"
        /**
         * Must equal the window["TrueSlashAndroidBridge"] name used inside every injected script,
         * or the page cannot reach TokenBridge.
         */
        private const val JS_BRIDGE_NAME = "TrueSlashAndroidBridge"

        /**
         * Both URLs are taken from CabinetTokenStore for the project. Auto-login is forced on
         * whenever a non-blank path is given: autoLogin = false with path "/pay" still stores
         * true.
         */
        fun intent(
            context: Context,
            project: CabinetProject,
            path: String? = null,
            autoLogin: Boolean = true,
        ): Intent =
            Intent(context, CabinetWebActivity::class.java)
                .putExtra(EXTRA_URL, CabinetTokenStore(context).getCabinetSiteUrl(project))
                .putExtra(EXTRA_API_BASE, CabinetTokenStore(context).getApiBaseUrl(project))
                .putExtra(EXTRA_PROJECT_ID, project.id)
                .putExtra(EXTRA_PATH, path)
                .putExtra(EXTRA_AUTO_LOGIN, autoLogin || !path.isNullOrBlank())

        /**
         * Plays the press animation, then runs the same back-or-close logic as the system back
         * gesture.
         */
        internal fun onFirstButtonClick(host: CabinetWebActivity, view: View) {
            ViewPressAnimation.play(view)
            host.onActionClick()
        }

        /**
         * Plays the press animation and opens the overflow menu anchored to the pressed view.
         */
        internal fun onSecondButtonClick(host: CabinetWebActivity, view: View) {
            ViewPressAnimation.play(view)
            host.showChromeMenu(view)
        }

        /**
         * Accessors that expose private activity state to the helper classes. provideStore builds
         * a new CabinetTokenStore on each call.
         */
        internal fun provideProject(host: CabinetWebActivity) = host.project

        internal fun provideStore(host: CabinetWebActivity) = CabinetTokenStore(host)

        internal fun provideSession(host: CabinetWebActivity) = host.pendingSession

        internal fun provideInitialUrl(host: CabinetWebActivity) = host.cabinetSiteUrl

        /**
         * Does nothing when the WebView has not been assigned.
         */
        internal fun reloadPage(host: CabinetWebActivity) {
            host.webView?.reload()
        }

        /**
         * Schedules the retry again for the URL last seen in onPageStarted or
         * doUpdateVisitedHistory.
         */
        internal fun runDirectFallback(host: CabinetWebActivity) {
            host.scheduleDirectFallback(host.currentPageUrl)
        }

        internal fun releaseDirectProxy(proxy: CabinetDirectProxy) {
            proxy.close()
        }

        /** The change-URL dialog's OK: loads the typed address, https:// when no scheme is given. */
        internal fun onInputConfirmed(input: EditText, host: CabinetWebActivity, dialog: DialogInterface?, which: Int) {
            var url = input.text?.toString()?.trim().orEmpty()
            if (url.isBlank()) return
            if (!url.startsWith("http://", ignoreCase = true) &&
                !url.startsWith("https://", ignoreCase = true)
            ) {
                url = "https://$url"
            }
            host.webView?.loadUrl(url)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val baseUrl = cabinetSiteUrl
        val apiBase = apiBaseFallback
        // Both URLs are required. If either is blank, the activity finishes before any view or
        // WebView setup, so none of the later state is touched.
        if (baseUrl.isBlank() || apiBase.isBlank()) {
            finish()
            return
        }

        // Window layout is chosen before views are read, so the inset listener attached later sees
        // the final edge-to-edge mode.
        applyEdgeToEdgeCabinetChrome()
        findViewById<View>(R.id.cabinet_web_root).setBackgroundResource(Theme.currentBackgroundRes())
        Theme.applyLightDimOverlay(findViewById(R.id.cabinet_web_root))

        webView = findViewById(R.id.cabinet_web_view)
        topChrome = findViewById(R.id.cabinet_web_top_chrome)
        progressBar = findViewById(R.id.cabinet_web_progress)
        actionBtn = findViewById(R.id.cabinet_web_action)
        actionIcon = findViewById(R.id.cabinet_web_action_icon)
        actionText = findViewById(R.id.cabinet_web_action_text)
        moreBtn = findViewById(R.id.cabinet_web_more)

        // On TV the buttons get focusable backgrounds and full opacity. The focus request is
        // posted so it runs after the first layout pass.
        if (SagerNet.isTv) {
            actionBtn?.setBackgroundResource(R.drawable.bg_tv_focusable)
            moreBtn?.setBackgroundResource(R.drawable.bg_tv_focusable)
            actionBtn?.isFocusable = true
            moreBtn?.isFocusable = true
            actionBtn?.alpha = 1f
            moreBtn?.alpha = 1f
            actionBtn?.post { actionBtn?.requestFocus() }
        } else {
            actionBtn?.setBackgroundResource(R.drawable.bg_cabinet_web_action_pill)
            actionBtn?.alpha = 0.92f
            moreBtn?.setBackgroundResource(R.drawable.bg_cabinet_web_action_pill)
            moreBtn?.alpha = 0.92f
        }
        moreBtn?.imageTintList =
            ContextCompat.getColorStateList(this, R.color.modern_primary_on_home)
        // Installs the inset listener before the first applyActionChrome; that first pass uses an
        // inset of 0 until the listener supplies the real value.
        applyCabinetWindowInsets()
        applyActionChrome()
        actionBtn?.setOnClickListener(CabinetWebActivityClickListener(0, this))
        moreBtn?.setOnClickListener(CabinetWebActivityClickListener(1, this))

        // The system back gesture behaves like the action button: it goes back in WebView history,
        // otherwise it finishes.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    onActionClick()
                }
            },
        )

        // The WebView is configured, bridge included, before any URL is loaded, so the first page
        // already sees the bridge.
        webView?.let { wv -> setupWebView(wv, progressBar) }
        updateChromeButtons()
        // Cleared both on open and in onResume.
        clearCabinetUnreadBadge()
        bootstrapSessionAndLoad()
    }

    /**
     * Derives the top bar height from three cases: the chrome is shown (CabinetWebChrome computes
     * it from the inset), the chrome is hidden on TV (inset plus overscan), or hidden elsewhere
     * (the inset alone). For example, on a phone with the chrome hidden and a 63 px inset, the bar
     * is 63 px tall and the page is padded by 63/density CSS pixels.
     */
    internal fun applyActionChrome() {
        val btn = actionBtn ?: return
        val bar = topChrome ?: return
        val show = DataStore.showCabinetWebAction
        bar.visibility = if (show) View.VISIBLE else View.GONE
        btn.visibility = if (show) View.VISIBLE else View.GONE
        moreBtn?.visibility = if (show) View.VISIBLE else View.GONE

        val density = resources.displayMetrics.density
        val chromeHeightPx =
            if (show) {
                CabinetWebChrome.chromeHeightPx(this, statusBarInsetPx)
            } else if (SagerNet.isTv) {
                statusBarInsetPx + CabinetWebChrome.tvOverscanTopPx(this)
            } else {
                statusBarInsetPx
            }
        // The same height is later pushed into the page, so web content starts below the native
        // bar.
        pageTopPadPx = chromeHeightPx
        bar.layoutParams?.let { params ->
            if (params.height != chromeHeightPx) {
                // Only re-laid out when the height changes. It is never set below 1 px, even when
                // the computed height is 0.
                params.height = chromeHeightPx.coerceAtLeast(1)
                bar.layoutParams = params
            }
        }

        // On TV the bar's top padding is overscan plus inset and the buttons sit 8 dp above its
        // bottom. Elsewhere there is no top padding and a 5 dp margin; at density 2.75 these are
        // 22 px and 13 px, since toInt truncates 13.75.
        if (SagerNet.isTv) {
            val pad = CabinetWebChrome.tvOverscanTopPx(this) + statusBarInsetPx
            val btnBottom = (8 * density).toInt()
            bar.setPadding(bar.paddingLeft, pad, bar.paddingRight, btnBottom)
            (btn.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                topMargin = 0
                bottomMargin = btnBottom
                btn.layoutParams = this
            }
            moreBtn?.let { more ->
                (more.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                    topMargin = 0
                    bottomMargin = btnBottom
                    more.layoutParams = this
                }
            }
        } else {
            bar.setPadding(bar.paddingLeft, 0, bar.paddingRight, bar.paddingBottom)
            val btnBottom = (5 * density).toInt()
            (btn.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                topMargin = 0
                bottomMargin = btnBottom
                btn.layoutParams = this
            }
            moreBtn?.let { more ->
                (more.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                    topMargin = 0
                    bottomMargin = btnBottom
                    more.layoutParams = this
                }
            }
        }
        if (webView != null) {
            syncPageTopPadding()
        }
    }

    /**
     * Draws the page edge-to-edge under a transparent status bar.
     */
    private fun applyEdgeToEdgeCabinetChrome() {
        // Decor fitting is enabled on TV, so the content area sits inside the system bars.
        if (SagerNet.isTv) {
            // TV: keep system insets enabled (overscan / bars).
            WindowCompat.setDecorFitsSystemWindows(window, true)
            return
        }
        // Content draws behind the transparent status bar; the top inset is then handled by
        // applyWindowInsets and applyActionChrome.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        window.statusBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Turns off the system contrast scrim behind the navigation bar on Android Q and
            // later.
            window.isNavigationBarContrastEnforced = false
        }

        // Dark status-bar icons in the light theme and light icons in night mode, so they stay
        // readable over the page.
        val lightBars = !Theme.usingNightMode()
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = lightBars
        }
    }

    /** Не сбрасываем статус-бар — Cabinet web рисует свой top-bar под иконками телефона. */
    private fun applyCabinetWindowInsets() {
        val root = findViewById<View>(R.id.cabinet_web_root)
        // Inset dispatch goes through CabinetWebActivityInsetsAndMenuListener on the root view.
        ViewCompat.setOnApplyWindowInsetsListener(root, CabinetWebActivityInsetsAndMenuListener(this))
        // Forces an inset pass so the listener fires even if insets were already dispatched before
        // it was attached.
        ViewCompat.requestApplyInsets(root)
    }

    /** Обновляем сохранённую сессию перед загрузкой, чтобы страница открылась с подставленным JWT. */
    private fun bootstrapSessionAndLoad() {
        val proj = project
        val store = CabinetTokenStore(this)
        val storedRefresh = proj?.let { store.getRefreshToken(it) }

        // No refresh is tried without a project, for CabinetProject.TRUENET, or without a stored
        // refresh token; the page then loads with no injected session.
        if (proj == null || proj == CabinetProject.TRUENET || storedRefresh.isNullOrBlank()) {
            loadCabinetUrl()
            return
        }

        // An indeterminate progress bar covers the refresh round-trip, which runs before any page
        // load.
        progressBar?.visibility = View.VISIBLE
        progressBar?.isIndeterminate = true

        lifecycleScope.launch {
            val result =
                withContext(Dispatchers.IO) {
                    // The refresh call runs on the IO dispatcher and comes back as a Result, so
                    // network errors end up in onFailure instead of being thrown.
                    CabinetWebActivityBootstrapResult(store, proj, storedRefresh).run()
                }
            progressBar?.isIndeterminate = false
            // On success the rotated refresh token replaces the stored one, the notify worker is
            // rescheduled, and the pair is kept for injection. The document-start script is
            // installed before loadCabinetUrl so it applies to the very first navigation.
            result
                .onSuccess { pair ->
                    store.setRefreshToken(proj, pair.refreshToken)
                    CabinetNotifyWorker.reschedule()
                    pendingSession = pair
                    installDocumentStartSessionScript(pair)
                    Logs.d("CabinetWeb: session refreshed, loading with injected JWT")
                    loadCabinetUrl()
                }.onFailure { e ->
                    Logs.w("CabinetWeb: session refresh failed: ${e.getReadableMessage()}", e)
                    // Only a 401 or 403 clears the stored refresh token and shows the expiry
                    // notice. Other failures, such as timeouts, keep the token for a later try.
                    // The page loads in both cases.
                    if (isAuthRejected(e)) {
                        store.setRefreshToken(proj, null)
                        CabinetNotifyWorker.reschedule()
                        Snackbar.make(
                            findViewById(R.id.cabinet_web_root),
                            R.string.cabinet_session_expired,
                            Snackbar.LENGTH_LONG,
                        ).show()
                    }
                    pendingSession = null
                    loadCabinetUrl()
                }
        }
    }

    private fun clearCabinetUnreadBadge() {
        val proj = project ?: return
        val store = CabinetTokenStore(this)
        // The broadcast goes out only when a badge was actually cleared. setPackage keeps it
        // inside this app.
        if (!store.hasUnreadBadge(proj)) return
        store.clearUnreadBadge(proj)
        sendBroadcast(
            Intent("io.nekohasekai.sagernet.cabinet.BADGE_CHANGED")
                .setPackage(packageName),
        )
    }

    private fun isAuthRejected(e: Throwable): Boolean {
        // Rejection is detected by text in the exception message. "HTTP 401 Unauthorized" counts,
        // "timeout" does not, and a null message gives false.
        val msg = e.message.orEmpty()
        return msg.contains("HTTP 401") || msg.contains("HTTP 403")
    }

    override fun finish() {
        // Applies the slide-out exit animation to every finish, including the early one in
        // onCreate.
        @Suppress("DEPRECATION")
        overridePendingTransition(0, R.anim.modern_activity_route_exit_right)
        super.finish()
    }

    internal fun injectPendingSession(view: WebView, callback: (() -> Unit)? = null) {
        val pair = pendingSession
        // The callback runs exactly once on every path, either at once or after the script is
        // evaluated. This lets onPageFinished chain the token watcher whether or not a session was
        // injected.
        if (pair == null || !isCabinetPage(view.url)) {
            callback?.invoke()
            return
        }
        view.evaluateJavascript(sessionInjectJs(pair)) { callback?.invoke() }
    }

    /** Hooks page storage so tokens and the cabinet bootstrap data reach [TokenBridge]. */
    internal fun injectTokenWatcher(view: WebView) {
        // The script reports the page origin, then hooks Storage.setItem once per window to
        // forward writes of access_token and refresh_token. It scans local and session storage for
        // JWT-shaped values (three dot parts, over 40 chars): an exact key match or a JSON value
        // holding "name":"…" wins, otherwise the first key containing the name is used. It then
        // fetches me and subscriptions with the bearer token. If either fails and a refresh token
        // exists, it POSTs a refresh with the csrf_token cookie and retries. Only when both
        // responses succeed are the raw JSON texts passed to onWebBootstrap; all errors are
        // swallowed.
        view.evaluateJavascript(
            """
            (function() {
              try {
                function readCookie(name) {
                  try {
                    var m = document.cookie.match(new RegExp('(^| )' + name + '=([^;]+)'));
                    return m ? decodeURIComponent(m[2]) : '';
                  } catch (_) { return ''; }
                }
                function collectStorageValues() {
                  var out = [];
                  try {
                    for (var i = 0; i < localStorage.length; i++) {
                      var k = localStorage.key(i);
                      out.push({k: k || '', v: localStorage.getItem(k)});
                    }
                  } catch (_) {}
                  try {
                    for (var j = 0; j < sessionStorage.length; j++) {
                      var k2 = sessionStorage.key(j);
                      out.push({k: k2 || '', v: sessionStorage.getItem(k2)});
                    }
                  } catch (_) {}
                  return out;
                }
                function looksLikeJwt(v) {
                  return typeof v === 'string' && v.split('.').length === 3 && v.length > 40;
                }
                function extractToken(name) {
                  var rows = collectStorageValues();
                  var direct = null;
                  for (var i = 0; i < rows.length; i++) {
                    var key = (rows[i].k || '').toLowerCase();
                    var val = (rows[i].v || '').trim();
                    if (!val) continue;
                    if (key === name && looksLikeJwt(val)) return val;
                    if (key.indexOf(name) !== -1 && looksLikeJwt(val)) direct = direct || val;
                    if (val[0] === '{' || val[0] === '[') {
                      try {
                        var txt = val;
                        if (txt.indexOf('"' + name + '"') !== -1) {
                          var m = txt.match(new RegExp('"' + name + '"\\s*:\\s*"([^"]+)"'));
                          if (m && looksLikeJwt(m[1])) return m[1];
                        }
                      } catch (_) {}
                    }
                  }
                  return direct;
                }
                if (window["TrueSlashAndroidBridge"] && window["TrueSlashAndroidBridge"].setPageOrigin) {
                  window["TrueSlashAndroidBridge"].setPageOrigin(window.location.origin);
                }
                if (!window.__trueslashTokenHooked) {
                  var orig = Storage.prototype.setItem;
                  Storage.prototype.setItem = function(k, v) {
                    orig.apply(this, arguments);
                    if (k === 'refresh_token' && window["TrueSlashAndroidBridge"]) {
                      window["TrueSlashAndroidBridge"].onRefreshToken(v);
                    }
                    if (k === 'access_token' && window["TrueSlashAndroidBridge"]) {
                      window["TrueSlashAndroidBridge"].onAccessToken(v);
                    }
                  };
                  window.__trueslashTokenHooked = true;
                }
                var access = extractToken('access_token') || localStorage.getItem('access_token') || sessionStorage.getItem('access_token');
                if (access && looksLikeJwt(access) && window["TrueSlashAndroidBridge"]) {
                  window["TrueSlashAndroidBridge"].onAccessToken(access);
                }
                var token = extractToken('refresh_token') || localStorage.getItem('refresh_token') || sessionStorage.getItem('refresh_token');
                if (token && looksLikeJwt(token) && window["TrueSlashAndroidBridge"]) {
                  window["TrueSlashAndroidBridge"].onRefreshToken(token);
                }
                (async function() {
                  try {
                    if (!window["TrueSlashAndroidBridge"] || !window["TrueSlashAndroidBridge"].onWebBootstrap) return;
                    var origin = window.location.origin;
                    var apiBase = origin + '/api';
                    var csrf = readCookie('csrf_token');
                    async function getData(aTok) {
                      var h = {'Accept':'application/json, text/plain, */*'};
                      if (aTok) h['Authorization'] = 'Bearer ' + aTok;
                      var meResp = await fetch(apiBase + '/cabinet/auth/me', { method: 'GET', headers: h, credentials: 'include' });
                      var subsResp = await fetch(apiBase + '/cabinet/subscriptions', { method: 'GET', headers: h, credentials: 'include' });
                      return {meResp: meResp, subsResp: subsResp};
                    }
                    var access2 = access || extractToken('access_token');
                    var refresh2 = token || extractToken('refresh_token') || '';
                    if (!access2 && !refresh2) return;
                    var bundle = await getData(access2);
                    var meResp = bundle.meResp;
                    var subsResp = bundle.subsResp;
                    if ((!meResp.ok || !subsResp.ok) && refresh2) {
                      var rh = {'Content-Type':'application/json', 'Accept':'application/json, text/plain, */*'};
                      if (csrf) rh['X-CSRF-Token'] = csrf;
                      var rr = await fetch(apiBase + '/cabinet/auth/refresh', {
                        method: 'POST',
                        headers: rh,
                        body: JSON.stringify({refresh_token: refresh2}),
                        credentials: 'include'
                      });
                      if (rr.ok) {
                        var rj = await rr.json();
                        if (rj && rj.access_token) {
                          access2 = rj.access_token;
                          if (window["TrueSlashAndroidBridge"] && window["TrueSlashAndroidBridge"].onAccessToken) window["TrueSlashAndroidBridge"].onAccessToken(access2);
                          bundle = await getData(access2);
                          meResp = bundle.meResp;
                          subsResp = bundle.subsResp;
                          if (rj.refresh_token) refresh2 = rj.refresh_token;
                        }
                      }
                    }
                    if (!meResp.ok || !subsResp.ok) return;
                    var meJson = await meResp.text();
                    var subsJson = await subsResp.text();
                    window["TrueSlashAndroidBridge"].onWebBootstrap(meJson, subsJson, refresh2);
                  } catch (e) {}
                })();
              } catch (e) {}
            })();
            """.trimIndent(),
            null,
        )
    }

    /** Registers the session script to run before page scripts on the cabinet origins. */
    private fun installDocumentStartSessionScript(pair: TokenPair) {
        // Without DOCUMENT_START_SCRIPT support, the session reaches the page only through the
        // evaluateJavascript calls in onPageStarted and onPageFinished.
        if (documentStartScriptInstalled) return
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return
        // LinkedHashSet drops the duplicate when the intent URL and the project URL share scheme
        // and host. Unparsable URLs are skipped.
        val origins = LinkedHashSet<String>()
        try {
            val uri = URI(cabinetSiteUrl)
            if (!uri.scheme.isNullOrBlank() && !uri.host.isNullOrBlank()) {
                origins.add("${uri.scheme}://${uri.host}")
            }
        } catch (_: Throwable) {
        }
        project?.cabinetSiteUrl?.let { site ->
            try {
                val uri = URI(site)
                if (!uri.scheme.isNullOrBlank() && !uri.host.isNullOrBlank()) {
                    origins.add("${uri.scheme}://${uri.host}")
                }
            } catch (_: Throwable) {
            }
        }
        // If neither URL yields an origin, no script is installed and the flag stays false.
        if (origins.isEmpty()) return
        runCatching {
            // The WebView is non-null here because onCreate assigns it before
            // bootstrapSessionAndLoad runs. On failure the error is logged and a later call may
            // try again.
            sessionScript = WebViewCompat.addDocumentStartJavaScript(webView!!, sessionInjectJs(pair), origins)
            documentStartScriptInstalled = true
            Logs.d("CabinetWeb: document-start JWT script installed for $origins")
        }.onFailure { e ->
            Logs.w("CabinetWeb: document-start script failed", e)
        }
    }

    /** The startup session is only for the first cabinet page; later pages keep their own tokens. */
    private fun dropStartupSession() {
        // Clearing the pair stops injectPendingSession, and removing the script stops
        // document-start injection, so tokens the page has since rotated are not overwritten.
        pendingSession = null
        sessionScript?.remove()
        sessionScript = null
    }

    private fun originOf(url: String?): String? {
        if (url.isNullOrBlank()) return null
        return try {
            val uri = URI(url)
            val scheme = uri.scheme
            val host = uri.host
            if (scheme.isNullOrBlank() || host.isNullOrBlank()) null
            else "${scheme.lowercase()}://${host.lowercase()}"
        } catch (_: Throwable) {
            null
        }
    }

    private fun isCabinetPage(url: String?): Boolean {
        // A page counts as the cabinet when its origin matches either the intent's site URL or the
        // project's site URL; a null URL never matches.
        val origin = originOf(url) ?: return false
        return origin == originOf(cabinetSiteUrl) || origin == originOf(project?.cabinetSiteUrl)
    }

    private fun loadCabinetUrl() {
        val deep = deepPath
        // A deep path "pay" or "/pay" both become site URL + "/pay". This relies on the site URL's
        // trailing slash having been trimmed.
        val url = if (deep != null) {
            val path = if (deep.startsWith("/")) deep else "/$deep"
            "$cabinetSiteUrl$path"
        } else {
            cabinetSiteUrl
        }
        deepLinkApplied = deep != null
        webView?.loadUrl(url)
    }

    /** После сохранения импорта: отметить онбординг пройденным и показать уведомление (один раз). */
    internal fun notifyImport(result: Result<Int>) {
        // A success with a count of 0 shows nothing and leaves the flag unset, so a later import
        // can still notify.
        result.onSuccess { count ->
            if (count > 0 && !importNotified) {
                importNotified = true
                DataStore.welcomeOnboardingCompleted = true
                DataStore.firstLaunchHintShown = true
                Snackbar.make(
                    findViewById(android.R.id.content),
                    R.string.cabinet_import_done,
                    Snackbar.LENGTH_LONG,
                ).show()
            }
        }
        // Failures are shown only after sign-in and only while no success notice has appeared. A
        // blank readable message shows nothing.
        result.onFailure { e ->
            if (authenticated && !importNotified) {
                val msg = e.getReadableMessage()
                if (msg.isNotBlank()) {
                    Snackbar.make(
                        findViewById(android.R.id.content),
                        msg,
                        Snackbar.LENGTH_LONG,
                    ).show()
                }
            }
        }
    }

    private fun parseMe(json: String?): CabinetMe? {
        // Any JSON error yields null. The inner return null exits parseMe directly.
        return runCatching {
            if (json == null) return null
            val obj = JSONObject(json)
            val id = obj.optLong("id", -1L)
            // A missing or non-positive id rejects the whole payload, and onWebBootstrap then
            // ignores the call.
            if (id <= 0L) return null
            val telegramId = obj.optLong("telegram_id", 0L).takeIf { it > 0L }
            val username = obj.optString("username").takeIf { it.isNotBlank() }
            val email = obj.optString("email").takeIf { it.isNotBlank() }
            // balance_rubles is preferred; otherwise kopeks are divided by 100, so balance_kopeks
            // 12345 gives 123.45, and with neither key present the balance is 0.0.
            val balance = obj.optDouble("balance_rubles", obj.optLong("balance_kopeks", 0L) / 100.0)
            CabinetMe(id, telegramId, username, email, balance)
        }.getOrNull()
    }

    private fun parseSubscriptions(json: String?): List<CabinetSubscriptionRow> {
        return runCatching {
            if (json == null) return emptyList()
            // A missing "subscriptions" array or malformed JSON yields an empty list, never an
            // exception.
            val array = JSONObject(json).optJSONArray("subscriptions") ?: return emptyList()
            CabinetApi.parseSubscriptionArray(array)
        }.getOrDefault(emptyList())
    }

    internal fun scheduleDirectFallback(url: String?) {
        // The previous job is cancelled even when no new one is started.
        loadFallback?.cancel()
        // A new retry starts only when none has been attempted yet, the service state reports
        // connected, and a URL is known.
        if (!directAttempted && DataStore.serviceState.connected && url != null) {
            loadFallback = lifecycleScope.launch {
                // Retry the page once through the underlying network if it has not loaded in 5 s.
                CabinetWebActivityDirectFallbackTask(this@CabinetWebActivity, url).run()
            }
        }
    }

    private fun updateChromeButtons() {
        val wv = webView ?: return
        // Returns early until the views exist. applyActionChrome runs first, so the label only
        // changes when the chrome is visible.
        actionBtn ?: return
        applyActionChrome()
        if (actionBtn?.visibility != View.VISIBLE) return
        // The label follows WebView history: "back" with a chevron while there is somewhere to go
        // back to, "close" otherwise.
        if (wv.canGoBack()) {
            actionText?.setText(R.string.cabinet_web_back)
            actionIcon?.setImageResource(R.drawable.ic_ios_chevron_back)
        } else {
            actionText?.setText(R.string.cabinet_web_close)
            actionIcon?.setImageResource(R.drawable.ic_navigation_close)
        }
        actionIcon?.imageTintList =
            ContextCompat.getColorStateList(this, R.color.modern_primary_on_home)
        actionText?.setTextColor(
            ContextCompat.getColor(this, R.color.modern_primary_on_home),
        )
        // Layout might not be ready; force after text update
        actionBtn?.post { actionBtn?.requestLayout() }
    }

    private fun onActionClick() {
        val wv = webView
        // Navigates back within the WebView while history allows it; otherwise it leaves the
        // activity.
        if (wv != null && wv.canGoBack()) {
            wv.goBack()
            return
        }
        finish()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(view: WebView, bar: ProgressBar?) {
        val settings = view.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, true)
        // The bridge is registered under the same name the injected scripts look up.
        view.addJavascriptInterface(TokenBridge(), JS_BRIDGE_NAME)
        // The progress client is attached only when a progress bar exists.
        bar?.let { view.webChromeClient = CabinetWebActivityProgressClient(it) }
        view.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // Each new load resets both flags and re-injects the pending session early, so
                // page scripts that run before onPageFinished can find the tokens.
                currentPageUrl = url
                pageLoaded = false
                pageFailed = false
                injectPendingSession(view)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // pageLoaded stays false when a main-frame error was reported during this load.
                pageLoaded = !pageFailed
                // Injection and the token watcher are chained, so the watcher runs after the
                // injected tokens are in storage.
                injectPendingSession(view) {
                    injectTokenWatcher(view)
                }
                // The startup session is dropped after the first cabinet page that loads without
                // error; failed loads keep it for the retry.
                if (pageLoaded && isCabinetPage(view.url)) {
                    dropStartupSession()
                }
                syncPageTopPadding(view)
                updateChromeButtons()
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                // Only main-frame failures mark the page as failed and trigger the direct retry;
                // failed images or scripts are ignored.
                if (request.isForMainFrame) {
                    pageFailed = true
                    scheduleDirectFallback(request.url?.toString())
                }
            }

            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                // Keeps currentPageUrl and the back/close label current when history changes,
                // including in-page navigations.
                currentPageUrl = url
                updateChromeButtons()
            }
        }
    }

    private fun showChromeMenu(anchor: View) {
        val popup = PopupMenu(
            this,
            anchor,
            Gravity.END,
            0,
            R.style.Widget_App_PopupMenu,
        )
        SupportMenuInflater(this)
            .inflate(R.menu.cabinet_web_menu, popup.menu)
        // Menu item clicks are routed through CabinetWebActivityInsetsAndMenuListener.
        popup.setOnMenuItemClickListener(CabinetWebActivityInsetsAndMenuListener(this))
        popup.show()
    }

    internal fun showChangeUrlDialog() {
        val density = resources.displayMetrics.density
        val pad = (16 * density).toInt()
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            hint = getString(R.string.cabinet_web_change_url_hint)
            // The field is prefilled with the current URL unless it is blank or about:blank, in
            // which case the site URL is used. The cursor is placed at the end.
            val current = webView?.url
                ?.takeIf { it.isNotBlank() && !it.equals("about:blank", ignoreCase = true) }
                ?: cabinetSiteUrl
            setText(current)
            setSelection(text.length)
        }
        val container = FrameLayout(this).apply {
            setPadding(pad, pad / 2, pad, 0)
            addView(
                input,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ),
            )
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.cabinet_web_change_url)
            .setView(container)
            .setPositiveButton(android.R.string.ok) { dialog, which ->
                onInputConfirmed(input, this, dialog, which)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Pushes the native top chrome height (in CSS px) into the page header and spacer. */
    internal fun syncPageTopPadding(view: WebView? = webView) {
        // Does nothing until the activity's WebView is assigned, even when a view is passed in.
        if (webView == null) return
        val target = view ?: return
        // Density is floored at 1, so the conversion never enlarges the value. For example, 220 px
        // at density 2.75 gives an inset of 80 CSS px.
        val density = resources.displayMetrics.density.coerceAtLeast(1f)
        val insetCss = (pageTopPadPx / density).toInt().coerceAtLeast(0)
        // The script finds the first visible fixed or sticky header whose class contains 'glass'
        // or 'lg:hidden', pads its top by the inset, and sets one empty, visible, height-styled
        // lg:hidden spacer to 64 plus inset. With no such header, it pads min-h root children by
        // inset + 16 and fixed right-3 overlays by inset + 12. With an 80 px inset that gives a
        // 144 px spacer, 96 px login padding and a 92 px overlay top. One MutationObserver per
        // window, debounced to 48 ms, re-applies this and disconnects during the apply so its own
        // edits do not re-trigger it.
        target.evaluateJavascript(
            """
            (function(){
              try {
                window.__trueslashInsetTop = $insetCss;
                window.__trueslashSiteHeader = 64;
                var MARK = 'data-trueslash-chrome';

                function isVisible(el) {
                  if (!el) return false;
                  var cs = window.getComputedStyle(el);
                  return cs.display !== 'none' && cs.visibility !== 'hidden';
                }

                function apply() {
                  var inset = window.__trueslashInsetTop || 0;
                  var siteHeader = window.__trueslashSiteHeader || 64;
                  document.documentElement.style.setProperty('--trueslash-inset-top', inset + 'px');

                  if (document.body) {
                    document.body.style.paddingTop = '';
                    document.body.removeAttribute(MARK);
                  }
                  var old = document.getElementById('trueslash-cabinet-top-pad');
                  if (old) old.remove();

                  var headerEl = null;
                  document.querySelectorAll('header.glass, header.fixed, header').forEach(function(h) {
                    if (headerEl) return;
                    if (!isVisible(h)) return;
                    var cs = window.getComputedStyle(h);
                    if (cs.position !== 'fixed' && cs.position !== 'sticky') return;
                    // Только верхняя мобильная шапка, не оверлеи
                    var cls = (typeof h.className === 'string') ? h.className : '';
                    if (cls.indexOf('glass') === -1 && cls.indexOf('lg:hidden') === -1) return;
                    headerEl = h;
                  });

                  if (headerEl) {
                    if (headerEl.style.paddingTop !== inset + 'px') {
                      headerEl.style.paddingTop = inset + 'px';
                    }
                    headerEl.setAttribute(MARK, 'header');

                    // Один spacer AppShell сразу после шапки / пустой lg:hidden с height
                    var spacer = document.querySelector('div[' + MARK + '="spacer"]');
                    if (!spacer) {
                      document.querySelectorAll('div[class*="lg:hidden"]').forEach(function(d) {
                        if (spacer) return;
                        if (d.children.length !== 0) return;
                        if (!isVisible(d)) return;
                        if (!d.style.height) return;
                        spacer = d;
                      });
                    }
                    if (spacer) {
                      var next = (siteHeader + inset) + 'px';
                      if (spacer.style.height !== next) spacer.style.height = next;
                      spacer.setAttribute(MARK, 'spacer');
                    }

                    document.querySelectorAll('[' + MARK + '="login"],[' + MARK + '="lang"]').forEach(function(el) {
                      if (el.getAttribute(MARK) === 'login') el.style.paddingTop = '';
                      if (el.getAttribute(MARK) === 'lang') el.style.top = '';
                      el.removeAttribute(MARK);
                    });
                  } else {
                    document.querySelectorAll('#root > div').forEach(function(d) {
                      var cls = (typeof d.className === 'string') ? d.className : '';
                      if (cls.indexOf('min-h-') === -1) return;
                      var next = (inset + 16) + 'px';
                      if (d.style.paddingTop !== next) d.style.paddingTop = next;
                      d.setAttribute(MARK, 'login');
                    });
                    document.querySelectorAll('div.fixed.right-3').forEach(function(d) {
                      if (!isVisible(d)) return;
                      var next = (inset + 12) + 'px';
                      if (d.style.top !== next) d.style.top = next;
                      d.setAttribute(MARK, 'lang');
                    });
                  }
                }

                apply();
                if (!window.__trueslashChromeMo) {
                  var t = null;
                  var mo = new MutationObserver(function() {
                    if (t) return;
                    t = setTimeout(function(){
                      t = null;
                      mo.disconnect();
                      try { apply(); }
                      finally {
                        mo.observe(document.documentElement, {
                          childList: true,
                          subtree: true,
                          attributes: true,
                          attributeFilter: ['class']
                        });
                      }
                    }, 48);
                  });
                  window.__trueslashChromeMo = mo;
                  mo.observe(document.documentElement, {
                    childList: true,
                    subtree: true,
                    attributes: true,
                    attributeFilter: ['class']
                  });
                } else {
                  apply();
                }
              } catch (e) {}
            })();
            """.trimIndent(),
            null,
        )
    }

    override fun onResume() {
        super.onResume()
        // Clears the badge again because it may have been set while the activity was in the
        // background.
        clearCabinetUnreadBadge()
    }

    override fun onDestroy() {
        // Cancels any pending retry before teardown, so it cannot run against a destroyed
        // activity.
        loadFallback?.cancel()
        directProxy?.let { proxy ->
            if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                // The proxy is closed only in the callback that runs on the main executor after
                // the WebView proxy override is cleared. Without override support it is closed at
                // once.
                ProxyController.getInstance().clearProxyOverride(
                    ContextCompat.getMainExecutor(this),
                ) { releaseDirectProxy(proxy) }
            } else {
                proxy.close()
            }
        }
        directProxy = null
        super.onDestroy()
    }

    override fun onPause() {
        // Flushes cookies to persistent storage whenever the activity leaves the foreground.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    /** Инъекция полного TokenPair в текущую страницу. */
    private fun sessionInjectJs(pair: TokenPair): String =
        """
            (function(){
              try {
                sessionStorage.setItem('access_token', ${JSONObject.quote(pair.accessToken)});
                localStorage.setItem('refresh_token', ${JSONObject.quote(pair.refreshToken)});
                sessionStorage.removeItem('refresh_token');
                localStorage.removeItem('access_token');
              } catch (e) {}
            })();
        """.trimIndent()

    /**
     * Page-facing callbacks. They run on the WebView's JavaScript bridge thread, hence the
     * Volatile fields, and each one ignores calls unless currentPageUrl is a cabinet page.
     */
    inner class TokenBridge {
        @Volatile
        private var accessTokenRaw: String? = null

        @Volatile
        private var pageOriginRaw: String? = null

        val accessToken: String?
            get() = accessTokenRaw

        val pageOrigin: String?
            get() = pageOriginRaw

        @JavascriptInterface
        fun onAccessToken(token: String?) {
            if (!isCabinetPage(currentPageUrl)) return
            // Surrounding quotes and whitespace are stripped first. A token of 40 characters or
            // fewer is ignored, and the last accepted value replaces any earlier one.
            val value = token?.trim()?.removeSurrounding("\"", "\"")?.trim().orEmpty()
            if (value.length > 40) {
                accessTokenRaw = value
            }
        }

        @JavascriptInterface
        fun onRefreshToken(token: String?) {
            if (!isCabinetPage(currentPageUrl)) return
            val value = token?.trim()?.removeSurrounding("\"", "\"")?.trim().orEmpty()
            // At least 40 characters is required here. A new task starts only when no sync is
            // running, and the flag is set on the bridge thread before the task is launched on the
            // lifecycle scope.
            if (value.length >= 40 && !syncInProgress) {
                syncInProgress = true
                lifecycleScope.launch {
                    CabinetWebActivityRefreshTokenTask(this@TokenBridge, this@CabinetWebActivity, value).run()
                }
            }
        }

        @JavascriptInterface
        fun onWebBootstrap(meJson: String?, subsJson: String?, refreshToken: String?) {
            if (!isCabinetPage(currentPageUrl)) return
            // The call is ignored unless the me payload has a positive id and the sanitized
            // refresh token has at least 40 characters.
            if (parseMe(meJson) == null) return
            val refresh = CabinetApi.sanitizeRefreshToken(refreshToken)
            if (refresh.length < 40) return
            // Subscriptions parse to an empty list on bad JSON. syncInProgress is set even if a
            // sync is already running.
            val rows = parseSubscriptions(subsJson)
            syncInProgress = true
            lifecycleScope.launch {
                CabinetWebActivityWebBootstrapTask(this@TokenBridge, this@CabinetWebActivity, refresh, rows).run()
            }
        }

        @JavascriptInterface
        fun setPageOrigin(origin: String?) {
            if (!isCabinetPage(currentPageUrl)) return
            // A trailing slash is trimmed, and a null or empty origin leaves the previous value in
            // place.
            val value = origin?.trim()?.trimEnd('/')
            if (!value.isNullOrEmpty()) {
                pageOriginRaw = value
            }
        }

        @JavascriptInterface
        fun onDiscoveredLinks(json: String?) {
        }

        @JavascriptInterface
        fun onSubscriptionsOnly(subsJson: String?, refreshToken: String?) {
        }
    }
}

/** Records the top system-bar inset and recomputes the chrome; the insets go on unconsumed. */
internal fun applyWindowInsets(host: CabinetWebActivity, view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
    host.statusBarInsetPx = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
    host.applyActionChrome()
    return insets
}

/**
 * Returns true for the three known items, so the menu treats them as handled, and false for
 * anything else.
 */
internal fun onPopupMenuItemClick(host: CabinetWebActivity, item: MenuItem): Boolean =
    when (item.itemId) {
        R.id.action_cabinet_web_refresh -> {
            host.webView?.reload()
            true
        }
        R.id.action_cabinet_web_change_url -> {
            host.showChangeUrlDialog()
            true
        }
        R.id.action_cabinet_web_close -> {
            host.finish()
            true
        }
        else -> false
    }
