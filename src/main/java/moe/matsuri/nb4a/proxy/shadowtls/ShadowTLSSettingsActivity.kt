/*
 * Edits a ShadowTLS profile. The bindings copy the bean into the profile cache store on init and
 * back on serialize, and the preference screen edits that store in between.
 */
package moe.matsuri.nb4a.proxy.shadowtls

import android.os.Bundle
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.applyDefaultValues
import io.nekohasekai.sagernet.ui.profile.ProfileSettingsActivity
import moe.matsuri.nb4a.proxy.PreferenceBinding
import moe.matsuri.nb4a.proxy.PreferenceBinding.Type
import moe.matsuri.nb4a.proxy.PreferenceBindingManager

class ShadowTLSSettingsActivity : ProfileSettingsActivity<ShadowTLSBean>() {

    private val pbm = PreferenceBindingManager().apply {
        listOf(
            "name", "serverAddress", "password", "sni", "alpn", "utlsFingerprint"
        ).forEach { add(PreferenceBinding(Type.Text, it)) }
        // Port and protocol version are held as text in the cache and parsed to Int on save.
        listOf("serverPort", "protocolVersion").forEach { add(PreferenceBinding(Type.TextToInt, it)) }
        add(PreferenceBinding(Type.Bool, "allowInsecure"))
    }

    override fun createEntity() = ShadowTLSBean().applyDefaultValues()

    override fun init(bean: ShadowTLSBean) = pbm.writeToCacheAll(bean)

    override fun serialize(bean: ShadowTLSBean) = pbm.fromCacheAll(bean)

    override fun PreferenceFragmentCompat.createPreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.shadowtls_preferences)
        // The !! fails at once if shadowtls_preferences lacks a "password" text preference.
        findPreference<EditTextPreference>("password")!!.summaryProvider = PasswordSummaryProvider
    }
}
