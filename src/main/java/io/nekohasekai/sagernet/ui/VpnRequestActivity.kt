package io.nekohasekai.sagernet.ui

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.ComponentActivity
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore

/** Asks for the VPN consent that a start from outside the app (a tile, a shortcut, a rule) still needs, then starts. */
class VpnRequestActivity : ComponentActivity() {

    private val request = registerForActivityResult(StartService()) { onVpnPermissionResult(this, !it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) request.launch(null)
    }

    /** Starts the service once the VPN is allowed; the result is true when the user refused. */
    class StartService : ActivityResultContract<Void?, Boolean>() {
        private var cachedIntent: Intent? = null

        override fun getSynchronousResult(context: Context, input: Void?): SynchronousResult<Boolean>? {
            if (DataStore.serviceMode == "vpn") VpnService.prepare(context)?.let {
                cachedIntent = it
                return null
            }
            SagerNet.startService()
            return SynchronousResult(false)
        }

        override fun createIntent(context: Context, input: Void?) = cachedIntent!!.also { cachedIntent = null }

        override fun parseResult(resultCode: Int, intent: Intent?) = if (resultCode == RESULT_OK) {
            SagerNet.startService()
            false
        } else true
    }

    companion object {
        fun onVpnPermissionResult(activity: VpnRequestActivity, granted: Boolean) {
            if (!granted) Toast.makeText(activity, R.string.vpn_permission_denied, Toast.LENGTH_LONG).show()
            activity.finish()
        }
    }
}
