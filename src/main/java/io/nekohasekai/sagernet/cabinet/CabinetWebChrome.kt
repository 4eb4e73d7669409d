package io.nekohasekai.sagernet.cabinet

import android.content.Context
import io.nekohasekai.sagernet.database.DataStore

/** Sizes of the cabinet web screen's top chrome (the back/close pill and the menu button). */
object CabinetWebChrome {

    private const val PILL_DP = 48
    private const val MAX_TOP_DP = 96
    private const val TV_OVERSCAN_DP = 27

    private fun dp(context: Context, value: Int) = (value * context.resources.displayMetrics.density).toInt()

    /** The pill's extra distance from the top: DataStore.cabinetWebActionTop percent of 96 dp. */
    fun topMarginPx(context: Context): Int =
        dp(context, MAX_TOP_DP) * DataStore.cabinetWebActionTop.coerceIn(0, 100) / 100

    /** Status bar, extra top distance and the pill row. */
    fun chromeHeightPx(context: Context, statusInsetPx: Int): Int =
        statusInsetPx + topMarginPx(context) + dp(context, PILL_DP)

    /** TV sets cut off about 5% of the picture at the top. */
    fun tvOverscanTopPx(context: Context): Int = dp(context, TV_OVERSCAN_DP)
}
