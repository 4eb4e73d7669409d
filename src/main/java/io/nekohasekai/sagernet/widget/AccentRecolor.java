/*
 * apply builds the accent colour and the set of stock colours once, then walk visits the root and
 * every descendant depth-first. Each view is checked by its type, and a tint, text colour or
 * stroke is replaced only when its current colour is in the set. Colours outside the set stay
 * untouched.
 */
package io.nekohasekai.sagernet.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.utils.Theme;

import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

// Recolors everything in a view tree whose color matches a set of known stock "bright blue"
// defaults to the purple accent, including switches and seekbars.
public final class AccentRecolor {
    public static final AccentRecolor INSTANCE = new AccentRecolor();

    private AccentRecolor() {
    }

    public static void apply(@Nullable View root) {
        // Nothing happens unless the purple appearance is active, so calling this under other
        // themes is a no-op.
        if (root == null || !Theme.INSTANCE.isPurpleAppearance()) return;
        Context ctx = root.getContext();
        int accent = ContextCompat.getColor(ctx, R.color.trueslash_purple_accent);
        // Resource colours are resolved against the root's context, so the matched values follow
        // that context's theme and configuration.
        Set<Integer> stockBlues = SetsKt.setOf(
                ContextCompat.getColor(ctx, R.color.incy_accent),
                ContextCompat.getColor(ctx, R.color.modern_speed_up),
                ContextCompat.getColor(ctx, R.color.modern_accent_primary),
                ContextCompat.getColor(ctx, R.color.incy_switch_track_on),
                -16718218, -16725933);
        walk(root, accent, stockBlues);
    }

    private static void walk(View v, int accent, Set<Integer> stockBlues) {
        ColorStateList tint = ColorStateList.valueOf(accent);
        // SwitchCompat is itself a TextView, so it must be tested first. Otherwise only its text
        // colour would be checked and the thumb and track would be missed.
        if (v instanceof SwitchCompat) {
            recolorSwitch((SwitchCompat) v, accent, stockBlues);
        } else if (v instanceof SeekBar) {
            SeekBar seek = (SeekBar) v;
            ColorStateList progressTint = seek.getProgressTintList();
            // A missing tint list becomes null, which is never in the set of ints, so views
            // without a tint are left alone.
            if (CollectionsKt.contains(stockBlues, progressTint == null ? null : progressTint.getDefaultColor())) {
                seek.setProgressTintList(tint);
            }
            ColorStateList thumbTint = seek.getThumbTintList();
            if (CollectionsKt.contains(stockBlues, thumbTint == null ? null : thumbTint.getDefaultColor())) {
                seek.setThumbTintList(tint);
            }
        } else if (v instanceof TextView) {
            TextView tv = (TextView) v;
            if (stockBlues.contains(tv.getCurrentTextColor())) {
                tv.setTextColor(accent);
            }
        } else if (v instanceof ImageView) {
            ImageView iv = (ImageView) v;
            ColorStateList imgTint = iv.getImageTintList();
            if (CollectionsKt.contains(stockBlues, imgTint == null ? null : imgTint.getDefaultColor())) {
                iv.setImageTintList(tint);
            }
        }
        // This is a separate check rather than part of the chain. MaterialCardView is a ViewGroup,
        // so its stroke is handled here and its children are still walked below.
        if (v instanceof MaterialCardView) {
            MaterialCardView card = (MaterialCardView) v;
            ColorStateList stroke = card.getStrokeColorStateList();
            if (CollectionsKt.contains(stockBlues, stroke == null ? null : stroke.getDefaultColor())) {
                card.setStrokeColor(tint);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0, n = group.getChildCount(); i < n; i++) {
                walk(group.getChildAt(i), accent, stockBlues);
            }
        }
    }

    private static void recolorSwitch(SwitchCompat sw, int accent, Set<Integer> stockBlues) {
        int[] checked = {android.R.attr.state_checked};
        // ColorStateList uses the first matching state set. The checked colour is therefore listed
        // first, and the empty set covers every other state, which keeps the original default
        // colour.
        int[][] states = {checked, new int[0]};
        ColorStateList thumb = sw.getThumbTintList();
        // Matching uses the checked colour, with 0 as the fallback when no state matches, because
        // only the "on" colour is swapped.
        if (thumb != null && stockBlues.contains(thumb.getColorForState(checked, 0))) {
            int[] colors = {accent, thumb.getDefaultColor()};
            sw.setThumbTintList(new ColorStateList(states, colors));
        }
        ColorStateList track = sw.getTrackTintList();
        if (track != null && stockBlues.contains(track.getColorForState(checked, 0))) {
            // Keep the original track alpha, swap in the accent's RGB.
            int alpha = (int) ((long) track.getColorForState(checked, 0) >> 24 & 0xFF);
            int[] tone = {(alpha << 24) | (accent & 0x00FFFFFF), track.getDefaultColor()};
            sw.setTrackTintList(new ColorStateList(states, tone));
        }
    }
}
