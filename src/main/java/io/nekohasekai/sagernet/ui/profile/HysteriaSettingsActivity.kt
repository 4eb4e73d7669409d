/*
 * Edits a Hysteria profile on the ProfileSettingsActivity pattern. pbm carries six keys as Text,
 * the port, protocol version and the two Mbps rates as TextToInt, and allowInsecure as Bool. init
 * fills the cache from the bean and serialize reads the same keys back, both through pbm. The
 * screen comes from hysteria_preferences, with the authPayload summary shown as dots.
 */
package io.nekohasekai.sagernet.ui.profile

import android.os.Bundle
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.fmt.hysteria.HysteriaBean
import io.nekohasekai.sagernet.ktx.applyDefaultValues
import moe.matsuri.nb4a.proxy.PreferenceBinding
import moe.matsuri.nb4a.proxy.PreferenceBinding.Type
import moe.matsuri.nb4a.proxy.PreferenceBindingManager

class HysteriaSettingsActivity : ProfileSettingsActivity<HysteriaBean>() {

    private val pbm = PreferenceBindingManager().apply {
        listOf(
            "name", "serverAddress", "authPayload", "obfuscation", "sni", "alpn"
        ).forEach { add(PreferenceBinding(Type.Text, it)) }
        listOf(
            "serverPort", "protocolVersion", "uploadMbps", "downloadMbps"
        ).forEach { add(PreferenceBinding(Type.TextToInt, it)) }
        add(PreferenceBinding(Type.Bool, "allowInsecure"))
    }

    override fun createEntity() = HysteriaBean().applyDefaultValues()

    override fun init(bean: HysteriaBean) = pbm.writeToCacheAll(bean)

    override fun serialize(bean: HysteriaBean) = pbm.fromCacheAll(bean)

    override fun PreferenceFragmentCompat.createPreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.hysteria_preferences)
        // The !! throws if the screen has no "authPayload" preference.
        findPreference<EditTextPreference>("authPayload")!!.summaryProvider = PasswordSummaryProvider
    }
}
