/*
 * Builds and applies translucent liquid-glass backgrounds for app surfaces, driven by the
 * DataStore settings for transparency, blur and reduced load. bind picks one of two backgrounds
 * for a Kind: a live-blur GlassBlurDrawable registered with GlassBlurEngine, or a static
 * GradientDrawable. It also tags the view with its Kind so later refreshes can bind it again.
 * applySurfaces walks a view tree and re-binds views found by that tag or by matching their
 * background against known resource drawables. The resource getters pick glass or solid drawables
 * by theme, and applyToBottomSheet makes dialog windows transparent, with window blur on Android
 * 12 and later.
 */
package io.nekohasekai.sagernet.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.utils.CustomPalette
import io.nekohasekai.sagernet.utils.Theme

/**
 * Liquid-glass surfaces: translucent glass fills and strokes for pills, cards, nav, sheets,
 * rows, selected rows and group cards. When liquid glass is off the resource getters resolve
 * to the solid drawables.
 */
object LiquidGlass {

    /** Which liquid-glass role a view plays — used to (re)apply the right shape on refresh. */
    enum class Kind { PILL, CARD, NAV, SHEET, ROW, ROW_SELECTED, GROUP }

    /** Glass fill alpha: a higher transparency setting gives a lower alpha, clamped to 28..168. */
    fun fillAlpha(): Int =
        (168 - DataStore.liquidGlassTransparency.coerceIn(0, 100) * 1.25f).toInt().coerceIn(28, 168)

