package io.nekohasekai.sagernet.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.ColorStateList
import android.os.SystemClock
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.AutoVpnByAppController
import io.nekohasekai.sagernet.bg.SagerConnection
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SubscriptionBean
import io.nekohasekai.sagernet.database.SubscriptionUserinfoParse
import io.nekohasekai.sagernet.database.preference.OnPreferenceDataStoreChangeListener
import io.nekohasekai.sagernet.fmt.PluginEntry
import io.nekohasekai.sagernet.ktx.launchCustomTab
import io.nekohasekai.sagernet.update.AppUpdateChecker
import io.nekohasekai.sagernet.utils.Theme
import io.nekohasekai.sagernet.widget.ModernPathThreadView
import io.nekohasekai.sagernet.widget.VpnButtonTheme
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainActivity : ThemedActivity(), SagerConnection.Callback,
    OnPreferenceDataStoreChangeListener {

    
    private var modernPingStartAt = 0L

    
    private var lastLiveProxyRxAt: Long = 0L

    
    private var lastBadProxyRxAt: Long = 0L

    
    private var modernUrlOkStreak = 0

    
    private var modernUrlFailStreak = 0

    
    private var pathMonitorJob: Job? = null

    
    private var fabWaveAnimator: AnimatorSet? = null

    
    /**
     * This value is stored in the node view's tag and compared against it.
     */
    enum class PathNodeState { OFF, ON, FAIL }

    
    private fun setPathThread(view: ModernPathThreadView?, mode: ModernPathThreadView.Mode) {
        view?.setMode(mode)
    }

    
    private fun startFabWaveAnimation() {
        // The slash style draws no wave and uses the connected effects instead.
        if (VpnButtonTheme.isTrueSlashStyle()) {
            binding.fabWave?.visibility = View.GONE
            applyConnectedEffects(true)
            return
        }
        val wave = binding.fabWave ?: return
        // A running wave is left alone so repeated calls do not jump it back to its first frame.
        if (fabWaveAnimator?.isRunning == true) {
            wave.visibility = View.VISIBLE
            return
        }
        // Stop first, since it hides the view and clears effects. The properties below are then
        // set again for a fresh start.
        stopFabWaveAnimation()
        wave.visibility = View.VISIBLE
        wave.scaleX = 1f
        wave.scaleY = 1f
        wave.alpha = 0.55f
        wave.translationX = 0f
        wave.translationY = 0f

        // Start only when the view has a size; otherwise retry after layout.
        val runnable = Runnable {
            val width = wave.width.toFloat()
            val height = wave.height.toFloat()
            // If the view is still unsized, retry after a post. The visibility check drops the
            // retry once stopFabWaveAnimation has hidden the view in the meantime.
            if (width <= 0f || height <= 0f) {
                wave.post {
                    if (wave.visibility != View.VISIBLE) return@post
                    startFabWaveAnimation()
                }
                return@Runnable
            }

            val pivotX = width * 0.50f
            // The pivot sits a little below centre, so the bloom grows more downward.
            val pivotY = height * 0.58f
            wave.pivotX = pivotX
            wave.pivotY = pivotY

            val scaleXAnim = ObjectAnimator.ofFloat(wave, View.SCALE_X, 1f, 1.14f).apply {
                duration = 1400L
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.REVERSE
                interpolator = AccelerateDecelerateInterpolator()
            }
            val scaleYAnim = ObjectAnimator.ofFloat(wave, View.SCALE_Y, 1f, 1.14f).apply {
                duration = 1400L
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.REVERSE
                interpolator = AccelerateDecelerateInterpolator()
            }
            // Oval bloom (2 lobes) and sink below the pill, not sideways glide.
            val waveBloomMaxPx = resources.getDimensionPixelSize(R.dimen.modern_vpn_button_wave_extra_drawable_max)
            val stretchFrac = MainActivity.modernVpnWaveOvalStretchFraction(
                this@MainActivity,
                irregularOutline = DataStore.vpnButtonOuterMode ==
                    ModernHomeVpnButtonShape.OuterMode.ORGANIC,
            )
            val yDepthRatio = stretchFrac
            val pillShortPx = height
            // The sink is capped at half the pill height and at a share of the bloom dimension
            // that grows with the stretch. For example, height 100, bloom 20 and stretch 0.5 give
            // min(50, 20 * 0.675) = 13.5 px. The lift gives min(11, 4) = 4 px.
            val yDownPx = minOf(
                pillShortPx * 0.5f,
                waveBloomMaxPx * (0.35f + 0.65f * yDepthRatio.coerceIn(0f, 1f)),
            ).coerceAtLeast(3f)
            val yUpPx = minOf(pillShortPx * 0.11f, waveBloomMaxPx * 0.2f).coerceAtLeast(1.5f)
            // The keyframes are integers, so the wave does not glide: it snaps between rest (0), a
            // lift of yUpPx (1) and a sink of yDownPx (2, the else branch). Over 1400 ms it goes
            // rest, lift, sink, lift, rest and then restarts.
            val translateYAnim = ValueAnimator.ofInt(0, 2, 1, 0).apply {
                duration = 1400L
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.RESTART
                interpolator = AccelerateDecelerateInterpolator()
                addUpdateListener {
                    val v = it.animatedValue as Int
                    wave.translationX = 0f
                    wave.translationY = when (v) {
                        0 -> 0f
                        1 -> -yUpPx
                        else -> yDownPx
                    }
                }
            }
            val alphaAnim = ObjectAnimator.ofFloat(wave, View.ALPHA, 0.55f, 0.30f).apply {
                duration = 1400L
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.REVERSE
                interpolator = AccelerateDecelerateInterpolator()
            }
            fabWaveAnimator = AnimatorSet().apply {
                playTogether(scaleXAnim, scaleYAnim, translateYAnim, alphaAnim)
                start()
            }
        }

        // Run at once when the view is already measured; otherwise wait one post for layout.
        if (wave.width > 0 && wave.height > 0) {
            runnable.run()
        } else {
            wave.post(runnable)
        }
    }

    
    private fun stopFabWaveAnimation() {
        // Every animated property goes back to neutral, so the next start always begins from the
        // same state.
        applyConnectedEffects(false)
        fabWaveAnimator?.cancel()
        fabWaveAnimator = null
        binding.fabWave?.apply {
            clearAnimation()
            animate().cancel()
            scaleX = 1f
            scaleY = 1f
            alpha = 1f
            translationX = 0f
            translationY = 0f
            visibility = View.GONE
        }
    }

    
    private fun showUpdateDialog(info: UpdateInfo) {
        val cached = AppUpdateChecker.loadPendingUpdate()
        // The cached result is preferred when its versionName matches. Otherwise it is rebuilt
        // from info.
        if (cached == null || cached.versionName != info.versionName) {
            promptAppUpdateDialog(toCheckerResult(info))
        } else {
            promptAppUpdateDialog(cached)
        }
    }

    private fun toCheckerResult(info: UpdateInfo): AppUpdateChecker.Result {
        // versionCode is derived from the name, and the source is always SITE.
        val code = AppUpdateChecker.versionCodeFromName(info.versionName)
        return AppUpdateChecker.Result(
            versionName = info.versionName,
            versionCode = code,
            changelog = info.changelog,
            htmlUrl = info.htmlUrl,
            downloadUrl = info.downloadUrl,
            source = io.nekohasekai.sagernet.update.AppUpdateChecker.Source.SITE,
        )
    }

    private fun toUpdateInfo(result: AppUpdateChecker.Result): UpdateInfo {
        return UpdateInfo(
            versionName = result.versionName,
            changelog = result.changelog,
            htmlUrl = result.htmlUrl,
            downloadUrl = result.downloadUrl,
        )
    }

    private fun startTvReceiveServer(activity: MainActivity, sid: String) {
        // Hop to the UI thread first. The coroutine then ends with the activity's lifecycle.
        activity.runOnUiThread {
            activity.lifecycleScope.launch {
                handleTvReceive(activity, sid)
            }
        }
    }

    /** Used and total bytes for the traffic bar; falls back to the subscription userinfo when neither is known. */
    internal fun subscriptionTrafficBytesForBar(bean: SubscriptionBean?): Pair<Long, Long>? {
        bean ?: return null
        // A missing count counts as 0. When both are 0, the parsed userinfo is used instead.
        val used = bean.bytesUsed ?: 0L
        val remaining = bean.bytesRemaining ?: 0L
        if (used > 0L || remaining > 0L) {
            // A total is reported only when remaining is positive, e.g. used 3 and remaining 7
            // give (3, 10). With remaining 0 the total is 0.
            val total = if (remaining > 0L) used + remaining else 0L
            return Pair(used, total)
        }
        return SubscriptionUserinfoParse.parseSubscriptionTraffic(bean.subscriptionUserinfo)
    }

    private fun syncVpnTimerDisconnectedAppearance() {
        binding.vpnDurationTimer.text = ""
        // INVISIBLE keeps the timer's layout space in the classic home. GONE frees it in the
        // modern one.
        binding.vpnDurationTimer.visibility =
            if (Theme.isModernHomeStyle()) View.GONE else View.INVISIBLE
    }

    private fun startModernPathMonitor(forceReset: Boolean = false) {
        if (!Theme.isModernHomeStyle()) return
        if (binding.modernChecksRow.visibility == View.VISIBLE) return
        if (binding.modernPathRow.visibility != View.VISIBLE) return

        if (!DataStore.serviceState.connected) {
            stopModernPathMonitor()
            resetModernPathIdle()
            return
        }

        // A running loop is kept unless forceReset. Otherwise each call would restart the
        // one-second cadence.
        if (pathMonitorJob?.isActive == true && !forceReset) return

        // Cancel before relaunch so only one probe loop ever runs.
        pathMonitorJob?.cancel()
        if (forceReset) {
            // Only a forced reset forgets the last rx times. The URL streaks and ping start reset
            // on every relaunch.
            lastLiveProxyRxAt = 0L
            lastBadProxyRxAt = 0L
        }
        modernUrlOkStreak = 0
        modernUrlFailStreak = 0
        modernPingStartAt = SystemClock.elapsedRealtime()
        // A server node already ON is kept, so a relaunch does not flash back to the awaiting
        // state.
        if (forceReset || binding.modernPathServerNode?.tag != PathNodeState.ON) {
            showModernPathAwaitingInternet()
        }

        pathMonitorJob = lifecycleScope.launch {
            // Run first liveness check immediately, then continue with 1s interval.
            delay(0L)
            while (isActive && DataStore.serviceState.connected) {
                val modernPathRow = binding.modernPathRow
                // The loop ends itself once the path row is gone or hidden, as well as on
                // disconnect or cancel.
                if (modernPathRow == null || modernPathRow.visibility != View.VISIBLE) break
                probeModernPath()
                delay(1000L)
            }
        }
    }

    private fun stopModernPathMonitor() {
        pathMonitorJob?.cancel()
        pathMonitorJob = null
    }

    private fun showModernPathConnecting() {
        binding.modernHeaderTitle.setText(R.string.connecting)
        binding.modernHeaderTitle.setTextColor(
            ColorStateList.valueOf(ContextCompat.getColor(this, R.color.modern_header_title)),
        )
        // Layouts without the path row stop after the header update.
        if (binding.modernPathUserNode == null) return
        setPathNode(binding.modernPathUserNode!!, binding.modernPathUserIcon, PathNodeState.ON)
        setPathThread(binding.modernPathThreadServer, ModernPathThreadView.Mode.FLOWING)
        setPathNode(binding.modernPathServerNode, binding.modernPathServerIcon, PathNodeState.OFF)
        setPathThread(binding.modernPathThreadInternet, ModernPathThreadView.Mode.OFF)
        setPathNode(binding.modernPathInternetNode, binding.modernPathInternetIcon, PathNodeState.OFF)
    }

    private fun showModernPathAwaitingInternet() {
        binding.modernHeaderTitle.setText(R.string.vpn_connected)
        binding.modernHeaderTitle.setTextColor(
            ColorStateList.valueOf(ContextCompat.getColor(this, R.color.modern_header_title)),
        )
        if (binding.modernPathUserNode == null) return
        setPathNode(binding.modernPathUserNode!!, binding.modernPathUserIcon, PathNodeState.ON)
        setPathThread(binding.modernPathThreadServer, ModernPathThreadView.Mode.FLOWING)
        setPathNode(binding.modernPathServerNode, binding.modernPathServerIcon, PathNodeState.OFF)
        setPathThread(binding.modernPathThreadInternet, ModernPathThreadView.Mode.OFF)
        setPathNode(binding.modernPathInternetNode, binding.modernPathInternetIcon, PathNodeState.OFF)
    }

    private var settingsOverlayTopBackCallback: OnBackPressedCallback? = null

    private fun unregisterModernSettingsOverlayTopBackPressed() {
        // Clear the reference after removing it, so a second call is a no-op.
        settingsOverlayTopBackCallback?.remove()
        settingsOverlayTopBackCallback = null
    }

    private fun showAddProfilePopup(view: View, fragment: ConfigurationFragment) {
        if (Theme.isModernHomeStyle()) {
            ModernAddMenuBottomSheet.show(this)
            return
        }
        lifecycleScope.launch {
            PopupMenu(this@MainActivity, view).apply {
                menuInflater.inflate(R.menu.add_profile_menu, menu)
                setOnMenuItemClickListener { onOptionsItemSelected(it) }
                show()
            }
        }
    }

    private fun showDownloadDialog(entry: PluginEntry) {
        // -1 never equals a tapped index, which is always 0 or more, so an absent source is never
        // matched.
        var sourceNum = 0
        var playStore = -1
        var fdroid = -1

        val sources = ArrayList<String>()

        if (entry.downloadSource.playStore) {
            sources.add(getString(R.string.install_from_play_store))
            playStore = sourceNum++
        }

        if (entry.downloadSource.fdroid) {
            sources.add(getString(R.string.install_from_fdroid))
            fdroid = sourceNum++
        }

        // The website entry is always present and always last. With only F-Droid, fdroid = 0 and
        // website = 1.
        val downloadFromWebsite = sourceNum++
        sources.add(getString(R.string.download))


        MaterialAlertDialogBuilder(this).apply {
            setTitle(entry.name)
            setItems(sources.toTypedArray()) { _, selected ->
                when (selected) {
                    playStore -> launchCustomTab("https://play.google.com/store/apps/details?id=" + entry.packageName)
                    fdroid -> launchCustomTab("https://f-droid.org/packages/" + entry.packageName + "/")
                    downloadFromWebsite -> launchCustomTab(entry.downloadSource.downloadLink)
                }
            }
        }.show()
    }

    /**
     * Returns true only when the dialog was shown. Returns false when the feature is off or usage
     * access is already granted.
     */
    private fun showUsageStatsRequiredDialogIfNeeded(): Boolean {
        if (!DataStore.autoDisableVpnOnRuBypassApp) return false
        if (AutoVpnByAppController.hasUsagePermission(this)) return false
        MaterialAlertDialogBuilder(this).apply {
            setTitle(R.string.auto_vpn_by_app_permission)
            setMessage(R.string.auto_disable_vpn_on_ru_bypass_app_permission_summary)
            setPositiveButton(R.string.open_settings) { _, _ ->
                startActivity(Intent("android.settings.USAGE_ACCESS_SETTINGS"))
            }
            // Declining turns the feature off and also cancels its recovery alarm.
            setNegativeButton(R.string.quick_disable) { _, _ ->
                DataStore.autoDisableVpnOnRuBypassApp = false
                AutoVpnByAppController.cancelRecoveryAlarm(this@MainActivity)
                Toast.makeText(
                    this@MainActivity,
                    R.string.auto_disable_vpn_on_ru_bypass_app_disabled_toast,
                    Toast.LENGTH_LONG,
                ).show()
            }
            setNeutralButton(android.R.string.cancel, null)
        }.show()
        return true
    }

    @SuppressLint("InflateParams")
    private fun showFirstLaunchHint() {
        if (DataStore.firstLaunchHintShown) return
        showWelcomeHint()
    }

    
    private fun showWelcomeFromSettings(activity: MainActivity) {
        // This bypasses the first-launch flag and always shows the hint.
        activity.showWelcomeHint()
    }

    
    private fun dismissWelcomeHint(dialog: AlertDialog, view: View) {
        // The flag is set before dismissing, so showFirstLaunchHint will not show the hint again.
        DataStore.firstLaunchHintShown = true
        dialog.dismiss()
    }

}
