/*
 * Renders country flags written as pairs of regional-indicator code points as bundled PNG image
 * spans in TextViews, and splits a leading flag or pictograph off profile names. Decoded bitmaps
 * come from the country_flags asset folder and sit in one shared LRU cache of 48 entries, so a
 * repeated flag is decoded once. Profile binding goes through splitLeadingRegionFlag, then
 * applyProfileDisplayName, then withFlatCountryFlags, which asks countryFlagSpan for each adjacent
 * indicator pair. Where no asset exists, the emoji text is left for the system font.
 */
package io.nekohasekai.sagernet.ktx

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.util.LruCache
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import io.nekohasekai.sagernet.utils.Theme
import java.io.IOException
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * A flag is two code points from this inclusive range in a row.
 */
private const val REGIONAL_INDICATOR_A = 0x1F1E6

private const val REGIONAL_INDICATOR_Z = 0x1F1FF

/** Decoded flag bitmaps keyed by lowercase two-letter country code. */
private val countryFlags = LruCache<String, Bitmap>(48)

/**
 * Walks by code point so surrogate pairs are read whole, returning on the first match; an empty
 * sequence gives false.
 */
fun containsEmojiLike(sequence: CharSequence): Boolean {
    val text = sequence.toString()
    var i = 0
    while (i < text.length) {
        val cp = Character.codePointAt(text, i)
        if (isEmojiLikeCodePoint(cp) ||
            (cp in REGIONAL_INDICATOR_A..REGIONAL_INDICATOR_Z)
        ) return true
        i += Character.charCount(cp)
    }
    return false
}

private fun countryFlagSpan(
    context: Context,
    first: Int,
    second: Int,
    maxWidthPx: Int,
): ImageSpan? {
    // Regional indicators map to lowercase letters, matching the asset file names.
    val rp1 = first - (REGIONAL_INDICATOR_A - 'a'.code)
    val rp2 = second - (REGIONAL_INDICATOR_A - 'a'.code)
    // E.g. indicators U (0x1F1FA) and S (0x1F1F8) give 20 + 97 = 117 and 18 + 97 = 115, so cc is
    // "us".
    val cc = "${rp1.toChar()}${rp2.toChar()}"
    var bmp = countryFlags.get(cc)
    // A missing asset throws IOException and becomes null. Nulls are not cached, so an absent flag
    // is looked up again on every call.
    if (bmp == null) {
        bmp = try {
            context.assets.open("country_flags/$cc.png").use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            null
        }
        if (bmp != null) countryFlags.put(cc, bmp)
    }
    val bm = bmp ?: return null
    // Keeps the bitmap's aspect ratio at a fixed width, e.g. a 64x48 bitmap at 34 px gives 0.75 *
    // 34 = 25.5, rounded to 26. The max keeps the height at least 1.
    val h = max((bm.height.toFloat() / bm.width * maxWidthPx).roundToInt(), 1)
    val drawable = BitmapDrawable(context.resources, bm)
    // ImageSpan sizes itself from these bounds, so the bitmap is scaled to maxWidthPx whatever its
    // pixel size.
    drawable.setBounds(0, 0, maxWidthPx, h)
    drawable.isFilterBitmap = true
    return ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM)
}

/**
 * Uses a bundled PNG sized to [emojiTextSpSize] dp instead of the device color-emoji glyph.
 */
fun setFlatCountryFlag(textView: TextView, flagEmoji: String, emojiTextSpSize: Float) {
    // Converted as dp, so font scale does not apply, e.g. 28 at density 2.0 gives 56 px; never
    // below 1.
    val widthPx = max(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, emojiTextSpSize, textView.resources.displayMetrics).roundToInt(), 1)
    textView.text = withFlatCountryFlags(textView, flagEmoji, widthPx)
}

/**
 * Sets the profile card headline.
 * Regional-indicator pairs use bundled flat flags sized at 1.2 times [textView.textSize];
 * other emoji use the system font.
 */
fun applyProfileDisplayName(textView: TextView, displayName: String) {
    // E.g. a textSize of 40 px gives a 48 px flag box.
    val systemTextPx = max((textView.textSize * 1.2f).roundToInt(), 1)
    textView.text =
        withFlatCountryFlags(textView, displayName, systemTextPx)
    // If the base typeface has no bold face, setTypeface turns on fake bold. The next line
    // switches that off again.
    textView.setTypeface(Theme.baseTypeface(textView.context), Typeface.BOLD)
    textView.paint.isFakeBoldText = false
}

/**
 * Route-table card: optional leading country flag in [iconView] and the
 * remaining name in [nameView].
 */
fun bindProfileLeadingIcon(
    iconView: TextView,
    nameView: TextView,
    displayName: String,
    flagPreSp: Float = 28f,
) {
    val (flag, label) = splitLeadingRegionFlag(displayName)
    // A name that is only a flag keeps the flag in nameView, where it is still drawn flat.
    if (flag.isNotEmpty() && label.isNotBlank()) {
        setFlatCountryFlag(iconView, flag, flagPreSp)
        iconView.visibility = View.VISIBLE
        applyProfileDisplayName(nameView, label)
    } else {
        iconView.visibility = View.GONE
        applyProfileDisplayName(nameView, displayName)
    }
}

/**
 * Pulls a leading RI pair or a typical leading pictograph ([LeadingIconSymbol.symbol] can be a flag,
 * skin-toned sequence, or ZWJ family). The remainder, trimmed, is [LeadingIconSymbol.label].
 */