    /**
     * Resets [view] and shows [drawableRes] in it when liquid glass with a blur level is on,
     * otherwise hides it. [hideView] is always hidden.
     *
     * @return true if the image was shown.
     */
    fun applyHomeFrost(view: ImageView, drawableRes: Int, hideView: View? = null): Boolean {
        // hideView is hidden before the branch, so it ends up gone whether or not the frost is
        // shown.
        hideView?.visibility = View.GONE
        // RenderEffect exists only from API 31, so any earlier effect is cleared only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            view.setRenderEffect(null)
        }
        view.background = null
        // The view may have been animated before, so the animation is cancelled and the transform
        // and alpha are reset to identity before it is shown.
        view.animate().cancel()
        view.scaleX = 1f
        view.scaleY = 1f
        view.translationX = 0f
        view.alpha = 1f
        view.scaleType = ImageView.ScaleType.CENTER_CROP
        // A blur level of 0 hides the image even when liquid glass is on.
        if (Theme.usesLiquidGlass() && DataStore.liquidGlassBlur.coerceIn(0, 100) > 0) {
            view.setImageResource(drawableRes)
            view.visibility = View.VISIBLE
            return true
        } else {
            view.visibility = View.GONE
            // Clearing the image keeps the hidden view from holding the drawable.
            view.setImageDrawable(null)
            return false
        }
    }

    /** Marks [view] to be hidden behind a sheet; `false` clears the mark. */
    fun markHideBehindSheet(view: View, hide: Boolean = true) {
        // A false value stores null, which removes the tag, so the mere presence of the tag means
        // hide.
        view.setTag(R.id.tag_glass_hide_behind_sheet, if (hide) true else null)
    }

    /** Glass fill colour for [kind], with the alpha from [fillAlpha]. */
    private fun tintedFill(context: Context, kind: Kind): Int {
        // Only ROW_SELECTED uses the picker's selected fill; every other kind shares the glass
        // fill.
        val fill = if (kind == Kind.ROW_SELECTED) {
            Theme.resolveColor(context, R.color.modern_picker_row_selected_fill)
        } else {
            Theme.resolveColor(context, R.color.liquid_glass_fill)
        }
        // The resolved colour's own alpha is discarded; for example, transparency 40 gives 168 -
        // 50 = 118, and transparency 100 gives 43.
        return Color.argb(fillAlpha(), Color.red(fill), Color.green(fill), Color.blue(fill))
    }

    /** Stroke colour for [kind]: sheets and selected rows have their own. */
    private fun strokeColor(context: Context, kind: Kind): Int =
        when (kind) {
            Kind.SHEET -> Theme.resolveColor(context, R.color.modern_server_sheet_stroke)
            Kind.ROW_SELECTED -> Theme.resolveColor(context, R.color.modern_picker_row_selected_stroke)
            else -> Theme.resolveColor(context, R.color.liquid_glass_stroke)
        }

    /**
     * Builds the static glass background that bind uses when live blur is off for this kind.
     */
    private fun drawable(view: View, kind: Kind): GradientDrawable {
        val context = view.context
        val density = context.resources.displayMetrics.density
        val radiusDp = when (kind) {
            Kind.CARD, Kind.GROUP -> 18f
            Kind.PILL, Kind.SHEET -> 28f
            Kind.NAV -> 22f
            Kind.ROW, Kind.ROW_SELECTED -> 16f
        }
        // Converts dp to px; for example, 18dp at density 3 is 54px.
        val radius = radiusDp * density

        val fill = tintedFill(context, kind)
        val stroke = strokeColor(context, kind)

        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            if (kind == Kind.SHEET) {
                // cornerRadii takes x/y pairs for top-left, top-right, bottom-right and
                // bottom-left, so a sheet is rounded only on top.
                cornerRadii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
            } else {
                cornerRadius = radius
            }
            setColor(fill)
            // Widths are truncated to whole pixels with a floor of 1; at density 1, 1.2dp becomes
            // 1px.
            setStroke(
                if (kind == Kind.SHEET) (1.5f * density).toInt().coerceAtLeast(1) else (1.2f * density).toInt().coerceAtLeast(1),
                stroke,
            )
        }
    }

    /**
     * Live blur needs the engine's blur enabled; with reduce-load on, only SHEET and NAV keep it.
     */
    fun liveBlurForKind(kind: Kind): Boolean {
        if (!GlassBlurEngine.blurEnabled()) return false
        if (!DataStore.liquidGlassReduceLoad) return true
        return kind == Kind.SHEET || kind == Kind.NAV
    }

    fun blurRadiusPx(): Int {
        val t = DataStore.liquidGlassBlur.coerceIn(0, 100)
        if (t <= 0) return 0
        // For example, t = 50 gives 10 + 39 = 49px, and t = 1 gives 10px.
        return (10f + t * 0.78f).toInt().coerceAtLeast(10)
    }

    /**
     * Does nothing on the classic theme; otherwise the Kind tag is written first so that walk can
     * re-bind this view later.
     */
    fun bind(view: View, kind: Kind) {
        if (!Theme.usesLiquidGlass()) return
        view.setTag(R.id.tag_liquid_glass_kind, kind)
        val density = view.resources.displayMetrics.density
        // These radii repeat those in drawable, so a change to one set must also be made to the
        // other.
        val radiusDp = when (kind) {
            Kind.CARD, Kind.GROUP -> 18f
            Kind.PILL, Kind.SHEET -> 28f
            Kind.NAV -> 22f
            Kind.ROW, Kind.ROW_SELECTED -> 16f
        }
        val radius = radiusDp * density
        val fill = tintedFill(view.context, kind)
        val stroke = strokeColor(view.context, kind)
        val strokeW = if (kind == Kind.SHEET) {
            (1.5f * density).toInt().coerceAtLeast(1)
        } else {
            (1.2f * density).toInt().coerceAtLeast(1)
        }
        // A host view is registered so the engine can feed it blur; the else branch unregisters
        // it, so a view moved to the static path drops out of the engine.
        if (liveBlurForKind(kind)) {
            GlassBlurEngine.registerHost(view)
            view.background = GlassBlurDrawable(view, radius, fill).also {
                it.setStroke(strokeW, stroke)
            }
        } else {
            GlassBlurEngine.unregisterHost(view)
            view.background = drawable(view, kind)
        }
    }

    /** Whether liquid-glass surfaces use live blur; always true. */
    fun usesLiveBlur(): Boolean = true

    /**
     * The Kind tag wins over background matching. A null background, a null constant state, or one
     * equal to no entry leaves the view unbound. Children are visited in every case.
     */
    private fun walk(list: List<Pair<Drawable.ConstantState?, Kind>>, view: View) {
        val kind = view.getTag(R.id.tag_liquid_glass_kind) as? Kind
        if (kind != null) {
            bind(view, kind)
        } else {
            // Matches only while the background still shares its ConstantState with a freshly
            // loaded resource drawable; once bind has replaced it, the tag is what finds the view.
            view.background?.constantState?.let { state ->
                list.firstOrNull { it.first == state }?.let { bind(view, it.second) }
            }
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) walk(list, view.getChildAt(i))
        }
    }

    /** Applies the sheet stroke to the view's glass or gradient background. */
    fun applySheetStroke(view: View) {
        // The width matches the sheet stroke in bind, so the border looks the same whichever
        // background is present.
        val d = view.resources.displayMetrics.density
        val stroke = Theme.resolveColor(view.context, R.color.modern_server_sheet_stroke)
        val w = (1.5f * d).toInt().coerceAtLeast(1)
        val bg = view.background
        when {
            // Any other background type is left unchanged.
            bg is GlassBlurDrawable -> bg.setStroke(w, stroke)
            bg is GradientDrawable -> {
                // mutate gives this drawable its own state, so the stroke does not spread to other
                // drawables loaded from the same resource.
                bg.mutate()
                bg.setStroke(w, stroke)
            }
        }
    }

    fun pillRes(): Int =
        if (Theme.usesLiquidGlass()) R.drawable.bg_liquid_glass_pill else R.drawable.bg_modern_pill

    fun cardRes(): Int =
        if (Theme.usesLiquidGlass()) R.drawable.bg_liquid_glass_card else R.drawable.bg_incy_card

    fun navRes(): Int =
        if (Theme.usesLiquidGlass()) R.drawable.bg_liquid_glass_nav else R.drawable.bg_modern_nav_selected

    fun sheetRes(): Int =
        if (Theme.usesLiquidGlass()) R.drawable.bg_liquid_glass_sheet else R.drawable.bg_modern_sheet_solid

    /** Background for a selectable row — selected rows get their own drawable. */
    fun pickerRowRes(selected: Boolean): Int = when {
        // For a selected row the glass drawable wins, then the purple appearance, then the default
        // selected row.
        selected -> if (Theme.usesLiquidGlass()) R.drawable.bg_liquid_glass_row_selected
        else if (Theme.isPurpleAppearance()) R.drawable.bg_modern_picker_row_selected_purple
        else R.drawable.bg_modern_picker_row_selected
        else -> if (Theme.usesLiquidGlass()) R.drawable.bg_liquid_glass_row
        else R.drawable.bg_modern_picker_row
    }

    fun pickerGroupRes(): Int =
        if (Theme.usesLiquidGlass()) R.drawable.bg_liquid_glass_card else R.drawable.bg_modern_picker_group

    /** Repaints every known liquid-glass surface under [view]; no-op on the classic path. */
    fun applySurfaces(view: View?) {
        // Returns early for a null view and on the classic theme, so non-glass screens keep their
        // solid drawables.
        if (view == null || !Theme.usesLiquidGlass()) return
        val c = view.context

        // (drawable constant state, kind) pairs to match against the live background.
        val list = listOf(
            ContextCompat.getDrawable(c, R.drawable.bg_modern_pill)?.constantState to Kind.PILL,
            ContextCompat.getDrawable(c, R.drawable.bg_liquid_glass_pill)?.constantState to Kind.PILL,
            ContextCompat.getDrawable(c, R.drawable.bg_modern_server_card)?.constantState to Kind.CARD,
            ContextCompat.getDrawable(c, R.drawable.bg_liquid_glass_card)?.constantState to Kind.CARD,
            ContextCompat.getDrawable(c, R.drawable.bg_incy_card)?.constantState to Kind.CARD,
            ContextCompat.getDrawable(c, R.drawable.bg_modern_nav_selected)?.constantState to Kind.NAV,
            ContextCompat.getDrawable(c, R.drawable.bg_liquid_glass_nav)?.constantState to Kind.NAV,
            ContextCompat.getDrawable(c, R.drawable.bg_modern_sheet_solid)?.constantState to Kind.SHEET,
            ContextCompat.getDrawable(c, R.drawable.bg_modern_server_sheet)?.constantState to Kind.SHEET,
            ContextCompat.getDrawable(c, R.drawable.bg_liquid_glass_sheet)?.constantState to Kind.SHEET,
            ContextCompat.getDrawable(c, R.drawable.bg_modern_picker_row)?.constantState to Kind.ROW,
            ContextCompat.getDrawable(c, R.drawable.bg_liquid_glass_row)?.constantState to Kind.ROW,
            ContextCompat.getDrawable(c, R.drawable.bg_modern_picker_row_selected)?.constantState to Kind.ROW_SELECTED,
            ContextCompat.getDrawable(c, R.drawable.bg_modern_picker_row_selected_purple)?.constantState to Kind.ROW_SELECTED,
            ContextCompat.getDrawable(c, R.drawable.bg_liquid_glass_row_selected)?.constantState to Kind.ROW_SELECTED,
            ContextCompat.getDrawable(c, R.drawable.bg_modern_picker_group)?.constantState to Kind.GROUP,
        )
        // The list holds both the solid and the glass drawables, so a view is recognised whichever
        // theme was used to inflate it.
        walk(list, view)
    }

    /** Transparent sheet window (the sheet's own glass drawable does the fill). */
    fun applyToBottomSheet(dialog: Dialog) {
        // Color every themed surface inside the sheet (the dialog is a separate window).
        if (CustomPalette.enabled) {
            // Posting to the decor view runs the palette pass later on the UI thread, after the
            // dialog's content is in place.
            dialog.window?.decorView?.post { CustomPalette.apply(dialog.findViewById(android.R.id.content)) }
        }
        // With no window, the method returns before the blur and sheet-background steps.
        val w = dialog.window ?: return
        w.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val radiusPx = blurRadiusPx()
        // Window blur exists only from API 31. Each call is wrapped so that a failure is ignored
        // and the sheet stays transparent without blur.
        if (Theme.usesLiquidGlass() && radiusPx > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try { w.setBackgroundBlurRadius(radiusPx) } catch (_: Throwable) {}
            try {
                w.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
                // Blur-behind uses 70% of the radius, with a floor of 8px; for example, 49 gives
                // 34, and 10 gives 7, which is raised to 8.
                val bpx = (radiusPx * 0.7f).toInt().coerceAtLeast(8)
                w.attributes = w.attributes.apply { blurBehindRadius = bpx }
            } catch (_: Throwable) {}
        }
        (dialog as? BottomSheetDialog)?.findViewById<View>(
            com.google.android.material.R.id.design_bottom_sheet
        )?.setBackgroundResource(android.R.color.transparent)
        // Forces the engine to refresh so that live-blur hosts redraw against the new transparent
        // window.
        if (Theme.usesLiquidGlass() && GlassBlurEngine.blurEnabled()) {
            GlassBlurEngine.forceRefresh()
        }
    }
}
