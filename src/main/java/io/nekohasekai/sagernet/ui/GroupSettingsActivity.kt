/*
 * Collects a new group's name, type and subscription link in the profile cache store through a
 * preference screen, then creates the group when Apply is pressed. On a fresh start onCreate
 * resets the three cache keys, so earlier input isn't shown, and the fragment binds its
 * preferences to that same store. saveAndExit reads the keys back on the default dispatcher and
 * creates the group. It then either starts a subscription update or selects the group, and
 * finishes on the main thread.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.GroupType
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SubscriptionBean
import io.nekohasekai.sagernet.group.GroupUpdater
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher

/** Creates a group: a plain one, or a subscription with its link. */
class GroupSettingsActivity : ThemedActivity(R.layout.layout_settings_activity) {

    companion object {
        /** The link is asked for only while the type is subscription. */
        @JvmStatic
        fun onPreferenceChanged(subscriptionLink: EditTextPreference, preference: Preference, newValue: Any?): Boolean {
            // Compares against the type's string form, because the ListPreference value arrives as
            // a string; a null value hides the link.
            subscriptionLink.isVisible = newValue == GroupType.SUBSCRIPTION.toString()
            return true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ModernEditorChrome.INSTANCE.apply(this, R.string.group_settings)
        // Only on a fresh start: after recreation the saved fragment is restored, and the cache
        // keeps what the user typed.
        if (savedInstanceState == null) {
            DataStore.profileCacheStore.putString("groupName", "")
            // The type is kept as a numeric string, which saveAndExit parses back with toInt.
            DataStore.profileCacheStore.putString("groupType", "0")
            DataStore.profileCacheStore.putString("subscriptionLink", "")
            supportFragmentManager.beginTransaction()
                .replace(R.id.settings, GroupPreferenceFragment())
                .commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.profile_config_menu, menu)
        ModernEditorChrome.INSTANCE.tintMenu(this, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.action_apply -> {
            // Saving writes through GroupManager, so it runs off the main thread. The activity
            // finishes only after the group exists.
            runOnDefaultDispatcher { saveAndExit() }
            true
        }

        android.R.id.home -> {
            finish()
            true
        }

        else -> super.onOptionsItemSelected(item)
    }

    private suspend fun saveAndExit() {
        val store = DataStore.profileCacheStore
        // The cache holds the type as text; the default "0" covers an unset key.
        val type = store.getString("groupType", "0")!!.toInt()
        val group = GroupManager.createGroup(ProxyGroup(name = store.getString("groupName"), type = type).apply {
            if (type == GroupType.SUBSCRIPTION) {
                subscription = SubscriptionBean().apply { link = store.getString("subscriptionLink", "")!! }
            }
        })
        // A new subscription is fetched at once, as the import of a subscription link does; a new basic group
        // becomes the current one, so the next import or manual profile lands in it.
        if (type == GroupType.SUBSCRIPTION) GroupUpdater.startUpdate(group, true)
        else DataStore.selectedGroup = group.id
        onMainDispatcher { finish() }
    }

    class GroupPreferenceFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            preferenceManager.preferenceDataStore = DataStore.profileCacheStore
            addPreferencesFromResource(R.xml.group_preferences)
            val subscriptionLink = findPreference<EditTextPreference>("subscriptionLink")!!
            findPreference<ListPreference>("groupType")!!.let {
                // Applies the visibility rule once for the stored value, because the listener
                // fires only on later changes.
                onPreferenceChanged(subscriptionLink, it, it.value)
                // The rule always returns true, so every change of type is saved to the cache.
                it.setOnPreferenceChangeListener { preference, newValue ->
                    onPreferenceChanged(subscriptionLink, preference, newValue)
                }
            }
            ModernEditorChrome.INSTANCE.tintPreferences(requireContext(), preferenceScreen)
        }
    }
}
