/*
 * Reloads the home controller's content whenever a profile has been added.
 */
package io.nekohasekai.sagernet.ui

fun ModernCompactHomeController.onProfileAdded() {
    reload()
}
