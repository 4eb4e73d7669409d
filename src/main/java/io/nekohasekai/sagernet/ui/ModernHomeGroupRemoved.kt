/*
 * Refreshes the server card, then the home subscription UI, in that order.
 */
package io.nekohasekai.sagernet.ui

fun MainActivity.modernHomeGroupRemoved() {
    refreshModernServerCard()
    refreshModernHomeSubscriptionUi()
}
