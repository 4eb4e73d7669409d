/*
 * Edits a Naive profile. pbm carries seven keys as Text, including extraHeaders and sni, and
 * serverPort and insecureConcurrency as TextToInt. init writes them from the bean into the cache
 * and serialize reads them back, both through pbm. createPreferences loads naive_preferences, and
 * the password preference shows its summary as dots.
 */
package io.nekohasekai.sagernet.ui.profile

import android.os.Bundle
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.fmt.naive.NaiveBean
import io.nekohasekai.sagernet.ktx.applyDefaultValues
import moe.matsuri.nb4a.proxy.PreferenceBinding
import moe.matsuri.nb4a.proxy.PreferenceBinding.Type
import moe.matsuri.nb4a.proxy.PreferenceBindingManager

class NaiveSettingsActivity : ProfileSettingsActivity<NaiveBean>() {

    private val pbm = PreferenceBindingManager().apply {
        listOf(
            "name", "serverAddress", "proto", "username", "password", "extraHeaders", "sni"
        ).forEach { add(PreferenceBinding(Type.Text, it)) }
        listOf("serverPort", "insecureConcurrency").forEach { add(PreferenceBinding(Type.TextToInt, it)) }
    }

    override fun createEntity() = NaiveBean().applyDefaultValues()

    override fun init(bean: NaiveBean) = pbm.writeToCacheAll(bean)

    override fun serialize(bean: NaiveBean) = pbm.fromCacheAll(bean)

    override fun PreferenceFragmentCompat.createPreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.naive_preferences)
        // The !! throws if naive_preferences has no "password" preference.
        findPreference<EditTextPreference>("password")!!.summaryProvider = PasswordSummaryProvider
    }
}
