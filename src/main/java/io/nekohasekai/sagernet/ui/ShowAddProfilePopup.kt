/*
 * Builds and shows the add-profile popup menu, anchored to the end edge of a view. It first checks
 * for subscriptions on a background dispatcher, then inflates the menu and shows or hides items
 * depending on whether the device is a TV. Clicks go to the activity's handleAddProfileMenuItem.
 */
package io.nekohasekai.sagernet.ui

import android.annotation.SuppressLint
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import androidx.appcompat.view.SupportMenuInflater
import androidx.appcompat.widget.PopupMenu
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun handleAddProfileMenuItemLambda(activity: MainActivity, it: MenuItem): Boolean {
    return activity.handleAddProfileMenuItem(it)
}

@SuppressLint("RestrictedApi")
suspend fun MainActivity.showAddProfilePopup(anchor: View) {
    // Only the database read runs on Dispatchers.Default, and the menu work resumes on the
    // caller's context.
    val hasSub = withContext(Dispatchers.Default) { hasSubscriptions() }
    val popup = PopupMenu(
        this,
        anchor,
        Gravity.END,
        0,
        R.style.Widget_App_PopupMenu,
    )
    SupportMenuInflater(this).inflate(R.menu.add_profile_menu, popup.menu)
    val isTv = SagerNet.isTv()
    popup.menu.findItem(R.id.action_scan_qr_code)?.isVisible = !isTv
    // This entry depends only on whether subscriptions exist, not on isTv, so it can also appear
    // on non-TV devices.
    popup.menu.findItem(R.id.action_show_qr_code_tv)?.isVisible = hasSub
    popup.menu.findItem(R.id.action_import_clipboard)?.isVisible = !isTv
    popup.menu.findItem(R.id.action_paste_from_clipboard_tv)?.isVisible = isTv
    popup.menu.findItem(R.id.action_show_qr_receive_tv)?.isVisible = isTv
    popup.menu.findItem(R.id.action_add)?.isVisible = !isTv
    popup.menu.findItem(R.id.action_misc)?.isVisible = !isTv

    if (!isTv) {
        // Move the search entry into the misc submenu.
        popup.menu.findItem(R.id.action_misc)?.subMenu?.apply {
            add(0, R.id.action_search, 0, getString(android.R.string.search_go))
            // The copy inside misc keeps the action_search id, and removing the top-level item
            // leaves search in only that one place.
            popup.menu.removeItem(R.id.action_search)
        }
    }

    popup.setOnMenuItemClickListener { handleAddProfileMenuItemLambda(this, it) }
    popup.show()
}
