/*
 * Cancels the wrapped OkHttp call whenever invoked, whatever the cause passed in.
 */
package com.selleren.ntplayer.core.network

import okhttp3.Call

internal class CallCancellationHandler(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}
