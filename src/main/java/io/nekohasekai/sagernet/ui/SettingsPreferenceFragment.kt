/*
 * Loads the global preferences over the configuration store and hooks a change listener onto every
 * leaf preference, recursing into nested groups. Switches go through SettingsToggleRules, which
 * may refuse a change. Other preferences are always accepted. An accepted change calls needReload.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.SwitchPreference
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.needReload
import io.nekohasekai.sagernet.ui.settings.SettingsToggleRules

/**
 * The legacy full settings screen over the configuration store. Switches pass the same rules as
 * the settings sheets; any accepted change offers to reload a running service.
 */
class SettingsPreferenceFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.preferenceDataStore = DataStore.configurationStore
        addPreferencesFromResource(R.xml.global_preferences)
        bindChanges(preferenceScreen)
    }

    private fun bindChanges(group: PreferenceGroup) {
        for (i in 0 until group.preferenceCount) {
            val preference = group.getPreference(i)
            // Groups hold no value themselves; only their children get listeners.
            if (preference is PreferenceGroup) {
                bindChanges(preference)
                continue
            }
            preference.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { changed, newValue ->
                val accepted = changed !is SwitchPreference ||
                    SettingsToggleRules.apply(this, changed.key, newValue as Boolean)
                if (accepted) needReload()
                accepted
            }
        }
    }
}
