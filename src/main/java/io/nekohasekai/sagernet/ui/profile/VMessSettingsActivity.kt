/*
 * Edits both VMess and VLESS profiles with one VMessBean. A PreferenceBindingManager registers
 * Text, TextToInt and Bool keys; init passes the bean to writeToCacheAll and serialize passes it
 * to fromCacheAll. The isVLESS flag decides whether the alterId field is offered.
 */
package io.nekohasekai.sagernet.ui.profile

import android.os.Bundle
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.fmt.v2ray.VMessBean
import io.nekohasekai.sagernet.ktx.applyDefaultValues
import moe.matsuri.nb4a.proxy.PreferenceBinding
import moe.matsuri.nb4a.proxy.PreferenceBinding.Type
import moe.matsuri.nb4a.proxy.PreferenceBindingManager

class VMessSettingsActivity : ProfileSettingsActivity<VMessBean>() {

    private val pbm = PreferenceBindingManager().apply {
        listOf(
            "name", "serverAddress", "uuid", "encryption", "type", "host", "path", "security", "sni",
            "alpn", "utlsFingerprint", "realityPubKey", "realityShortId", "earlyDataHeaderName",
            "xhttpMode"
        ).forEach { add(PreferenceBinding(Type.Text, it)) }
        listOf(
            "serverPort", "alterId", "wsMaxEarlyData", "muxConcurrency"
        ).forEach { add(PreferenceBinding(Type.TextToInt, it)) }
        listOf("allowInsecure", "enableMux").forEach { add(PreferenceBinding(Type.Bool, it)) }
        // Not shown: taken from the "vless" extra for a new profile, VLESS has no alter ID.
        add(PreferenceBinding(Type.Bool, "isVLESS"))
    }

    /**
     * A new profile is VLESS only when the starting intent carries "vless" as true. A missing
     * extra gives false, so the profile is VMess.
     */
    override fun createEntity() = VMessBean().applyDefaultValues().apply {
        isVLESS = intent.getBooleanExtra("vless", false)
    }

    override fun init(bean: VMessBean) = pbm.writeToCacheAll(bean)

    override fun serialize(bean: VMessBean) = pbm.fromCacheAll(bean)

    override fun PreferenceFragmentCompat.createPreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.vmess_preferences)
        // Reads the flag from profileCacheStore under the same "isVLESS" key as its Bool binding;
        // if the key is absent, the default false keeps alterId visible. The !! throws if
        // vmess_preferences has no alterId preference.
        findPreference<EditTextPreference>("alterId")!!.isVisible =
            !DataStore.profileCacheStore.getBoolean("isVLESS", false)
    }
}
