/*
 * Edits a ConfigBean. init copies name, config and type into the profile cache store, and
 * serialize copies them back. Tapping the config preference opens a full-screen text editor over
 * the cached config.
 */
package moe.matsuri.nb4a.proxy.config

import android.os.Bundle
import android.view.ViewGroup
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.databinding.LayoutEditConfigBinding
import io.nekohasekai.sagernet.ktx.applyDefaultValues
import io.nekohasekai.sagernet.ui.profile.ProfileSettingsActivity
import moe.matsuri.nb4a.proxy.PreferenceBinding
import moe.matsuri.nb4a.proxy.PreferenceBinding.Type
import moe.matsuri.nb4a.proxy.PreferenceBindingManager

/** Edits a custom config: its name, whether it is a whole config or one outbound, and its JSON. */
class ConfigSettingActivity : ProfileSettingsActivity<ConfigBean>() {

    private val pbm = PreferenceBindingManager().apply {
        listOf("name", "config").forEach { add(PreferenceBinding(Type.Text, it)) }
        // type is kept in the cache as text, and saving parses it back to an Int.
        add(PreferenceBinding(Type.TextToInt, "type"))
    }

    override fun createEntity() = ConfigBean().applyDefaultValues()

    override fun init(bean: ConfigBean) = pbm.writeToCacheAll(bean)

    override fun serialize(bean: ConfigBean) = pbm.fromCacheAll(bean)

    override fun PreferenceFragmentCompat.createPreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.config_preferences)
        // Returning true marks the click as handled, so the preference does nothing more with it.
        findPreference<Preference>("config")!!.setOnPreferenceClickListener {
            editConfig()
            true
        }
    }

    /** The JSON goes back to the cache on OK, and into the profile on Apply. */
    private fun editConfig() {
        val binding = LayoutEditConfigBinding.inflate(layoutInflater)
        // The editor starts from the cached text, not from the bean, so edits made earlier in this
        // session are kept.
        binding.editor.setText(DataStore.profileCacheStore.getString("config"))
        binding.scroller.attachTo(binding.editor)
        // Cancel leaves the cache untouched. The shown dialog's window is set to fill the screen
        // so the editor has room.
        MaterialAlertDialogBuilder(this)
            .setView(binding.root)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                DataStore.profileCacheStore.putString("config", binding.editor.text.toString())
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
            .window!!
            .setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
