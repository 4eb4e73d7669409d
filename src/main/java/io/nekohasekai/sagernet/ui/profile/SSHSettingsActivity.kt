/*
 * Edits an SSH profile. pbm carries seven keys as Text, covering the password and the key
 * material, and serverPort and authType as TextToInt. init and serialize copy them between the
 * bean and the cache through pbm. createPreferences loads ssh_preferences and gives three secrets
 * the dot summary: the password, the private key and its passphrase. None of them shows its text
 * in the summary, while publicKey is left as it is.
 */
package io.nekohasekai.sagernet.ui.profile

import android.os.Bundle
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.fmt.ssh.SSHBean
import io.nekohasekai.sagernet.ktx.applyDefaultValues
import moe.matsuri.nb4a.proxy.PreferenceBinding
import moe.matsuri.nb4a.proxy.PreferenceBinding.Type
import moe.matsuri.nb4a.proxy.PreferenceBindingManager

class SSHSettingsActivity : ProfileSettingsActivity<SSHBean>() {

    private val pbm = PreferenceBindingManager().apply {
        listOf(
            "name", "serverAddress", "username", "password", "privateKey", "privateKeyPassphrase",
            "publicKey"
        ).forEach { add(PreferenceBinding(Type.Text, it)) }
        listOf("serverPort", "authType").forEach { add(PreferenceBinding(Type.TextToInt, it)) }
    }

    override fun createEntity() = SSHBean().applyDefaultValues()

    override fun init(bean: SSHBean) = pbm.writeToCacheAll(bean)

    override fun serialize(bean: SSHBean) = pbm.fromCacheAll(bean)

    override fun PreferenceFragmentCompat.createPreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.ssh_preferences)
        // Each !! throws if ssh_preferences lacks that key.
        findPreference<EditTextPreference>("password")!!.summaryProvider = PasswordSummaryProvider
        findPreference<EditTextPreference>("privateKey")!!.summaryProvider = PasswordSummaryProvider
        findPreference<EditTextPreference>("privateKeyPassphrase")!!.summaryProvider = PasswordSummaryProvider
    }
}
