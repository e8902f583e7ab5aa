/*
 * Bridges an OkHttp asynchronous callback to a suspended coroutine by resuming the continuation
 * with a transport failure or the consumed response body.
 */
package com.selleren.ntplayer.core.network

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ContinuationCallback<T>(
    private val continuation: CancellableContinuation<T>,
    private val consume: (Response) -> T,
) : Callback {
    override fun onFailure(call: Call, failure: IOException) {
        if (continuation.isActive) continuation.resumeWithException(failure)
    }

    override fun onResponse(call: Call, response: Response) {
        // A continuation already cancelled gets nothing, but the response must still be closed to
        // release its connection.
        if (!continuation.isActive) {
            response.close()
            return
        }
        try {
            // `use` closes the response after `consume`, even if `consume` throws; the state is
            // checked again because cancellation can happen while `consume` runs.
            val result = response.use(consume)
            if (continuation.isActive) continuation.resume(result)
        } catch (error: Throwable) {
            if (continuation.isActive) continuation.resumeWithException(error)
        }
    }
}
