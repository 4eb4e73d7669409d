/*
 * Routes a view click to one of five static handlers picked by the stored integer. No owner object
 * is held, so each handler receives only the clicked view.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

class MainActivityLambda37(
    val `$classId`: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (`$classId`) {
            0 -> MainActivity.onHeaderClick(v)
            1 -> GroupFragment.GroupHolder.onItemViewClick(v)
            2 -> MainActivity.onToolbarClick(v)
            3 -> MainActivity.onStatusClick(v)
            else -> SubscriptionUpdateBanner.onBannerClick(v)
        }
    }
}
