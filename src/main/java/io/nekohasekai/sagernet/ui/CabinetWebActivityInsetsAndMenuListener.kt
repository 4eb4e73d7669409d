/*
 * Puts two CabinetWebActivity callbacks in one object. Window insets and popup menu clicks are
 * both forwarded, with the host, to the helper functions applyWindowInsets and
 * onPopupMenuItemClick.
 */
package io.nekohasekai.sagernet.ui

import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

/**
 * Обработчик отступов окна и пунктов всплывающего меню [CabinetWebActivity].
 */
class CabinetWebActivityInsetsAndMenuListener(
    private val host: CabinetWebActivity,
) : OnApplyWindowInsetsListener,
    PopupMenu.OnMenuItemClickListener {
    override fun onApplyWindowInsets(
        view: View,
        insets: WindowInsetsCompat,
    ): WindowInsetsCompat {
        // Whatever insets the helper returns are passed on, so it decides what is consumed.
        return applyWindowInsets(host, view, insets)
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        // True from the helper marks the click as handled.
        return onPopupMenuItemClick(host, item)
    }
}
