/*
 * Edits a TUIC profile with one PreferenceBindingManager: init passes the bean to writeToCacheAll,
 * and serialize passes it to fromCacheAll. Here the masked field is "token", not a password key.
 */
package io.nekohasekai.sagernet.ui.profile

import android.os.Bundle
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.fmt.tuic.TuicBean
import io.nekohasekai.sagernet.ktx.applyDefaultValues
import moe.matsuri.nb4a.proxy.PreferenceBinding
import moe.matsuri.nb4a.proxy.PreferenceBinding.Type
import moe.matsuri.nb4a.proxy.PreferenceBindingManager

class TuicSettingsActivity : ProfileSettingsActivity<TuicBean>() {

    private val pbm = PreferenceBindingManager().apply {
        listOf(
            "name", "serverAddress", "uuid", "token", "congestionController", "udpRelayMode", "alpn",
            "sni"
        ).forEach { add(PreferenceBinding(Type.Text, it)) }
        add(PreferenceBinding(Type.TextToInt, "serverPort"))
        // These are switches held as Bool, separate from the "sni" text key registered above.
        listOf("allowInsecure", "disableSNI").forEach { add(PreferenceBinding(Type.Bool, it)) }
    }

    override fun createEntity() = TuicBean().applyDefaultValues()

    override fun init(bean: TuicBean) = pbm.writeToCacheAll(bean)

    override fun serialize(bean: TuicBean) = pbm.fromCacheAll(bean)

    override fun PreferenceFragmentCompat.createPreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.tuic_preferences)
        // token is the only field given PasswordSummaryProvider, and the !! throws if
        // tuic_preferences lacks it.
        findPreference<EditTextPreference>("token")!!.summaryProvider = PasswordSummaryProvider
    }
}
