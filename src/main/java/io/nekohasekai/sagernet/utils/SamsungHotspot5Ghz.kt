/*
 * Applies and clears a set of root `cmd wifi` and `settings` overrides that push the hotspot onto
 * the 5 GHz band, but only on Samsung devices with the DataStore flag set. `enable` runs the steps
 * in order, records each outcome in a text log and returns them as an `ApplyResult`, and `disable`
 * reverses them. A broadcast receiver held in the object's fields re-runs `enable` without
 * stopping the hotspot whenever the AP reports it is enabling or enabled. Receiver-triggered
 * applies are serialized through one mutex, and `initAfterBoot` registers the receiver and then
 * does one delayed full apply.
 */
package io.nekohasekai.sagernet.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Samsung-only helper that forces the SoftAP onto the 5 GHz band through root `cmd wifi`
 * overrides and related settings keys.
 */
object SamsungHotspot5Ghz {

    private const val TAG = "SamsungHotspot5G"
    private const val WIFI_AP_STATE_CHANGED = "android.net.wifi.WIFI_AP_STATE_CHANGED"
    private const val EXTRA_WIFI_AP_STATE = "wifi_state"
    /**
     * Compared with the `wifi_state` extra of each AP state broadcast, and any other state is
     * ignored.
     */
    private const val WIFI_AP_STATE_ENABLING = 12
    private const val WIFI_AP_STATE_ENABLED = 13

    /**
     * Non-null exactly while this object believes a receiver is registered, which keeps
     * registration to one receiver at a time.
     */
    private var apStateReceiver: BroadcastReceiver? = null
    private var receiverContext: Context? = null
    /**
     * Keeps two broadcasts that arrive close together from running their command sequences at the
     * same time.
     */
    private val receiverApplyMutex = Mutex()

    data class ApplyResult(
        val countryCodeOk: Boolean,
        val bandOk: Boolean,
        val log: String,
    ) {
        // True when either override took, so a failed country code with an accepted band still
        // counts as success.
        val success: Boolean get() = countryCodeOk || bandOk
    }

    fun isSamsungDevice(): Boolean =
        Build.MANUFACTURER.equals("samsung", ignoreCase = true)

    fun shouldBeActive(): Boolean =
        isSamsungDevice() && DataStore.modemSamsungHotspot5Ghz

    /**
     * Registers the AP state receiver and re-applies the overrides after a short delay;
     * returns immediately when the feature is not active.
     */
    fun initAfterBoot(context: Context) {
        if (!shouldBeActive()) return
        registerApStateReceiver(context)
        runOnDefaultDispatcher {
            // Blocking 5000 ms on the default dispatcher gives the system time to settle before
            // the full apply, which also stops the SoftAP.
            delay(5000)
            val r = enable()
            Logs.i("$TAG boot re-apply: country=${r.countryCodeOk} band=${r.bandOk}\n${r.log}")
        }
    }

