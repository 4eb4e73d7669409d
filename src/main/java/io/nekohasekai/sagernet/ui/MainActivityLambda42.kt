/*
 * Captures the service button, its container, the glow view and a connection flag so the
 * connected-glow update can be called later with no arguments. MainActivityLambda41 id 5 hands
 * such an instance to MainActivity.runGlowUpdate.
 */
package io.nekohasekai.sagernet.ui

import android.widget.FrameLayout

import io.nekohasekai.sagernet.widget.ConnectedGlowView
import io.nekohasekai.sagernet.widget.ServiceButton

class MainActivityLambda42(
    val `$serviceButton`: ServiceButton,
    val `$container`: FrameLayout,
    val `$modernGlow`: ConnectedGlowView,
    val `$isConnected`: Boolean,
) : Function0<Any?> {
    override fun invoke(): Any? = MainActivity.updateConnectedGlow(
        `$serviceButton`,
        `$container`,
        `$modernGlow`,
        `$isConnected`
    )
}
