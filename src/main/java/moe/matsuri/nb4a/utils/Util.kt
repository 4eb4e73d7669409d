/*
 * Holds the base64 and zlib codecs, which work on whole byte arrays in memory. Beside it are
 * extensions that split list text and format byte counts.
 */
package moe.matsuri.nb4a.utils

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.util.zip.Deflater
import java.util.zip.Inflater
import libcore.StringBox

object Util {

    /** The text a core call hands back, or "" for none. */
    fun getStringBox(box: StringBox?): String = box?.value.orEmpty()

    /** Reads standard or URL-safe base64, with or without padding and line breaks. */
    fun b64Decode(text: String): ByteArray {
        // Whitespace and trailing = signs are dropped, and - and _ become + and /, so "ab-_\n=="
        // is decoded as "ab+/".
        val clean = text.filterNot { it.isWhitespace() }.trimEnd('=').replace('-', '+').replace('_', '/')
        // Input that is still not valid base64 makes Base64.decode throw IllegalArgumentException.
        return Base64.decode(clean, Base64.NO_PADDING or Base64.NO_WRAP)
    }

    fun b64EncodeUrlSafe(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)

    fun zlibCompress(bytes: ByteArray): ByteArray {
        val deflater = Deflater(Deflater.BEST_COMPRESSION)
        deflater.setInput(bytes)
        deflater.finish()
        return ByteArrayOutputStream().use { out ->
            val buffer = ByteArray(4096)
            // finish() was called, so looping until finished() flushes all the input; each pass
            // writes what deflate put in the buffer.
            while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer))
            deflater.end()
            out.toByteArray()
        }
    }

    fun zlibDecompress(bytes: ByteArray): ByteArray {
        val inflater = Inflater()
        inflater.setInput(bytes)
        return try {
            ByteArrayOutputStream().use { out ->
                val buffer = ByteArray(4096)
                while (!inflater.finished()) {
                    val n = inflater.inflate(buffer)
                    // An empty pass that wants more input or a dictionary means the data ended
                    // early; without this check the loop would never end.
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) error("truncated zlib data")
                    out.write(buffer, 0, n)
                }
                out.toByteArray()
            }
        } finally {
            // Frees the inflater's native memory even when decoding throws.
            inflater.end()
        }
    }
}

/** The entries of a list written one a line or comma-separated, trimmed, blanks left out. */
fun String.listByLineOrComma(): List<String> = split(',', '\n').map { it.trim() }.filter { it.isNotEmpty() }

/** A byte count for people: "512 B", "1.50 MB". */
fun Long.toBytesString(): String {
    val units = arrayOf("B", "KB", "MB", "GB", "TB", "PB")
    var value = toDouble()
    var unit = 0
    // Divides by 1024 until the value is below 1024 or the unit is PB: 1536 gives "1.50 KB", and
    // 1023 stays "1023 B".
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    // Locale.ROOT keeps the decimal point a dot on every device.
    return if (unit == 0) "$this B" else String.format(java.util.Locale.ROOT, "%.2f %s", value, units[unit])
}
