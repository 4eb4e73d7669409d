/*
 * Edits a Shadowsocks profile. pbm carries the name, address, method, password and plugin as Text
 * and serverPort as TextToInt, and init and serialize move them between the bean and the cache
 * through pbm. createPreferences loads shadowsocks_preferences and shows the password summary as
 * one dot per character.
 */
package io.nekohasekai.sagernet.ui.profile

import android.os.Bundle
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.fmt.shadowsocks.ShadowsocksBean
import io.nekohasekai.sagernet.ktx.applyDefaultValues
import moe.matsuri.nb4a.proxy.PreferenceBinding
import moe.matsuri.nb4a.proxy.PreferenceBinding.Type
import moe.matsuri.nb4a.proxy.PreferenceBindingManager

class ShadowsocksSettingsActivity : ProfileSettingsActivity<ShadowsocksBean>() {

    private val pbm = PreferenceBindingManager().apply {
        listOf(
            "name", "serverAddress", "method", "password", "plugin"
        ).forEach { add(PreferenceBinding(Type.Text, it)) }
        add(PreferenceBinding(Type.TextToInt, "serverPort"))
    }

    override fun createEntity() = ShadowsocksBean().applyDefaultValues()

    override fun init(bean: ShadowsocksBean) = pbm.writeToCacheAll(bean)

    override fun serialize(bean: ShadowsocksBean) = pbm.fromCacheAll(bean)

    override fun PreferenceFragmentCompat.createPreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.shadowsocks_preferences)
        // The !! throws if the screen has no "password" preference.
        findPreference<EditTextPreference>("password")!!.summaryProvider = PasswordSummaryProvider
    }
}
