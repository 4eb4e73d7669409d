/*
 * Makes the same two refresh calls, in the same order, as the other group handlers.
 */
package io.nekohasekai.sagernet.ui

fun MainActivity.modernHomeGroupUpdatedAlt() {
    refreshModernServerCard()
    refreshModernHomeSubscriptionUi()
}
