/*
 * Forwards the local network check to ModernConnectionDiagnostics for the given activity.
 */
package io.nekohasekai.sagernet.ui

internal suspend fun checkModernLocalNetwork(activity: MainActivity) =
    ModernConnectionDiagnostics.checkLocalNetwork(activity)
