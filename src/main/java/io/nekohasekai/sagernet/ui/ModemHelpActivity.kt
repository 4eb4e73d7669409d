package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.widget.TextView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.bestEffortHostIpv4ForModem

/** Modem mode help, from the main screen's modem button: the proxy address other devices on the hotspot set. */
class ModemHelpActivity : ThemedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.modem_mode)
        val ip = bestEffortHostIpv4ForModem() ?: "192.168.43.1"
        setContentView(TextView(this).apply {
            setPadding(48, 48, 48, 48)
            text = getString(R.string.modem_mode_summary) + "\n\n" +
                getString(R.string.modem_mixed_endpoint_hint, ip, DataStore.mixedPort)
        })
    }
}
