package io.nekohasekai.sagernet.widget

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.utils.Theme

/**
 * Look of the home VPN button. DataStore.vpnButtonStyle "custom" shows the icon cropped in
 * IconCropActivity (DataStore.customVpnIcon); every built-in style is the app's own slash button.
 */
object VpnButtonTheme {

    private const val STYLE_CUSTOM = "custom"

    val isTrueSlashStyle get() = DataStore.vpnButtonStyle != STYLE_CUSTOM

    // Some callers use the function form.
    @JvmName("trueSlashStyle")
    fun isTrueSlashStyle() = isTrueSlashStyle

    fun accentColor() = Theme.accentColor(app)

    private fun Context.dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /** 96dp at DataStore.vpnButtonSize 0 up to 160dp at 100. */
    fun sizePx(context: Context) = context.dp(96 + 64 * DataStore.vpnButtonSize.coerceIn(0, 100) / 100)

    fun progressRingSizePx(context: Context) = sizePx(context) + context.dp(16)

    fun progressTrackThicknessPx(context: Context) = context.dp(4)

    fun waveSizePx(context: Context) = progressRingSizePx(context)

    @DrawableRes
    fun foregroundRes(state: BaseService.State) =
        if (state.connected) R.drawable.ic_service_active else R.drawable.ic_service_idle

    fun foregroundDrawable(context: Context, state: BaseService.State): Drawable? {
        if (DataStore.vpnButtonStyle == STYLE_CUSTOM) {
            // A missing or unreadable icon file falls back to the built-in button.
            Drawable.createFromPath(DataStore.customVpnIcon)?.let { return it }
        }
        return ContextCompat.getDrawable(context, foregroundRes(state))
    }
}
