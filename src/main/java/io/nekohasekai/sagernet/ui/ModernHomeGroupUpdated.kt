/*
 * Refreshes the same two home views: the server card, then the subscription UI.
 */
package io.nekohasekai.sagernet.ui

fun MainActivity.modernHomeGroupUpdated() {
    refreshModernServerCard()
    refreshModernHomeSubscriptionUi()
}
