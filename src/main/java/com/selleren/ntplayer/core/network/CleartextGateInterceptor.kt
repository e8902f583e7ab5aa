package com.selleren.ntplayer.core.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Short-circuits before the network dispatcher, so no connection can be
 * opened for an unconsented cleartext request.
 */
internal class CleartextGateInterceptor(
    private val consentGranted: Boolean,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // Only the "http" scheme is gated; "https" always passes through whatever the consent
        // setting.
        if (chain.request().url.scheme == "http" && !consentGranted) {
            // Throwing before proceed means no later interceptor or connection sees the request.
            throw CleartextConsentRequiredException()
        }
        return chain.proceed(chain.request())
    }
}
