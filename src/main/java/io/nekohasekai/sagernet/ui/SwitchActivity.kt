/*
 * A dialog-styled activity that hosts a ConfigurationFragment for picking a profile. Through
 * SelectCallback, the picked profile becomes the selected proxy. After storing it, the activity
 * refreshes the rows of the old and new profiles and the quick-settings tiles, reloads the
 * service, and closes.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.SubscriptionQuickTileService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher

class SwitchActivity : ThemedActivity(R.layout.layout_empty),
    ConfigurationFragment.SelectCallback {


    override val isDialog = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // commitAllowingStateLoss lets the transaction go through even if instance state was
        // already saved.
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.fragment_holder,
                ConfigurationFragment(true, null, R.string.action_switch)
            )
            .commitAllowingStateLoss()
    }

    override fun returnProfile(profileId: Long) {
        // The old id is captured before it is overwritten, so its row can be redrawn as no longer
        // selected.
        val old = DataStore.selectedProxy
        DataStore.selectedProxy = profileId
        DataStore.rememberSubscriptionQuickTileProfile(profileId)
        // Immediately update both old and new profile UI state
        runOnMainDispatcher {
            ProfileManager.postUpdate(old, true)
            ProfileManager.postUpdate(profileId, true)
        }
        // Also refresh all quick-settings tiles after config switching
        SubscriptionQuickTileService.requestRefreshAll(this)
        // Runs after the new selection is stored, so the reloaded service reads profileId.
        SagerNet.reloadService()
        finish()
    }

}
