/*
 * Lets one activity-bound object serve as a popup menu listener, an insets listener and an
 * activity result callback. Each call is forwarded, with the stored activity, to a static handler.
 */
package io.nekohasekai.sagernet.ui

import android.view.MenuItem
import android.view.View

import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

import android.net.Uri

class MainActivityLambda7(
    val `$activity`: MainActivity,
    val `$classId`: Int,
) : PopupMenu.OnMenuItemClickListener, OnApplyWindowInsetsListener, ActivityResultCallback<Any?> {

    /**
     * Only this method reads the id. Id 0 expects a non-null Boolean for onConnectResult, and any
     * other id expects a nullable Uri for onImportFilePicked.
     */
    override fun onActivityResult(result: Any?) {
        when (`$classId`) {
            0 -> {
                val granted = result as Boolean
                MainActivity.onConnectResult(`$activity`, granted)
            }
            else -> MainActivity.onImportFilePicked(`$activity`, result as Uri?)
        }
    }

    /**
     * Independent of the id, so every instance applies MainActivity's insets handler.
     */
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        return MainActivity.applyInsets(`$activity`, view, insets)
    }

    /**
     * Also independent of the id. The returned Boolean tells PopupMenu whether the item click was
     * consumed.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        return MainActivityShowAddProfilePopupCallback.onMenuItemSelected(`$activity`, item)
    }
}
