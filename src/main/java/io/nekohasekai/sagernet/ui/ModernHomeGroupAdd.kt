/*
 * Refreshes the home server card first, then the subscription UI.
 */
package io.nekohasekai.sagernet.ui

fun MainActivity.modernHomeGroupAdd() {
    refreshModernServerCard()
    refreshModernHomeSubscriptionUi()
}
