/*
 * Edits a SOCKS profile through one PreferenceBindingManager that registers each preference key
 * with a binding type. The same manager serves both directions: init passes the bean to
 * writeToCacheAll, and serialize passes it to fromCacheAll. A new profile starts from SOCKSBean
 * defaults.
 */
package io.nekohasekai.sagernet.ui.profile

import android.os.Bundle
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.fmt.socks.SOCKSBean
import io.nekohasekai.sagernet.ktx.applyDefaultValues
import moe.matsuri.nb4a.proxy.PreferenceBinding
import moe.matsuri.nb4a.proxy.PreferenceBinding.Type
import moe.matsuri.nb4a.proxy.PreferenceBindingManager

class SocksSettingsActivity : ProfileSettingsActivity<SOCKSBean>() {

    private val pbm = PreferenceBindingManager().apply {
        listOf(
            "name", "serverAddress", "username", "password"
        ).forEach { add(PreferenceBinding(Type.Text, it)) }
        listOf("serverPort", "protocol").forEach { add(PreferenceBinding(Type.TextToInt, it)) }
    }

    override fun createEntity() = SOCKSBean().applyDefaultValues()

    override fun init(bean: SOCKSBean) = pbm.writeToCacheAll(bean)

    override fun serialize(bean: SOCKSBean) = pbm.fromCacheAll(bean)

    override fun PreferenceFragmentCompat.createPreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.socks_preferences)
        // The !! requires socks_preferences to contain a "password" EditTextPreference; without it
        // this throws while the screen is built.
        findPreference<EditTextPreference>("password")!!.summaryProvider = PasswordSummaryProvider
    }
}
