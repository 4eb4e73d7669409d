/*
 * Shows a ConfigurationFragment with an optional preselected profile taken from the intent. It
 * also implements that fragment's SelectCallback, so when a profile is picked, its id goes back to
 * the caller as the activity result and the activity closes.
 */
package io.nekohasekai.sagernet.ui

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.commit
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.ProxyEntity

class ProfileSelectActivity : ThemedActivity(R.layout.layout_empty), ConfigurationFragment.SelectCallback {

    companion object {
        const val EXTRA_PROFILE_ID = "id"
        const val EXTRA_SELECTED = "selected"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Null when the caller passed no EXTRA_SELECTED.
        val selected: ProxyEntity? = intent.getParcelableExtra(EXTRA_SELECTED)

        // allowStateLoss lets the commit go ahead even after state has been saved, but this
        // transaction may then be lost on restore.
        supportFragmentManager.commit(allowStateLoss = true) {
            replace(
                R.id.fragment_holder, ConfigurationFragment(
                    true, selected, R.string.select_profile
                )
            )
        }
    }

    /**
     * The caller reads the chosen id from EXTRA_PROFILE_ID.
     */
    override fun returnProfile(profileId: Long) {
        val intent = Intent()
        intent.putExtra(EXTRA_PROFILE_ID, profileId)
        setResult(RESULT_OK, intent)
        finish()
    }

}
