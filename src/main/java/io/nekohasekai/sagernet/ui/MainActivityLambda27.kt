/*
 * Adapts two single-argument activity callbacks to a Function1 by casting the untyped argument.
 */
package io.nekohasekai.sagernet.ui

import androidx.activity.OnBackPressedCallback

class MainActivityLambda27(
    val `$activity`: MainActivity,
    val `$classId`: Int,
) : Function1<Any?, Any?> {
    /**
     * Id 0 needs an OnBackPressedCallback argument and any other id needs a String, so a mismatch
     * throws ClassCastException.
     */
    override fun invoke(value: Any?): Any? = when (`$classId`) {
        0 -> MainActivity.onBackPressedHandled(`$activity`, value as OnBackPressedCallback)
        else -> MainActivity.onTextReceived(`$activity`, value as String)
    }
}
