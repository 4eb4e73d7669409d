package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import io.nekohasekai.sagernet.R

/**
 * A page with its own toolbar (@id/toolbar); on the main screen its menu button opens the side menu, elsewhere its
 * back button closes the page's activity.
 */
open class ToolbarFragment(@LayoutRes contentLayoutId: Int) : Fragment(contentLayoutId) {

    lateinit var toolbar: Toolbar

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(R.id.toolbar)
        val main = activity as? MainActivity
        if (main == null) {
            // A page of its own activity: the navigation icon goes back.
            toolbar.setNavigationIcon(R.drawable.ic_ios_chevron_back)
            toolbar.setNavigationOnClickListener { requireActivity().finish() }
            return
        }
        toolbar.setNavigationIcon(R.drawable.ic_navigation_menu)
        toolbar.setNavigationOnClickListener { main.openMenu() }
    }

    /** MainActivity hands key presses on; true when the page used it. */
    open fun onKeyDown(keyCode: Int, event: KeyEvent) = false
}
