/*
 * Runs one of five static view handlers as a Runnable, choosing by id and passing the stored view.
 * Any id above 3 goes to SubscriptionUpdateBanner.hideBanner.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

class MainActivityLambda47(
    val `$classId`: Int,
    val `$view`: View,
) : Runnable {
    override fun run() {
        when (`$classId`) {
            0 -> MainActivity.fadeInView(`$view`)
            1 -> MainActivityApplyModernHomeShellCallback.requestViewLayout(`$view`)
            2 -> CabinetProjectsActivity.revealView(`$view`)
            3 -> MainActivity.fadeOutView(`$view`)
            else -> SubscriptionUpdateBanner.hideBanner(`$view`)
        }
    }
}
