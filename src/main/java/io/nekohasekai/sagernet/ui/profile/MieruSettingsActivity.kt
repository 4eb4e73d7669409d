/*
 * Edits a Mieru profile the same way as the other ProfileSettingsActivity subclasses. pbm carries
 * the name, address, protocol and credentials as Text, and serverPort and mtu as TextToInt. init
 * and serialize copy those keys between the bean and the cache through pbm. createPreferences
 * loads mieru_preferences and masks the password summary.
 */
package io.nekohasekai.sagernet.ui.profile

import android.os.Bundle
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.fmt.mieru.MieruBean
import io.nekohasekai.sagernet.ktx.applyDefaultValues
import moe.matsuri.nb4a.proxy.PreferenceBinding
import moe.matsuri.nb4a.proxy.PreferenceBinding.Type
import moe.matsuri.nb4a.proxy.PreferenceBindingManager

class MieruSettingsActivity : ProfileSettingsActivity<MieruBean>() {

    private val pbm = PreferenceBindingManager().apply {
        listOf(
            "name", "serverAddress", "protocol", "username", "password"
        ).forEach { add(PreferenceBinding(Type.Text, it)) }
        listOf("serverPort", "mtu").forEach { add(PreferenceBinding(Type.TextToInt, it)) }
    }

    override fun createEntity() = MieruBean().applyDefaultValues()

    override fun init(bean: MieruBean) = pbm.writeToCacheAll(bean)

    override fun serialize(bean: MieruBean) = pbm.fromCacheAll(bean)

    override fun PreferenceFragmentCompat.createPreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.mieru_preferences)
        // The !! throws if mieru_preferences has no "password" preference.
        findPreference<EditTextPreference>("password")!!.summaryProvider = PasswordSummaryProvider
    }
}
