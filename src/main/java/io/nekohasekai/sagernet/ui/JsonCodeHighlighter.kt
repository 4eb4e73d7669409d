/*
 * Colours JSON text in a TextView by running five regexes over the raw string and adding a
 * ForegroundColorSpan for each match. Keys, value strings, literals, numbers and punctuation are
 * coloured in that order, all on one SpannableStringBuilder that is then set as the view's text.
 */
package io.nekohasekai.sagernet.ui

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.widget.TextView

/** Подсветка JSON для TextView. Лёгкий regex-подсветчик — без зависимостей. */
object JsonCodeHighlighter {

    // Ключи "key": / строки / числа / true-false-null / скобки-двоеточия-запятые.
    private val keyRegex = Regex("\"([^\"\\\\]|\\\\.)*\"\\s*:")
    private val stringRegex = Regex("\"([^\"\\\\]|\\\\.)*\"")
    private val boolNullRegex = Regex("\\b(?:true|false|null)\\b")
    /**
     * The lookarounds skip digits that touch letters, underscores or other digits, so the 2 in v2
     * is not coloured.
     */
    private val numberRegex = Regex("(?<![A-Za-z_\\d])-?\\d+(?:\\.\\d+)?(?![A-Za-z_\\d])")
    private val punctuationRegex = Regex("[{}\\[\\]:,]")

    private val colorKey = Color.parseColor("#F2C94C")
    private val colorString = Color.parseColor("#6FCF97")
    private val colorBoolNull = Color.parseColor("#BB86FC")
    private val colorNumber = Color.parseColor("#56CCF2")
    private val colorPunctuation = Color.parseColor("#B0BEC5")

    fun setHighlightedJson(view: TextView, json: String) {
        val sb = SpannableStringBuilder(json)
        keyRegex.findAll(json).forEach {
            // ключ подсвечивается до двоеточия, не включая его
            val colon = it.value.indexOf(':')
            // The key span ends just before the first colon in the match, so the colon itself gets
            // only the punctuation colour.
            val end = if (colon < 0) it.range.last + 1 else colon + it.range.first
            applyColor(sb, it.range.first, end, colorKey)
        }
        stringRegex.findAll(json).forEach { m ->
            // уже подкрашено как ключ — пропустим
            val tail = json.drop(m.range.last + 1).trimStart()
            // A string followed by a colon, after any whitespace, is a key and was already
            // coloured, so only value strings get the string colour.
            if (!tail.startsWith(":")) applyColor(sb, m.range.first, m.range.last + 1, colorString)
        }
        boolNullRegex.findAll(json).forEach { applyColor(sb, it.range.first, it.range.last + 1, colorBoolNull) }
        numberRegex.findAll(json).forEach { applyColor(sb, it.range.first, it.range.last + 1, colorNumber) }
        punctuationRegex.findAll(json).forEach { applyColor(sb, it.range.first, it.range.last + 1, colorPunctuation) }
        view.text = sb
    }

    private fun applyColor(
        sb: SpannableStringBuilder,
        start: Int,
        end: Int,
        color: Int,
    ) {
        // Skips empty or out-of-range spans, which setSpan would reject with an exception.
        if (start < 0 || end <= start || end > sb.length) return
        sb.setSpan(ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
