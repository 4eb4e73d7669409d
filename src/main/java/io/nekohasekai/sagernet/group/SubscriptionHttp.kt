/*
 * Turns OkHttp's callback-based enqueue into a suspend call that returns a SubscriptionResponse.
 * Cancelling the coroutine cancels the HTTP call, and network failures, non-success status codes
 * and missing bodies resume the caller with an exception.
 */
package io.nekohasekai.sagernet.group

import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

@Suppress("NOTHING_TO_INLINE")
suspend inline fun Call.awaitSubscription() = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            cont.resumeWithException(e)
        }

        override fun onResponse(call: Call, response: Response) {
            try {
                // use closes the response once the body is read, including when an exception is
                // thrown.
                cont.resume(response.use {
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    SubscriptionResponse(
                        response.headers, response.body?.string() ?: throw IOException("Empty response")
                    )
                })
            } catch (e: Exception) {
                cont.resumeWithException(e)
            }
        }
    })
}
