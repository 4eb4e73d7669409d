/*
 * Reloads the home controller's content whenever a profile has been removed.
 */
package io.nekohasekai.sagernet.ui

fun ModernCompactHomeController.onProfileRemoved() {
    reload()
}
