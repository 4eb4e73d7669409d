/*
 * Captures a halo view and a light-theme flag so the glow-halo animation can be called later as a
 * no-argument function.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.widget.PowerHaloView

class MainActivityLambda40(
    val `$glowHalo`: PowerHaloView,
    val `$isLight`: Boolean,
) : Function0<Any?> {
    override fun invoke(): Any? = MainActivity.animateGlowHalo(
        `$glowHalo`,
        `$isLight`
    )
}
