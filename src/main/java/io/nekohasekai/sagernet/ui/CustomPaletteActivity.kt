/*
 * Edits the custom palette. render builds one tappable row per palette field, with a swatch of its
 * current colour, and one checkbox per gradient flag, then applies the palette to the root view.
 * Tapping a row opens pick, a dialog where a PaletteSquare and a hue SeekBar share the hue. OK
 * stores the colour as a hex string and calls render again, so the swatches and the applied
 * palette catch up. Flag checkboxes write straight through CustomPalette.put. Window insets pad
 * the header and the end of the list.
 */
package io.nekohasekai.sagernet.ui

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.databinding.LayoutCustomPaletteBinding
import io.nekohasekai.sagernet.ktx.ViewPressAnimation
import io.nekohasekai.sagernet.utils.CustomPalette
import io.nekohasekai.sagernet.utils.Theme

/**
 * Custom colours (appearance 5): a row for each field of [CustomPalette.fields] with its colour,
 * which a hue slider and a saturation/brightness square change, and the palette's gradient flags.
 */
class CustomPaletteActivity : ThemedActivity() {

    /**
     * Set in onCreate before render or the insets listener reads it.
     */
    private lateinit var binding: LayoutCustomPaletteBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutCustomPaletteBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.root.setBackgroundResource(Theme.currentBackgroundRes())
        binding.customPaletteBack.setImageResource(R.drawable.ic_ios_chevron_back)
        ViewPressAnimation.setOnClick(binding.customPaletteBack) { finish() }
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets -> applyInsets(this, v, insets) }
        render()
    }

    /**
     * Converts dp to pixels, truncating the fraction; for example 28 dp at density 2.75 gives 77
     * px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun render() {
        val content = binding.customPaletteContent
        // render runs again after each colour change, so the old rows are cleared before the list
        // is rebuilt.
        content.removeAllViews()
        for ((key, field) in CustomPalette.fields) {
            content.addView(TextView(this).apply {
                text = field.first
                textSize = 16f
                setPadding(dp(16), dp(14), dp(16), dp(14))
                compoundDrawablePadding = dp(12)
                setCompoundDrawablesRelative(GradientDrawable().apply {
                    setColor(CustomPalette.color(key))
                    cornerRadius = dp(6).toFloat()
                    // Compound drawables are drawn only with explicit bounds; here the swatch is a
                    // 28 dp square.
                    setBounds(0, 0, dp(28), dp(28))
                }, null, null, null)
                setOnClickListener { pick(key, field.first) }
            })
        }
        for ((key, label) in GRADIENTS) {
            content.addView(CheckBox(this).apply {
                text = label
                isChecked = CustomPalette.flag(key)
                setPadding(dp(12), dp(10), dp(12), dp(10))
                // Each toggle is stored at once, with no OK step and no rebuild of the list.
                setOnCheckedChangeListener { _, checked -> CustomPalette.put(key, checked) }
            })
        }
        // Runs last, after every row has been added under the root.
        CustomPalette.apply(binding.root)
    }

    private fun pick(key: String, title: String) {
        // A local copy of the colour. The square's callback updates it while the user drags, and
        // it is stored only when OK is pressed, so Cancel leaves the palette unchanged.
        var chosen = CustomPalette.color(key)
        val square = PaletteSquare(this, chosen)
        square.changed = { chosen = it }
        val hue = SeekBar(this).apply {
            // The hue is in degrees, 0..360, matching the square's hue, which sets the slider's
            // start position (truncated to an Int).
            max = 360
            progress = square.hue.toInt()
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, value: Int, fromUser: Boolean) {
                    // fromUser filters out programmatic progress changes, so only the user's drags
                    // move the square's hue.
                    if (fromUser) square.hue = value.toFloat()
                }

                override fun onStartTrackingTouch(bar: SeekBar) {}
                override fun onStopTrackingTouch(bar: SeekBar) {}
            })
        }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(12), dp(20), 0)
            addView(square, LinearLayout.LayoutParams(MATCH_PARENT, dp(220)))
            addView(hue, LinearLayout.LayoutParams(MATCH_PARENT, dp(48)))
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setView(box)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                CustomPalette.put(key, String.format("#%06X", 0xFFFFFF and chosen))
                render()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    companion object {
        /** The header goes under the status bar, the list's end above the navigation bar. */
        fun applyInsets(activity: CustomPaletteActivity, view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The header keeps 6 dp of its own below the status bar inset. The insets are returned
            // unconsumed.
            activity.binding.customPaletteHeader.setPadding(0, bars.top + activity.dp(6), 0, 0)
            activity.binding.customPaletteContent.setPadding(0, 0, 0, bars.bottom)
            return insets
        }

        /** The palette's flags: each draws its pair of colours as a gradient. */
        private val GRADIENTS = listOf(
            "backgroundGradient" to "Переливка фона",
            "cardGradient" to "Переливка плашек",
            "buttonGradient" to "Переливка кнопок",
            "iconGradient" to "Переливка иконок",
            "trafficGradient" to "Переливка трафика",
        )
    }
}
