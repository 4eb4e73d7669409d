/*
 * Edits a Trojan-Go profile through one PreferenceBindingManager whose keys are registered as
 * Text, TextToInt or Bool. init gives the bean to writeToCacheAll and serialize gives it to
 * fromCacheAll, so a key added here takes part in both steps. New profiles start from
 * TrojanGoBean().applyDefaultValues().
 */
package io.nekohasekai.sagernet.ui.profile

import android.os.Bundle
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.fmt.trojan_go.TrojanGoBean
import io.nekohasekai.sagernet.ktx.applyDefaultValues
import moe.matsuri.nb4a.proxy.PreferenceBinding
import moe.matsuri.nb4a.proxy.PreferenceBinding.Type
import moe.matsuri.nb4a.proxy.PreferenceBindingManager

class TrojanGoSettingsActivity : ProfileSettingsActivity<TrojanGoBean>() {

    private val pbm = PreferenceBindingManager().apply {
        listOf(
            "name", "serverAddress", "password", "sni", "type", "host", "path", "encryption", "plugin"
        ).forEach { add(PreferenceBinding(Type.Text, it)) }
        add(PreferenceBinding(Type.TextToInt, "serverPort"))
        // allowInsecure is the only Bool binding here, and serverPort is the only TextToInt one.
        add(PreferenceBinding(Type.Bool, "allowInsecure"))
    }

    override fun createEntity() = TrojanGoBean().applyDefaultValues()

    override fun init(bean: TrojanGoBean) = pbm.writeToCacheAll(bean)

    override fun serialize(bean: TrojanGoBean) = pbm.fromCacheAll(bean)

    override fun PreferenceFragmentCompat.createPreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.trojan_go_preferences)
        // Throws if trojan_go_preferences has no "password" EditTextPreference.
        findPreference<EditTextPreference>("password")!!.summaryProvider = PasswordSummaryProvider
    }
}
