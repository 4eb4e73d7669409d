/*
 * Shared editor base: each subclass supplies a blank bean, the copies into and out of the cache,
 * and its preference screen. onCreate records the edited id in DataStore.editingId and seeds the
 * cache only on a fresh start, so a recreated screen keeps unsaved edits. It then adds
 * MyPreferenceFragmentCompat, which backs its preferences with the cache. Apply runs saveAndExit
 * off the main thread, which creates or updates the profile and then finishes on the main thread.
 */
package io.nekohasekai.sagernet.ui.profile

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.annotation.LayoutRes
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ui.ModernEditorChrome
import io.nekohasekai.sagernet.ui.ThemedActivity

/**
 * Edits one profile: the stored one named by [EXTRA_PROFILE_ID], or a new one of type T that goes
 * into the group in [DataStore.editingGroup]. [init] copies the bean into
 * [DataStore.profileCacheStore], which the preference screen edits; Apply hands a bean to
 * [serialize] and saves it.
 */
abstract class ProfileSettingsActivity<T : AbstractBean> @JvmOverloads constructor(
    @LayoutRes resId: Int = R.layout.layout_settings_activity,
) : ThemedActivity(resId) {

    companion object {
        const val EXTRA_PROFILE_ID = "id"
        const val EXTRA_IS_SUBSCRIPTION = "sub"
    }

    /** Shows a secret as dots, one per character. */
    object PasswordSummaryProvider : Preference.SummaryProvider<EditTextPreference> {
        override fun provideSummary(preference: EditTextPreference): CharSequence {
            val text = preference.text
            // Null or empty text shows the library's not_set string; "abc" shows three bullets.
            return if (text.isNullOrEmpty()) {
                preference.context.getString(androidx.preference.R.string.not_set)
            } else {
                "\u2022".repeat(text.length)
            }
        }
    }

    abstract fun createEntity(): T

    abstract fun init(bean: T)

    abstract fun serialize(bean: T)

    abstract fun PreferenceFragmentCompat.createPreferences(savedInstanceState: Bundle?, rootKey: String?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ModernEditorChrome.INSTANCE.apply(this, R.string.profile_config)
        // A missing extra gives 0, which this class treats as a new profile.
        DataStore.editingId = intent.getLongExtra(EXTRA_PROFILE_ID, 0L)
        // Only on a fresh start: after recreation the cache still holds the edits and the fragment
        // manager restores the fragment.
        if (savedInstanceState == null) {
            @Suppress("UNCHECKED_CAST")
            init(if (DataStore.editingId == 0L) createEntity() else {
                // If no row has that id, the activity finishes before any fragment is added.
                SagerDatabase.proxyDao.getById(DataStore.editingId)?.requireBean() as T? ?: return finish()
            })
            supportFragmentManager.beginTransaction()
                .replace(R.id.settings, MyPreferenceFragmentCompat())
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
            // The item reports the click as handled at once, while saving touches the database on
            // the default dispatcher.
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
        val editingId = DataStore.editingId
        if (editingId == 0L) {
            // The bean starts from createEntity's defaults, so any field serialize does not set
            // keeps its default.
            ProfileManager.createProfile(DataStore.editingGroup, createEntity().apply { serialize(this) })
        } else {
            // If the row is gone by now, nothing is saved, yet the activity still finishes.
            SagerDatabase.proxyDao.getById(editingId)?.let { entity ->
                @Suppress("UNCHECKED_CAST")
                serialize(entity.requireBean() as T)
                ProfileManager.updateProfile(entity)
            }
        }
        onMainDispatcher { finish() }
    }

    class MyPreferenceFragmentCompat : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // Set before createPreferences, so the loaded preferences read and write the cache
            // rather than the app's shared preferences.
            preferenceManager.preferenceDataStore = DataStore.profileCacheStore
            with(requireActivity() as ProfileSettingsActivity<*>) {
                // createPreferences is an extension member of the activity, hence the with(); a
                // host that is not a ProfileSettingsActivity fails the cast.
                createPreferences(savedInstanceState, rootKey)
            }
            ModernEditorChrome.INSTANCE.tintPreferences(requireContext(), preferenceScreen)
        }
    }
}
