/*
 * Runs the activity's urlTest and returns its integer result unchanged.
 */
package io.nekohasekai.sagernet.ui

suspend fun probeModernServer(activity: MainActivity): Int {
    return activity.urlTest()
}
