/*
 * Tells the user, through a snackbar, that the file held no proxies.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R

fun showNoProxiesFound(activity: MainActivity) {
    activity.snackbar(activity.getString(R.string.no_proxies_found_in_file)).show()
}
