/*
 * Refreshes the modern home screen each time this fragment resumes, and does nothing unless the
 * modern home style is on. The host activity's server card and subscription UI are redrawn right
 * away, without waiting for the background work.
 */
package io.nekohasekai.sagernet.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.cabinet.CabinetSubscriptionSync
import io.nekohasekai.sagernet.group.SubscriptionGlobalIntervalTrigger
import io.nekohasekai.sagernet.utils.Theme
import kotlinx.coroutines.launch

class ModernHomeFragment : Fragment(R.layout.fragment_modern_home) {

    override fun onResume() {
        super.onResume()
        if (Theme.isModernHomeStyle()) {
            // lifecycleScope cancels this work when the fragment is destroyed, and the interval
            // check starts only after the sync returns.
            lifecycleScope.launch {
                CabinetSubscriptionSync.syncIfNeeded()
                SubscriptionGlobalIntervalTrigger.awaitCheckIfNeeded()
            }
            (activity as? MainActivity)?.let { ma ->
                ma.refreshModernServerCard()
                ma.refreshModernHomeSubscriptionUi()
            }
        }
    }
}
