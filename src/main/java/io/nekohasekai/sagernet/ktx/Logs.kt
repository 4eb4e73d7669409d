package io.nekohasekai.sagernet.ktx

import java.io.InputStream
import java.io.OutputStream
import kotlin.io.copyTo
import kotlin.io.use

/**
 * Closes both streams after copying, even if the copy throws.
 */
fun InputStream.use(output: OutputStream) {
    use {
        output.use {
            copyTo(output)
        }
    }
}
