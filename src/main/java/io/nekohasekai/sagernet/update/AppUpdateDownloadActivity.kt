/*
 * Downloads an update APK into the app cache, shows its progress, checks it against the installed
 * architecture and hands it to the system installer. onCreate reads the version and URL from the
 * launching intent and calls startDownload. That method runs one coroutine that downloads and
 * verifies the file, retries once from the site APK URL on a non-cancellation failure, and then
 * either stores apkFile and calls promptInstall or shows the error. promptInstall either launches
 * the installer or sends the user to grant install permission, and onResume finishes the install
 * once that permission is granted.
 */
package io.nekohasekai.sagernet.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ui.ThemedActivity
import io.nekohasekai.sagernet.utils.Theme
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppUpdateDownloadActivity : ThemedActivity() {

    /**
     * The single running download; it is cancelled before a new one starts and in finish, so only
     * one job updates the views and the target file.
     */
    private var downloadJob: Job? = null
    private var apkFile: File? = null
    /**
     * Set once the installer has been launched, so automatic prompts (force = false) don't launch
     * it again; startDownload resets it.
     */
    private var installPrompted = false
    /**
     * Marks that install permission was requested; onResume uses it to continue the install after
     * the user returns.
     */
    private var pendingInstallAfterPermission = false
    /**
     * Can be replaced by the site APK URL during fallback, so a later retry starts from that URL
     * and skips the fallback.
     */
    private var downloadUrl = ""

    private lateinit var statusView: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var progressText: TextView
    private lateinit var applyBtn: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_app_update_download)

        val backgroundRes = Theme.currentBackgroundRes()
        window.setBackgroundDrawableResource(backgroundRes)
        findViewById<View>(R.id.update_download_root)?.let { root ->
            root.setBackgroundResource(backgroundRes)
            Theme.applyLightDimOverlay(root)
        }

        val version = intent.getStringExtra(EXTRA_VERSION) ?: ""
        // A missing or blank extra falls back to resolveDownloadUrl(null).
        downloadUrl = intent.getStringExtra(EXTRA_DOWNLOAD_URL)
            ?.takeIf { it.isNotBlank() }
            ?: AppUpdateChecker.resolveDownloadUrl(null)

        findViewById<TextView>(R.id.update_download_version).text =
            getString(R.string.update_download_version_fmt, version.ifBlank { "—" })

        statusView = findViewById(R.id.update_download_status)
        progressBar = findViewById(R.id.update_download_bar)
        progressText = findViewById(R.id.update_download_progress_text)
        applyBtn = findViewById(R.id.update_download_apply)

        findViewById<AppCompatImageButton>(R.id.update_download_close).setOnClickListener { finish() }
        // One button serves as both install and retry: with a downloaded file it forces the
        // install prompt even if it was already shown, otherwise it downloads again.
        applyBtn.setOnClickListener {
            if (apkFile != null) {
                promptInstall(force = true)
            } else {
                startDownload()
            }
        }
        findViewById<MaterialButton>(R.id.update_download_site).setOnClickListener {
            openUrl("https://vendor-site.example")
        }

        // The download starts each time onCreate runs, including when the activity is recreated.
        startDownload()
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before prompting so the install runs once per grant; without the
        // permission the flag stays set for a later resume.
        if (pendingInstallAfterPermission && AppUpdateApkInstaller.canRequestInstalls(this)) {
            pendingInstallAfterPermission = false
            promptInstall(force = false)
        }
    }

    override fun finish() {
        // Cancelling here stops the coroutine from updating views after the activity closes.
        downloadJob?.cancel()
        overridePendingTransition(0, R.anim.modern_activity_route_exit_right)
        super.finish()
    }

    override fun snackbarInternal(text: CharSequence): Snackbar {
        return Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG)
    }

    private fun startDownload() {
        // Every attempt resets the install flags and hides the apply button until the download
        // succeeds or fails.
        downloadJob?.cancel()
        installPrompted = false
        pendingInstallAfterPermission = false
        apkFile = null
        applyBtn.visibility = View.GONE
        applyBtn.setText(R.string.update_download_apply)
        statusView.setText(R.string.update_download_status_downloading)
        progressBar.isIndeterminate = true
        progressBar.progress = 0
        progressText.text = getString(R.string.update_download_progress_pending)

        // Every attempt, fallback included, targets this same path under cacheDir.
        val targetFile = File(cacheDir, "updates/Vendor-update.apk")
        downloadJob = lifecycleScope.launch {
            // Each progress update starts a child coroutine on Main.immediate, so it is cancelled
            // with downloadJob; the trailing Unit gives the lambda the required return type.
            val onProgress = { progress: AppUpdateApkDownloader.Progress ->
                launch(Dispatchers.Main.immediate) { renderProgress(progress) }
                Unit
            }
            // mapCatching turns an exception from requireMatching into a failure, so an APK for
            // the wrong architecture is treated like a failed download and triggers the fallback.
            var result = AppUpdateApkDownloader.download(downloadUrl, targetFile, onProgress)
                .mapCatching { file ->
                    withContext(Dispatchers.IO) {
                        ApkDistribution.requireMatching(
                            file,
                            AppUpdateChecker.installedArchitecture,
                        )
                    }
                }
            // Fall back to the site APK if the primary source failed.
            if (result.isFailure && result.exceptionOrNull() !is CancellationException &&
                downloadUrl != AppUpdateChecker.siteApkUrl
            ) {
                // Because downloadUrl now equals siteApkUrl, the fallback check fails on later
                // attempts, so at most one fallback runs.
                downloadUrl = AppUpdateChecker.siteApkUrl
                statusView.setText(R.string.update_download_status_downloading)
                result = AppUpdateApkDownloader.download(downloadUrl, targetFile, onProgress)
                    .mapCatching { file ->
                        withContext(Dispatchers.IO) {
                            ApkDistribution.requireMatching(
                                file,
                                AppUpdateChecker.installedArchitecture,
                            )
                        }
                    }
            }

            // On success the bar is filled and the install prompt shows at once. On cancellation
            // the coroutine returns and leaves the views alone. Any other error shows its message
            // cut to 120 characters, or a dash if blank, and the button becomes retry.
            result.fold(
                onSuccess = { file ->
                    apkFile = file
                    statusView.setText(R.string.update_download_status_ready)
                    progressBar.isIndeterminate = false
                    progressBar.max = 1000
                    progressBar.progress = 1000
                    applyBtn.visibility = View.VISIBLE
                    applyBtn.setText(R.string.update_download_apply)
                    promptInstall(force = false)
                },
                onFailure = { error ->
                    if (error is CancellationException) return@launch
                    val message = error.message?.take(120) ?: ""
                    statusView.text = getString(
                        R.string.update_download_status_error,
                        message.ifBlank { "—" },
                    )
                    progressBar.isIndeterminate = false
                    applyBtn.visibility = View.VISIBLE
                    applyBtn.setText(R.string.update_download_retry)
                },
            )
        }
    }

    /**
     * Progress is scaled to 0..1000; for example, 3,000,000 of 12,000,000 bytes gives 3,000,000 *
     * 1000 / 12,000,000 = 250. If the total is unknown (0 or less), the bar becomes indeterminate
     * and only the downloaded size is shown.
     */
    private fun renderProgress(progress: AppUpdateApkDownloader.Progress) {
        val downloadedText = Formatter.formatFileSize(this, progress.downloaded.coerceAtLeast(0L))
        val total = progress.total
        if (total > 0L) {
            progressBar.isIndeterminate = false
            progressBar.max = 1000
            // Multiplying in Long before dividing keeps precision, and coerceIn caps the value
            // when downloaded exceeds total.
            val fraction = (progress.downloaded * 1000L / total).toInt().coerceIn(0, 1000)
            progressBar.progress = fraction
            val totalText = Formatter.formatFileSize(this, total)
            progressText.text = getString(R.string.update_download_progress_fmt, downloadedText, totalText)
        } else {
            progressBar.isIndeterminate = true
            progressText.text = downloadedText
        }
    }

    private fun promptInstall(force: Boolean) {
        val file = apkFile ?: return
        // force skips the once-only guard; it is used by the apply button.
        if (!force && installPrompted) return

        when (val action = AppUpdateApkInstaller.promptInstall(this, file)) {
            is AppUpdateApkInstaller.InstallAction.Launch -> {
                // The pending update is cleared before launching; if startActivity fails,
                // installPrompted stays true and only a snackbar is shown.
                installPrompted = true
                AppUpdateChecker.clearPendingUpdate()
                runCatching { startActivity(action.intent) }
                    .onFailure { snackbar(R.string.update_download_install_failed).show() }
            }

            is AppUpdateApkInstaller.InstallAction.NeedPermission -> {
                // The flag is set on every call so onResume can continue; the permission screen is
                // opened only on a forced or first prompt, and a failure to open it is ignored.
                pendingInstallAfterPermission = true
                if (force || !installPrompted) {
                    runCatching { startActivity(action.intent) }
                    snackbar(R.string.update_download_need_install_permission).show()
                }
            }

            AppUpdateApkInstaller.InstallAction.MissingFile -> {
                snackbar(R.string.update_download_install_failed).show()
                // The file is gone, so the APK is downloaded again.
                startDownload()
            }
        }
    }

    private fun openUrl(url: String) {
        // A failure to open the URL, such as no app to handle it, is silently ignored.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    companion object {
        const val EXTRA_VERSION = "version"
        const val EXTRA_DOWNLOAD_URL = "download_url"

        /**
         * Builds the launch intent, with the download URL already resolved from the check result.
         */
        fun intent(context: Context, result: AppUpdateChecker.Result): Intent =
            Intent(context, AppUpdateDownloadActivity::class.java).apply {
                putExtra(EXTRA_VERSION, result.versionName)
                putExtra(EXTRA_DOWNLOAD_URL, AppUpdateChecker.resolveDownloadUrl(result.downloadUrl))
            }
    }
}