    fun registerApStateReceiver(context: Context) {
        // Repeated calls are no-ops while a receiver is stored.
        if (!shouldBeActive() || apStateReceiver != null) return
        // The application context is kept, so the registration does not depend on the caller's
        // lifetime.
        val app = context.applicationContext
        receiverContext = app
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                // Rechecked on every broadcast, because the flag can be turned off after
                // registration.
                if (!shouldBeActive()) return
                if (intent == null) return
                val state = intent.getIntExtra(EXTRA_WIFI_AP_STATE, -1)
                if (state != WIFI_AP_STATE_ENABLING && state != WIFI_AP_STATE_ENABLED) return
                // Re-apply the overrides whenever the AP is coming up.
                runOnDefaultDispatcher {
                    // Waits 1500 ms after ENABLED and 300 ms after ENABLING before applying.
                    delay(if (state == WIFI_AP_STATE_ENABLED) 1500L else 300L)
                    // `stopSoftAp = false` leaves the hotspot that triggered the broadcast
                    // running.
                    val r = receiverApplyMutex.withLock { enable(stopSoftAp = false) }
                    Logs.d("$TAG AP state=$state country=${r.countryCodeOk} band=${r.bandOk}")
                }
            }
        }
        app.registerReceiver(receiver, IntentFilter(WIFI_AP_STATE_CHANGED))
        apStateReceiver = receiver
    }

    fun unregisterApStateReceiver(context: Context? = null) {
        // Falls back to the stored context, and returns without clearing either field when neither
        // context exists.
        val ctx = context ?: receiverContext ?: return
        val receiver = apStateReceiver
        if (receiver != null) {
            // `runCatching` absorbs the exception thrown if the receiver is no longer registered.
            runCatching { ctx.applicationContext.unregisterReceiver(receiver) }
        }
        apStateReceiver = null
        receiverContext = null
    }

    fun enable(): ApplyResult = enable(stopSoftAp = true)

    private fun enable(stopSoftAp: Boolean): ApplyResult {
        val log = StringBuilder()
        fun logStep(step: String, ok: Boolean) {
            log.append(step).append(": ").append(if (ok) "ok" else "fail").append('\n')
        }
        // Runs a root command, logs its result and, on failure, the first part of its output.
        fun captureStep(step: String, cmd: String): Boolean {
            val ok = RootShell.execSu(cmd)
            logStep(step, ok)
            if (!ok) {
                // On failure the command is run a second time through `execSuCapture` only to
                // collect its output, of which the first 200 characters go into the log.
                val captured = RootShell.execSuCapture(cmd).orEmpty()
                if (captured.isNotBlank()) log.append("  ").append(captured.take(200)).append('\n')
            }
            return ok
        }
        if (stopSoftAp) {
            captureStep("stop-softap", "cmd wifi stop-softap")
            // Blocks the calling thread 900 ms after stopping the SoftAP, before the overrides are
            // changed.
            Thread.sleep(900)
        }
        // Clears earlier channel and band forcing first, so the new settings start from a known
        // state.
        captureStep("clear-channel", "cmd wifi force-softap-channel disabled")
        captureStep("clear-band-force", "cmd wifi force-softap-band disabled")

        // Try the country codes in order until one is accepted.
        var countryOk = false
        // Stops at the first accepted code, for example when US fails and DE succeeds, and leaves
        // `countryOk` false if all three fail.
        for (country in listOf("US", "DE", "GB")) {
            if (captureStep("country-$country", "cmd wifi force-country-code enabled $country")) {
                countryOk = true
                break
            }
        }

        val bandOk = captureStep("band-5", "cmd wifi force-softap-band enabled 5")

        // The script's result is not checked, so the log only records that it was attempted.
        RootShell.execSuScript(
            """
            settings put secure wifi_ap_band 2
            settings put global wifi_ap_band 2
            settings put system wifi_ap_5ghz 1
            settings put secure wifi_ap_5ghz 1
            settings put global wifi_ap_5ghz 1
            settings put secure wifi_ap_preferred_band 1
            settings put global wifi_ap_preferred_band 1
            """.trimIndent(),
        )
        log.append("settings: attempted\n")

        // Warns only when both steps failed, matching `ApplyResult.success`.
        if (!countryOk && !bandOk) {
            Logs.w("$TAG enable failed:\n$log")
        } else {
            Logs.i("$TAG enabled country=$countryOk band=$bandOk")
        }
        return ApplyResult(countryOk, bandOk, log.toString())
    }

    fun disable(): Boolean {
        // Unregisters first so no AP broadcast re-applies the overrides during or after the reset.
        unregisterApStateReceiver()
        val log = StringBuilder()
        fun clearStep(cmd: String) {
            val ok = RootShell.execSu(cmd)
            log.append(cmd).append(": ").append(ok).append('\n')
        }
        clearStep("cmd wifi force-softap-band disabled")
        clearStep("cmd wifi force-softap-channel disabled")
        val countryOk = RootShell.execSu("cmd wifi force-country-code disabled")
        log.append("cmd wifi force-country-code disabled: ").append(countryOk).append('\n')
        RootShell.execSuScript(
            """
            settings delete secure wifi_ap_band
            settings delete global wifi_ap_band
            settings delete system wifi_ap_5ghz
            settings delete secure wifi_ap_5ghz
            settings delete global wifi_ap_5ghz
            settings delete secure wifi_ap_preferred_band
            settings delete global wifi_ap_preferred_band
            """.trimIndent(),
        )
        Logs.i("$TAG disabled\n$log")
        // Only the country-code reset decides the result, while band and channel results appear
        // only in the log.
        return countryOk
    }
}
