/*
 * Shared helpers for the settings screen. Two methods give SwitchMaterial and SwitchCompat the
 * same track and thumb color state lists. themeDisplayName picks the label for the current look:
 * from the home style when one applies, otherwise from the appearance setting, and as a last
 * resort from the app-theme arrays.
 */
package io.nekohasekai.sagernet.ui.settings;

import android.content.Context;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.switchmaterial.SwitchMaterial;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.database.DataStore;
import io.nekohasekai.sagernet.utils.Theme;

import kotlin.collections.ArraysKt;

import org.jetbrains.annotations.NotNull;

/**
 * Общие помощники экрана «Настройки»: iOS-переключатели и отображаемое имя стиля/темы.
 */
public final class SettingsUiHelper {

    public static final SettingsUiHelper INSTANCE = new SettingsUiHelper();

    private SettingsUiHelper() {}

    /**
     * Color state lists let the checked and unchecked states keep their own track and thumb
     * colors.
     */
    public static void styleIosSwitch(@NotNull SwitchMaterial switchMaterial) {
        switchMaterial.setTrackTintList(
                ContextCompat.getColorStateList(switchMaterial.getContext(), R.color.switch_ios_track));
        switchMaterial.setThumbTintList(
                ContextCompat.getColorStateList(switchMaterial.getContext(), R.color.switch_ios_thumb));
    }

    public static void styleIosSwitchCompat(@NotNull SwitchCompat switchCompat) {
        switchCompat.setTrackTintList(
                ContextCompat.getColorStateList(switchCompat.getContext(), R.color.switch_ios_track));
        switchCompat.setThumbTintList(
                ContextCompat.getColorStateList(switchCompat.getContext(), R.color.switch_ios_thumb));
    }

    /**
     * Отображаемое имя текущего стиля интерфейса или, если стиль не задан, темы приложения.
     */
    @NotNull
    public static String themeDisplayName(@NotNull Context activity) {
        Theme theme = Theme.INSTANCE;
        // Glass is tested first, then compact, then modern, so when several style checks are true
        // the earlier one wins; null means no style applies.
        String screenRole = (theme.usesLiquidGlass())
                ? activity.getString(R.string.theme_style_glass_title)
                : theme.isCompactHomeStyle()
                ? activity.getString(R.string.theme_style_compact_title)
                : theme.isModernHomeStyle()
                ? activity.getString(R.string.theme_style_no_glass_title)
                : null;
        if (screenRole != null) {
            return screenRole;
        }
        DataStore dataStore = DataStore.INSTANCE;
        // Appearance values 0 to 4 map straight to fixed titles, and any other value goes to the
        // array lookup.
        return switch (dataStore.getThemeAppearance()) {
            case 0 -> activity.getString(R.string.theme_option_auto_title);
            case 1 -> activity.getString(R.string.theme_option_green_title);
            case 2 -> activity.getString(R.string.theme_option_light_title);
            case 3 -> activity.getString(R.string.theme_option_dark_title);
            case 4 -> activity.getString(R.string.theme_option_purple_title);
            default -> {
                // The entry and value arrays are parallel: entries[i] names values[i]. The stored
                // theme number is turned into a string for the comparison; for example theme 3
                // matching "3" at index 1 yields entries[1], and no match (index -1) falls back to
                // the generic theme string.
                String[] themeEntries = activity.getResources().getStringArray(R.array.app_theme_entries);
                String[] themeValues = activity.getResources().getStringArray(R.array.app_theme_values);
                String currentValue = String.valueOf(dataStore.getAppTheme());
                int index = ArraysKt.indexOf(themeValues, currentValue);
                yield (index >= 0 ? themeEntries[index] : activity.getString(R.string.theme));
            }
        };
    }
}
