/*
 * Provides a stream-copy helper and logcat wrappers that tag every message with one fixed tag.
 */
package io.nekohasekai.sagernet.ktx

import android.util.Log
import java.io.InputStream
import java.io.OutputStream
import kotlin.io.copyTo
import kotlin.io.use

/**
 * Copies every remaining byte into output, then closes output before this stream, even if the copy
 * throws.
 */
fun InputStream.use(output: OutputStream) {
    use {
        output.use {
            copyTo(output)
        }
    }
}

/** The app's log, written to logcat under one tag. */
object Logs {
    private const val TAG = "SagerNet"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun i(message: String) {
        Log.i(TAG, message)
    }

    fun w(message: String) {
        Log.w(TAG, message)
    }

    /**
     * Logs only the throwable, with no message text.
     */
    fun w(t: Throwable) {
        Log.w(TAG, t)
    }

    fun w(message: String, t: Throwable) {
        Log.w(TAG, message, t)
    }

    fun e(message: String) {
        Log.e(TAG, message)
    }
}
