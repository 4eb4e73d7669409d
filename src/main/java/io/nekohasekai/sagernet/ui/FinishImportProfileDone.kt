/*
 * Puts the configuration editor on screen, then shows a snackbar reporting one added item.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R

fun MainActivity.finishImportProfileDone() {
    displayConfigurationEditor()
    snackbar(resources.getQuantityString(R.plurals.added, 1, 1)).show()
}
