/*
 * Refreshes only the home subscription UI and leaves the server card untouched.
 */
package io.nekohasekai.sagernet.ui

fun MainActivity.modernHomeProfileAdd() {
    refreshModernHomeSubscriptionUi()
}
