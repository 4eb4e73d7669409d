/*
 * Defers one of several activity or settings callbacks as a Runnable. The integer fixed at
 * construction picks which static handler receives the stored activity when run executes.
 */
package io.nekohasekai.sagernet.ui

class MainActivityLambda10(
    val `$activity`: MainActivity,
    val `$classId`: Int,
) : Runnable {
    override fun run() {
        // Ids 0 to 5 go to MainActivity handlers, and every other id goes to SettingsFragment.
        when (`$classId`) {
            0 -> MainActivity.onDeferredLayout(`$activity`)
            1 -> MainActivity.onDeferredRefresh(`$activity`)
            2 -> MainActivity.onDeferredStatusUpdate(`$activity`)
            3 -> MainActivity.onDeferredServiceCheck(`$activity`)
            4 -> MainActivity.onDeferredInsetsApply(`$activity`)
            5 -> MainActivity.onDeferredRecreate(`$activity`)
            else -> SettingsFragment.onDeferredMainActivityUpdate(`$activity`)
        }
    }
}