internal fun splitLeadingIconSymbol(input: CharSequence): LeadingIconSymbol? {
    if (input.isEmpty()) return null
    val t = input.toString()
    val (flag, label) = splitLeadingRegionFlag(t)
    // Flags win over other pictographs and are marked true.
    if (flag.isNotEmpty()) return LeadingIconSymbol(flag, label, true)
    var i = 0
    while (i < t.length && t[i].isWhitespace()) {
        i++
    }
    // Whitespace-only input gives null.
    if (i >= t.length) return null
    var cp = Character.codePointAt(t, i)
    if (!isEmojiLikeCodePoint(cp)) return null
    var end = i + Character.charCount(cp)
    if (end < t.length) {
        cp = Character.codePointAt(t, end)
        // Accepts an optional variation selector, then an optional skin-tone modifier, in that
        // order. The loop below repeats this after each joiner.
        if (cp == 0xFE0F) {
            end += Character.charCount(cp)
        }
    }
    if (end < t.length) {
        cp = Character.codePointAt(t, end)
        if (cp in 0x1F3FB..0x1F3FF) {
            end += Character.charCount(cp)
        }
    }
    while (end < t.length) {
        cp = Character.codePointAt(t, end)
        if (cp != 0x200D) break
        // The joiner is only consumed when an emoji follows it.
        val next = end + Character.charCount(cp)
        if (next >= t.length) break
        cp = Character.codePointAt(t, next)
        if (!isEmojiLikeCodePoint(cp)) break
        end = next + Character.charCount(cp)
        if (end < t.length) {
            cp = Character.codePointAt(t, end)
            if (cp == 0xFE0F) {
                end += Character.charCount(cp)
            }
        }
        if (end < t.length) {
            cp = Character.codePointAt(t, end)
            if (cp in 0x1F3FB..0x1F3FF) {
                end += Character.charCount(cp)
            }
        }
    }
    val emoji = t.substring(i, end)
    val trimmed = (t.substring(0, i) + t.substring(end)).trimStart()
    return LeadingIconSymbol(emoji, trimmed.toString(), false)
}

/**
 * If [displayName] (trimmed) begins with two regional indicator symbols (country flag), returns the
 * flag and the trimmed remainder. Otherwise the flag is empty and the remainder is the
 * trimmed string.
 */
fun splitLeadingRegionFlag(displayName: CharSequence): Pair<String, String> {
    if (displayName.isEmpty()) return "" to displayName.toString()
    val trimmedStart = displayName.toString().trimStart()
    // Whitespace-only input comes back untrimmed.
    if (trimmedStart.isEmpty()) return "" to displayName.toString()
    val cp0 = Character.codePointAt(trimmedStart, 0)
    val len0 = Character.charCount(cp0)
    val isRi0 = cp0 in REGIONAL_INDICATOR_A..REGIONAL_INDICATOR_Z
    // A lone indicator at the end is not a flag.
    if (!isRi0 || len0 >= trimmedStart.length) {
        return "" to trimmedStart
    }
    val cp1 = Character.codePointAt(trimmedStart, len0)
    val len1 = Character.charCount(cp1)
    val isRi1 = cp1 in REGIONAL_INDICATOR_A..REGIONAL_INDICATOR_Z
    if (!isRi1) {
        return "" to trimmedStart
    }
    val offset = len0 + len1
    // E.g. "🇩🇪  Berlin" gives ("🇩🇪", "Berlin"). Each indicator is a surrogate pair, so offset is
    // 4.
    val remainder = trimmedStart.substring(offset).trimStart()
    val flag = trimmedStart.substring(0, offset)
    return flag to remainder
}

private fun withFlatCountryFlags(
    textView: TextView,
    text: String,
    emojiBoxPx: Int,
): CharSequence {
    // Created only when the first span is set; with no flags the plain String is returned.
    var spannable: SpannableString? = null
    var i = 0
    while (i < text.length) {
        val cp = text.codePointAt(i)
        val len = Character.charCount(cp)
        val isRi = cp in REGIONAL_INDICATOR_A..REGIONAL_INDICATOR_Z
        // Pairs are taken left to right, so in three indicators in a row the first two form the
        // flag.
        if (isRi && i + len < text.length) {
            val cp2 = text.codePointAt(i + len)
            val len2 = Character.charCount(cp2)
            if (cp2 in REGIONAL_INDICATOR_A..REGIONAL_INDICATOR_Z) {
                val end = i + len + len2
                val span = countryFlagSpan(textView.context, cp, cp2, emojiBoxPx)
                if (span != null) {
                    if (spannable == null) spannable = SpannableString(text)
                    spannable.setSpan(
                        span,
                        i,
                        end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                }
                // Skips the whole pair even when no asset was found, so its second indicator is
                // never paired with the one after it.
                i = end
                continue
            }
        }
        i += len
    }
    return spannable ?: text
}

/**
 * Regional indicators lie below 0x1F300 and so fall outside these ranges, which is why callers
 * test them separately.
 */
private fun isEmojiLikeCodePoint(cp: Int): Boolean {
    return cp in 0x1F300..0x1FAFF ||
            cp in 0x1F900..0x1F9FF ||
            cp in 0x2600..0x27BF ||
            cp in 0x2300..0x23FF ||
            cp in 0x2B00..0x2BFF
}
