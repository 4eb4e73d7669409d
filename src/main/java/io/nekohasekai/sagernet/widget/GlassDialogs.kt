/*
 * Builds bottom-sheet dialogs from inflated layouts, either a yes/no confirm or a single-choice
 * list, and gives their card a glass or plain sheet look. styleCard either binds LiquidGlass or
 * sets a sheet background, depending on Theme.usesLiquidGlass(), and then applies the sheet
 * stroke. Every button and row plays ViewPressAnimation and dismisses the dialog before it runs
 * the caller's callback. When the dialog is shown, an on-show listener applies the bottom-sheet
 * glass and the stroke again, then runs CustomPalette over the whole view.
 */
package io.nekohasekai.sagernet.widget

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.google.android.material.bottomsheet.BottomSheetDialog
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.ViewPressAnimation
import io.nekohasekai.sagernet.utils.CustomPalette
import io.nekohasekai.sagernet.utils.Theme

object GlassDialogs {

    /**
     * Turns dp into px by truncating, so at density 2.75, 14 dp gives 38 px, not 39.
     */
    private fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun styleCard(card: View) {
        if (Theme.usesLiquidGlass()) {
            LiquidGlass.bind(card, LiquidGlass.Kind.SHEET)
        } else {
            card.setBackgroundResource(LiquidGlass.sheetRes())
        }
        LiquidGlass.applySheetStroke(card)
    }

    /**
     * onPositive runs only for the positive button; the negative button and any other dismissal
     * just close the sheet with no callback.
     */
    fun showConfirm(
        context: Context,
        @StringRes titleRes: Int,
        message: CharSequence,
        @StringRes positiveRes: Int = R.string.yes,
        @StringRes negativeRes: Int = R.string.no,
        onPositive: () -> Unit,
    ) {
        val dialog = BottomSheetDialog(context)
        Theme.applyFontOverlay(dialog.context)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_glass_confirm, null)
        val card = view.findViewById<View>(R.id.glass_dialog_card)
        styleCard(card)
        view.findViewById<android.widget.TextView>(R.id.glass_dialog_title).setText(titleRes)
        view.findViewById<android.widget.TextView>(R.id.glass_dialog_message).text = message

        view.findViewById<View>(R.id.glass_dialog_negative).apply {
            // The buttons are looked up as plain Views, and a label is set only when the layout
            // makes them TextViews.
            if (this is android.widget.TextView) setText(negativeRes)
            setOnClickListener {
                ViewPressAnimation.play(it)
                dialog.dismiss()
            }
        }
        view.findViewById<View>(R.id.glass_dialog_positive).apply {
            if (this is android.widget.TextView) setText(positiveRes)
            setOnClickListener {
                ViewPressAnimation.play(it)
                // The sheet is dismissed before onPositive runs, so the callback may open another
                // dialog without this one still on screen.
                dialog.dismiss()
                onPositive()
            }
        }

        dialog.setContentView(view)
        // The sheet's container only exists once the dialog is showing, so the glass and palette
        // are applied here and not at build time.
        dialog.setOnShowListener {
            LiquidGlass.applyToBottomSheet(dialog)
            LiquidGlass.applySheetStroke(card)
            CustomPalette.apply(view)
        }
        dialog.show()
    }

    /**
     * Rows are built in code, one per item in array order, and onSelect gets the tapped row's
     * index. A selectedIndex that matches no row just leaves every row unselected.
     */
    fun showSingleChoice(
        context: Context,
        @StringRes titleRes: Int,
        items: Array<String>,
        selectedIndex: Int,
        onSelect: (Int) -> Unit,
    ) {
        val dialog = BottomSheetDialog(context)
        Theme.applyFontOverlay(dialog.context)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_glass_choice, null)
        val card = view.findViewById<View>(R.id.glass_dialog_card)
        styleCard(card)
        view.findViewById<android.widget.TextView>(R.id.glass_dialog_title).setText(titleRes)

        val container = view.findViewById<LinearLayout>(R.id.glass_dialog_choices)
        items.forEachIndexed { index, label ->
            val row = TextView(context).apply {
                text = label
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                setTextColor(context.getColor(R.color.modern_primary_on_home))
                // The selected row is set bold, keeping the current typeface.
                setTypeface(
                    typeface,
                    if (index == selectedIndex) Typeface.BOLD else Typeface.NORMAL,
                )
                setBackgroundResource(LiquidGlass.pickerRowRes(index == selectedIndex))
                gravity = Gravity.CENTER_VERTICAL
                setPadding(context.dp(14), context.dp(14), context.dp(14), context.dp(14))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    // Each row after the first gets an 8 dp gap above it, so the first row sits
                    // flush with the container's top.
                    topMargin = if (index > 0) context.dp(8) else 0
                }
                setOnClickListener {
                    ViewPressAnimation.play(it)
                    dialog.dismiss()
                    onSelect(index)
                }
                // With liquid glass on, the row is bound as well, as ROW_SELECTED or ROW, on top
                // of the picker background set above.
                if (Theme.usesLiquidGlass()) {
                    LiquidGlass.bind(
                        this,
                        if (index == selectedIndex) {
                            LiquidGlass.Kind.ROW_SELECTED
                        } else {
                            LiquidGlass.Kind.ROW
                        },
                    )
                }
            }
            container.addView(row)
        }

        // Cancel closes the sheet without calling onSelect.
        view.findViewById<View>(R.id.glass_dialog_cancel).setOnClickListener {
            ViewPressAnimation.play(it)
            dialog.dismiss()
        }

        dialog.setContentView(view)
        dialog.setOnShowListener {
            LiquidGlass.applyToBottomSheet(dialog)
            LiquidGlass.applySheetStroke(card)
            CustomPalette.apply(view)
        }
        dialog.show()
    }
}
