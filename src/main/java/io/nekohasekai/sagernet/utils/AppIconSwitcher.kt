/*
 * Chooses which launcher icon shows by enabling one launcher component and disabling the rest
 * through PackageManager, keyed by an icon id stored in DataStore.appIconId. Stored ids from
 * retired icons are rewritten to current ones before use. apply stores the chosen variant, then
 * calls sync to toggle the components, then sends a widget update broadcast. sync can also run on
 * its own to bring the component states in line with whatever id is stored.
 */
package io.nekohasekai.sagernet.utils

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.widget.VpnHomeWidget

object AppIconSwitcher {

    /**
     * Only the class part of each component name uses this fixed prefix; the package part comes
     * from context.packageName.
     */
    private const val MANIFEST_PACKAGE = "io.nekohasekai.sagernet"

    /**
     * Components of retired icons; sync disables each of them on every run so none stays visible
     * next to the selected variant.
     */
    private val legacyAliases = listOf(
        "LauncherIconCat",
        "LauncherIconDog",
        "LauncherIconTelegram",
        "LauncherIconCar",
        "LauncherIconAyutyan",
    )

    /**
     * id is the value kept in DataStore.appIconId and matched by current(); alias is the
     * class-name suffix of the component that sync toggles.
     */
    enum class Variant(
        val id: String,
        val alias: String,
        @DrawableRes val iconRes: Int,
        @StringRes val titleRes: Int,
        val enabledByDefault: Boolean = false,
    ) {
        // DEFAULT is also what current() returns when the stored id matches no entry.
        DEFAULT("default", "LauncherIconDefault", R.drawable.ic_launcher, R.string.app_icon_default, enabledByDefault = true),
        GREEN("green", "LauncherIconGreen", R.drawable.ic_launcher_alt_green, R.string.app_icon_green),
        VIOLET("violet", "LauncherIconViolet", R.drawable.ic_launcher_alt_violet, R.string.app_icon_violet),
        SLASH("slash", "LauncherIconSlash", R.drawable.ic_launcher_alt_slash, R.string.app_icon_slash),
        CYAN("cyan", "LauncherIconCyan", R.drawable.ic_launcher_alt_cyan, R.string.app_icon_cyan),
        GOLD("gold", "LauncherIconGold", R.drawable.ic_launcher_alt_gold, R.string.app_icon_gold),
        AYUGRAM("ayugram", "LauncherIconAyugram", R.drawable.ic_launcher_alt_ayugram, R.string.app_icon_ayugram),
        PIXEL("pixel", "LauncherIconPixel", R.drawable.ic_launcher_alt_pixel, R.string.app_icon_pixel),
        AMETHYST("amethyst", "LauncherIconAmethyst", R.drawable.ic_launcher_alt_amethyst, R.string.app_icon_amethyst),
        SUNSET("sunset", "LauncherIconSunset", R.drawable.ic_launcher_alt_sunset, R.string.app_icon_sunset),
        GLACIER("glacier", "LauncherIconGlacier", R.drawable.ic_launcher_alt_glacier, R.string.app_icon_glacier),
        TRAITOR("traitor", "LauncherIconTraitor", R.drawable.ic_launcher_alt_traitor, R.string.app_icon_traitor),
        TRSL_SUNSET("trsl_sunset", "LauncherIconTrslSunset", R.drawable.ic_launcher_alt_trsl_sunset, R.string.app_icon_trsl_sunset),
        GLOBE("globe", "LauncherIconGlobe", R.drawable.ic_launcher_alt_globe, R.string.app_icon_globe),
        ROCKET("rocket", "LauncherIconRocket", R.drawable.ic_launcher_alt_rocket, R.string.app_icon_rocket),
        BMW("bmw", "LauncherIconBmw", R.drawable.ic_launcher_alt_bmw, R.string.app_icon_bmw),
        CREEPER("creeper", "LauncherIconCreeper", R.drawable.ic_launcher_alt_creeper, R.string.app_icon_creeper),
        GRASS("grass", "LauncherIconGrass", R.drawable.ic_launcher_alt_grass, R.string.app_icon_grass),
        ENDERMAN("enderman", "LauncherIconEnderman", R.drawable.ic_launcher_alt_enderman, R.string.app_icon_enderman),
    }

    private fun componentName(context: Context, alias: String): ComponentName {
        // For example, alias "LauncherIconGreen" gives the class name
        // "io.nekohasekai.sagernet.LauncherIconGreen".
        return ComponentName(context.packageName, "$MANIFEST_PACKAGE.$alias")
    }

    /** Updates stored icon id values that no longer have matching launcher aliases. */
    private fun migrateStoredIconIdIfNeeded() {
        val stored = DataStore.appIconId
        val normalized = normalizeIconId(stored)
        // Writes only when the id actually changed, so ids that are already current cause no store
        // write.
        if (normalized != stored) {
            DataStore.appIconId = normalized
        }
    }

    /**
     * Maps ids of retired icons onto current variants, for example "dog" to "pixel" and "car" to
     * "default"; any other id passes through unchanged, and one that still matches no variant
     * falls back to DEFAULT in current().
     */
    private fun normalizeIconId(id: String): String = when (id) {
        "cat" -> "ayugram"
        "dog" -> "pixel"
        "neon" -> "ayugram"
        "telegram" -> "trsl_sunset"
        "car", "ayutyan" -> "default"
        else -> id
    }

    private fun setEnabled(manager: PackageManager, context: Context, alias: String, enabled: Boolean) {
        val component = componentName(context, alias)
        val state = if (enabled) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        } else {
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        }
        try {
            // DONT_KILL_APP keeps the running process alive while launcher components change.
            manager.setComponentEnabledSetting(
                component,
                state,
                PackageManager.DONT_KILL_APP,
            )
        } catch (e: Exception) {
            // The exception is caught per alias, so one failing component does not stop sync from
            // processing the remaining aliases.
            Logs.w("AppIconSwitcher: failed $alias (${component.flattenToString()})", e)
        }
    }

    fun current(): Variant {
        // Migrating first lets an old id such as "cat" resolve to AYUGRAM instead of falling back
        // to DEFAULT.
        migrateStoredIconIdIfNeeded()
        return Variant.entries.firstOrNull { it.id == DataStore.appIconId } ?: Variant.DEFAULT
    }

    fun apply(context: Context, variant: Variant) {
        // Choosing a built-in variant clears the custom icon flag before the new id is stored.
        DataStore.customAppIconActive = false
        DataStore.appIconId = variant.id
        sync(context.applicationContext)
        // Sent after sync, so the VpnHomeWidget update broadcast goes out once the components have
        // been toggled.
        context.sendBroadcast(
            Intent(context, VpnHomeWidget::class.java)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE),
        )
    }

    fun sync(context: Context) {
        try {
            migrateStoredIconIdIfNeeded()
            val app = context.applicationContext
            val manager = app.packageManager
            // current() runs the migration again; after the first call the id is already
            // normalized, so that second pass changes nothing.
            val selected = current()
            legacyAliases.forEach { alias ->
                setEnabled(manager, app, alias, false)
            }
            // selected is exactly one entry, so each sync leaves one variant component enabled and
            // every other variant disabled.
            for (variant in Variant.entries) {
                setEnabled(manager, app, variant.alias, variant == selected)
            }
        } catch (e: Exception) {
            // This outer catch covers failures outside setEnabled, such as reading DataStore or
            // getting the PackageManager.
            Logs.w("AppIconSwitcher: sync failed", e)
        }
    }
}
