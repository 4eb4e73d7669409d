package io.nekohasekai.sagernet.utils

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import androidx.annotation.ColorRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.app

/**
 * The look chosen in the appearance screen. DataStore.appTheme holds the home style: 22 glass,
 * 23 no glass, 24 compact (all three modern); any other value is the classic home.
 * DataStore.themeAppearance holds the colours: 0 auto, 1 green, 2 light, 3 dark, 4 purple,
 * 5 custom palette.
 */
object Theme {

    private const val STYLE_GLASS = 22
    private const val STYLE_COMPACT = 24
    private const val APPEARANCE_LIGHT = 2
    private const val APPEARANCE_DARK = 3
    private const val APPEARANCE_PURPLE = 4

    // The stock accent colours that the purple appearance replaces, as AccentRecolor does.
    private val accentColors = setOf(
        R.color.incy_accent, R.color.modern_accent_primary, R.color.modern_speed_up, R.color.incy_switch_track_on,
    )

    val isModernHomeStyle get() = DataStore.appTheme in STYLE_GLASS..STYLE_COMPACT

    // Some callers use the function form.
    @JvmName("modernHomeStyle")
    fun isModernHomeStyle() = isModernHomeStyle

    val isCompactHomeStyle get() = DataStore.appTheme == STYLE_COMPACT

    @JvmName("compactHomeStyle")
    fun isCompactHomeStyle() = isCompactHomeStyle

    val isPurpleAppearance get() = DataStore.themeAppearance == APPEARANCE_PURPLE

    @JvmName("purpleAppearance")
    fun isPurpleAppearance() = isPurpleAppearance

    // The appearance screen offers no TrueNet style, so its wallpaper is never chosen.
    val isTrueNetStyle get() = false

    fun usesLiquidGlass() = DataStore.appTheme == STYLE_GLASS

    /** A leanback device, whatever UI mode it runs in. */
    fun isTelevisionUi() = app.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

    // Light and dark come from the night qualifier of the screen colour.
    fun currentBackgroundRes() = R.color.incy_screen_bg

    fun resolveColor(context: Context, @ColorRes colorRes: Int) = ContextCompat.getColor(
        context, if (isPurpleAppearance && colorRes in accentColors) R.color.trueslash_purple_accent else colorRes
    )

    fun accentColor(context: Context) = resolveColor(context, R.color.incy_accent)

    /** Dims [view] by DataStore.themeLightDim percent (at most half black) in the light appearance. */
    fun applyLightDimOverlay(view: View) {
        if (Build.VERSION.SDK_INT < 23) return
        val dim = if (DataStore.themeAppearance == APPEARANCE_LIGHT) DataStore.themeLightDim.coerceIn(0, 100) else 0
        view.foreground = if (dim > 0) ColorDrawable(Color.argb(dim * 128 / 100, 0, 0, 0)) else null
    }

    fun applyNightTheme() = AppCompatDelegate.setDefaultNightMode(
        when (DataStore.themeAppearance) {
            APPEARANCE_LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
            APPEARANCE_DARK -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
    )

    fun usingNightMode() = when (AppCompatDelegate.getDefaultNightMode()) {
        AppCompatDelegate.MODE_NIGHT_YES -> true
        AppCompatDelegate.MODE_NIGHT_NO -> false
        else -> app.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }

    // The Minecraft font stands in as the system monospace family.
    private val usesMinecraftFont get() = DataStore.appFont == "minecraft"

    /** The app font for text drawn in code; null for the standard font. */
    fun baseTypeface(@Suppress("UNUSED_PARAMETER") context: Context): Typeface? =
        if (usesMinecraftFont) Typeface.MONOSPACE else null

    /** Puts the app font into [context]'s theme, so views inflated from it use it. */
    fun applyFontOverlay(context: Context) {
        if (usesMinecraftFont) context.theme.applyStyle(R.style.ThemeOverlay_SagerNet_Minecraft, true)
    }
}
