/*
 * Defers one of six two-value actions as a Runnable. It casts the two stored values according to
 * the id before calling the matching static handler.
 */
package io.nekohasekai.sagernet.ui

import android.widget.FrameLayout
import android.widget.TextView

class MainActivityLambda6(
    val `$classId`: Int,
    val `$first`: Any?,
    val `$second`: Any?,
) : Runnable {

    /**
     * Shortcut for id 3 that swaps its arguments into place: the message goes to the first slot
     * and the activity to the second, matching the casts in the id 3 branch.
     */
    constructor(activity: MainActivity, message: String) : this(3, message, activity)

    override fun run() {
        when (`$classId`) {
            // Ids 0 and 2 hold a view first and the activity second. Ids 1, 4 and the fallback
            // hold the owning screen or adapter first.
            0 -> MainActivity.updateStatusText(`$first` as TextView, `$second` as MainActivity)
            1 -> CabinetWebActivityScheduleDirectFallbackCallback.runFallback(
                `$first` as CabinetWebActivity,
                `$second` as String
            )
            2 -> MainActivity.updateContainer(`$first` as FrameLayout, `$second` as MainActivity)
            3 -> {
                val message = `$first` as String
                MainActivity.showMessage(`$second` as MainActivity, message)
            }
            4 -> RouteFragment.RuleAdapter.reloadRules(
                `$first` as RouteFragment.RuleAdapter,
                `$second` as RouteFragment
            )
            else -> SelectGroupForTvActivity.showError(
                `$first` as SelectGroupForTvActivity,
                `$second` as Exception
            )
        }
    }
}
