/*
 * Reads the saved traffic indicator color name, maps it to a color resource, and installs a
 * freshly mutated progress drawable on the given bar with its fill tinted. Names not in the table,
 * including the empty string, fall back to the untinted default asset, which is the purple variant
 * when the purple appearance is active.
 */
package io.nekohasekai.sagernet.widget;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.database.DataStore;
import io.nekohasekai.sagernet.utils.Theme;


/**
 * Applies the configured traffic indicator color to a progress bar.
 */
public final class TrafficBarStyle {
    private TrafficBarStyle() {}

    public static final TrafficBarStyle INSTANCE = new TrafficBarStyle();

    public static void apply(@NonNull android.widget.ProgressBar bar) {
        final String key = DataStore.INSTANCE.getTrafficIndicatorColor();
        final @Nullable Integer fillColor;
        switch (key) {
            case "blue":        fillColor = R.color.material_blue_500;        break;
            case "green":       fillColor = R.color.material_green_500;       break;
            case "red":         fillColor = R.color.material_red_500;         break;
            case "yellow":      fillColor = R.color.material_yellow_500;      break;
            case "orange":      fillColor = R.color.material_orange_500;      break;
            case "pink":        fillColor = R.color.material_pink_500;        break;
            case "purple":      fillColor = R.color.material_purple_500;      break;
            case "violet":      fillColor = R.color.material_deep_purple_500; break;
            case "light_blue":  fillColor = R.color.material_light_blue_500;  break;
            case "brown":       fillColor = R.color.material_brown_500;       break;
            case "black":       fillColor = R.color.black;                    break;
            case "beige":       fillColor = R.color.traffic_beige;            break;
            case "trueslash":
            case "":
            default:            fillColor = null;                             break;
        }

        // Without a custom color, the purple appearance uses its own bar asset
        final int defaultResId = fillColor == null && Theme.INSTANCE.isPurpleAppearance()
                ? R.drawable.progress_traffic_horizontal_purple
                : R.drawable.progress_traffic_horizontal;

        final Drawable src = ContextCompat.getDrawable(bar.getContext(), defaultResId);
        if (src == null) return;
        // mutate gives this bar its own drawable state, so the tint does not spread to other
        // drawables loaded from the same resource.
        final Drawable fresh = src.mutate();
        if (fresh == null) return;
        if (fillColor != null) {
            final int col = ContextCompat.getColor(bar.getContext(), fillColor);
            // In a layer list only the layer with android.R.id.progress is tinted, leaving the
            // other layers untouched; a layer list without that id gets no tint, while a single
            // drawable is tinted whole.
            if (fresh instanceof LayerDrawable) {
                final Drawable fill = ((LayerDrawable) fresh).findDrawableByLayerId(android.R.id.progress);
                if (fill != null) fill.setTint(col);
            } else {
                fresh.setTint(col);
            }
        }
        // The current progress is read before the swap and set again afterwards, so the bar shows
        // the same value with the new drawable.
        final int v = bar.getProgress();
        bar.setProgressDrawable(fresh);
        bar.setProgress(v);
    }
}
