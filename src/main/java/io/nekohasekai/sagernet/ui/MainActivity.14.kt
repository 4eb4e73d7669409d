package io.nekohasekai.sagernet.ui

import android.annotation.SuppressLint
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.SagerConnection
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.preference.OnPreferenceDataStoreChangeListener
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.tv.TvReceiveServer
import io.nekohasekai.sagernet.ui.settings.ModemRootHotspotToggleHelper

class MainActivity : ThemedActivity(),
    SagerConnection.Callback,
    OnPreferenceDataStoreChangeListener {

    var tvReceiveServer: TvReceiveServer? = null
    private val connection = SagerConnection(2, true)

    fun showWelcomeFromSettings() {
        val wasMenuOpen = binding.menuContainer.visibility == View.VISIBLE
        if (wasMenuOpen) {
            closeMenu()
        }
        displayFragmentWithId(R.id.nav_configuration)
        closeModernSettingsOverlayNow()
        // Posted so the hint appears only after the fragment switch and overlay close queued above
        // have been handled.
        binding.root.post { showWelcomeHint() }
    }

    @SuppressLint("InflateParams")
    fun showWelcomeHint() {
        val inflateLayout = layoutInflater.inflate(R.layout.layout_first_launch_hint, null)
        val btnContinue = inflateLayout.findViewById<Button>(R.id.btn_continue)
        val dialog = MaterialAlertDialogBuilder(this)
            .setView(inflateLayout)
            .setCancelable(false)
            .create()
        // With cancel and outside-touch both disabled, this button is the only way to dismiss the
        // hint.
        btnContinue.setOnClickListener { dialog.dismiss() }
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        // Sizing is applied after show(), once the dialog's window exists, so its own layout does
        // not override it.
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            // On TV the dialog spans 72% of the screen width, so 1920 px gives 1382 px.
            val widthRatio = if (SagerNet.isTv()) 0.72f else 1f
            val width = if (SagerNet.isTv()) {
                (resources.displayMetrics.widthPixels * widthRatio).toInt()
            } else {
                ViewGroup.LayoutParams.MATCH_PARENT
            }
            setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
        }
        if (SagerNet.isTv()) {
            applyTvDialogFocus(btnContinue)
        }
        // Starts transparent at 90% scale and grows to full size over 260 ms.
        inflateLayout.alpha = 0f
        inflateLayout.scaleX = 0.9f
        inflateLayout.scaleY = 0.9f
        inflateLayout.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(260L)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()
    }

    override fun snackbarInternal(text: CharSequence): Snackbar {
        return Snackbar.make(binding.coordinator, text, Snackbar.LENGTH_LONG)
    }

    fun startTvReceiveServer(): String? {
        // Any previous server is stopped first, so only one is kept at a time.
        tvReceiveServer?.stop()
        // Without a local IP no server is started and null is returned.
        val ip = TvReceiveServer.getLocalIp() ?: return null
        val server = TvReceiveServer { _ ->
            runOnUiThread {
                changeState(BaseService.State.Connecting, null, true)
            }
        }
        val port = server.start()
        tvReceiveServer = server
        return "http://$ip:$port/"
    }

    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
        changeState(state, msg, true)
        if (state == BaseService.State.Connected && DataStore.modemRootHotspotBridgeActive()) {
            runOnDefaultDispatcher {
                ModemRootHotspotToggleHelper.syncBridgeIfNeeded(applicationContext)
            }
        }
    }

    fun urlTest(): Int {
        // Throws IllegalStateException unless connected and bound to the service.
        if (!DataStore.serviceState.connected || connection.service == null) {
            error("not started")
        }
        return connection.service!!.urlTest()
    }

    fun refreshNavMenu(connected: Boolean) {
    }

    data class UpdateInfo(
        val versionName: String,
        val changelog: String,
        val htmlUrl: String,
        val downloadUrl: String?,
    )

    enum class PathNodeState {
        OFF, ON, FAIL
    }

    enum class ModernAnnounceInteraction {
        SUBSCRIPTION_PLAIN,
        TAP_CONNECTION_TEST,
        NO_SERVERS_OPEN_ADD_MENU,
    }

    companion object {
        /**
         * Volatile so every thread sees the latest instance; only this class can set it.
         */
        @Volatile
        var instance: MainActivity? = null
            private set
    }

}
