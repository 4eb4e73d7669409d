/*
 * Edits an HTTP profile through ProfileSettingsActivity. pbm names the keys it carries: five as
 * Text, serverPort as TextToInt and tls as Bool. init and serialize move them between the bean and
 * the cache with writeToCacheAll and fromCacheAll. createPreferences loads the screen from
 * http_preferences and shows the password summary as dots.
 */
package io.nekohasekai.sagernet.ui.profile

import android.os.Bundle
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.fmt.http.HttpBean
import io.nekohasekai.sagernet.ktx.applyDefaultValues
import moe.matsuri.nb4a.proxy.PreferenceBinding
import moe.matsuri.nb4a.proxy.PreferenceBinding.Type
import moe.matsuri.nb4a.proxy.PreferenceBindingManager

class HttpSettingsActivity : ProfileSettingsActivity<HttpBean>() {

    private val pbm = PreferenceBindingManager().apply {
        listOf(
            "name", "serverAddress", "username", "password", "sni"
        ).forEach { add(PreferenceBinding(Type.Text, it)) }
        add(PreferenceBinding(Type.TextToInt, "serverPort"))
        add(PreferenceBinding(Type.Bool, "tls"))
    }

    override fun createEntity() = HttpBean().applyDefaultValues()

    override fun init(bean: HttpBean) = pbm.writeToCacheAll(bean)

    override fun serialize(bean: HttpBean) = pbm.fromCacheAll(bean)

    override fun PreferenceFragmentCompat.createPreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.http_preferences)
        // The !! throws if the loaded screen has no preference keyed "password".
        findPreference<EditTextPreference>("password")!!.summaryProvider = PasswordSummaryProvider
    }
}
