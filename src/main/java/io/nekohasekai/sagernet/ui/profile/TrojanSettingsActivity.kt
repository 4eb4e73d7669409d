/*
 * Edits a Trojan profile. Fourteen Text keys, three TextToInt keys and two Bool keys go into one
 * PreferenceBindingManager. init passes the bean to its writeToCacheAll, and serialize passes it
 * to fromCacheAll.
 */
package io.nekohasekai.sagernet.ui.profile

import android.os.Bundle
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.fmt.trojan.TrojanBean
import io.nekohasekai.sagernet.ktx.applyDefaultValues
import moe.matsuri.nb4a.proxy.PreferenceBinding
import moe.matsuri.nb4a.proxy.PreferenceBinding.Type
import moe.matsuri.nb4a.proxy.PreferenceBindingManager

class TrojanSettingsActivity : ProfileSettingsActivity<TrojanBean>() {

    private val pbm = PreferenceBindingManager().apply {
        listOf(
            "name", "serverAddress", "password", "type", "host", "path", "security", "sni", "alpn",
            "utlsFingerprint", "realityPubKey", "realityShortId", "earlyDataHeaderName", "xhttpMode"
        ).forEach { add(PreferenceBinding(Type.Text, it)) }
        listOf(
            "serverPort", "wsMaxEarlyData", "muxConcurrency"
        ).forEach { add(PreferenceBinding(Type.TextToInt, it)) }
        // The two switches are Bool bindings. A new switch in trojan_preferences needs its key
        // added here to pass through init and serialize.
        listOf("allowInsecure", "enableMux").forEach { add(PreferenceBinding(Type.Bool, it)) }
    }

    override fun createEntity() = TrojanBean().applyDefaultValues()

    override fun init(bean: TrojanBean) = pbm.writeToCacheAll(bean)

    override fun serialize(bean: TrojanBean) = pbm.fromCacheAll(bean)

    override fun PreferenceFragmentCompat.createPreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.trojan_preferences)
        // The !! turns a missing "password" preference in trojan_preferences into a crash when the
        // screen is built.
        findPreference<EditTextPreference>("password")!!.summaryProvider = PasswordSummaryProvider
    }
}
