/*
 * Puts four unrelated one-argument callbacks behind one Function1, with two untyped captured slots
 * whose roles change with the id. invoke casts both slots and its argument to what the selected
 * handler needs, then returns that handler's result.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager

class MainActivityLambda4(
    val `$classId`: Int,
    val `$first`: Any?,
    val `$second`: Any?,
) : Function1<Any?, Any?> {

    /**
     * Builds the id 2 form. The activity goes into the first slot and the list into the second,
     * the reverse of id 1's order, which is what the id 2 branch of invoke reads.
     */
    constructor(list: List<*>, activity: MainActivity) : this(2, activity, list)

    override fun invoke(value: Any?): Any? {
        when (`$classId`) {
            0 -> {
                val manager = `$second` as AppUpdateManager
                // Id 0 expects an AppUpdateInfo argument, with the activity in the first slot and
                // the AppUpdateManager in the second.
                val info = value as AppUpdateInfo
                return MainActivity.onAppUpdateInfo(`$first` as MainActivity, manager, info)
            }
            1 -> {
                val index = value as Int
                return ConfigurationFragmentOnMenuItemClickCallback.onItemSelected(
                    `$first` as List<*>,
                    `$second` as ConfigurationFragment,
                    index
                )
            }
            2 -> {
                val index = value as Int
                return DispatchModernHomeAddMenuItemCallback.onItemSelected(
                    `$second` as List<*>,
                    `$first` as MainActivity,
                    index
                )
            }
            else -> {
                // Every id above 2 lands here, so the argument must be a View and the second slot
                // a String path.
                val path = `$second` as String
                val view = value as View
                return IconCropActivity.onCropViewReady(`$first` as IconCropActivity, path, view)
            }
        }
    }
}
