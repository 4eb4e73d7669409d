/*
 * Edits an AnyTLS profile on the shared profile-settings screen. init copies the bean's fields
 * into the cache store, the preferences edit that store, and serialize copies the values back.
 */
package moe.matsuri.nb4a.proxy.anytls

import android.os.Bundle
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.applyDefaultValues
import io.nekohasekai.sagernet.ui.profile.ProfileSettingsActivity
import moe.matsuri.nb4a.proxy.PreferenceBinding
import moe.matsuri.nb4a.proxy.PreferenceBinding.Type
import moe.matsuri.nb4a.proxy.PreferenceBindingManager

class AnyTLSSettingsActivity : ProfileSettingsActivity<AnyTLSBean>() {

    /**
     * Each key is looked up by reflection as a public field, so it must match an AnyTLSBean field
     * name exactly.
     */
    private val pbm = PreferenceBindingManager().apply {
        listOf(
            "name", "serverAddress", "password", "sni", "alpn", "utlsFingerprint"
        ).forEach { add(PreferenceBinding(Type.Text, it)) }
        // The port is kept as text in the cache and parsed back to an Int on save.
        add(PreferenceBinding(Type.TextToInt, "serverPort"))
        add(PreferenceBinding(Type.Bool, "allowInsecure"))
    }

    override fun createEntity() = AnyTLSBean().applyDefaultValues()

    override fun init(bean: AnyTLSBean) = pbm.writeToCacheAll(bean)

    override fun serialize(bean: AnyTLSBean) = pbm.fromCacheAll(bean)

    override fun PreferenceFragmentCompat.createPreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.anytls_preferences)
        // The !! requires anytls_preferences to define a "password" text preference.
        findPreference<EditTextPreference>("password")!!.summaryProvider = PasswordSummaryProvider
    }
}
