package com.selleren.ntplayer.core.network

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import com.selleren.ntplayer.core.model.PrivateArtworkUrl
import java.io.IOException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Loads posters through the same OkHttp clients as the provider API, so artwork obeys the
 * source's cleartext consent and shares its cookies.
 */
class ProviderArtworkLoader(
    private val clientFor: (Boolean) -> OkHttpClient,
) {
    /** Sized in bytes by the heap-derived budget, so posters cannot crowd out playback. */
    private val memoryCache = object : LruCache<String, Bitmap>(
        ArtworkCachePolicy.memoryCacheBudget(Runtime.getRuntime().maxMemory()),
    ) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /**
     * Returns null when the image cannot be had within the timeout, so the screen shows its
     * no-image text instead of waiting; failures are not cached and are retried next time.
     */
    suspend fun load(
        url: PrivateArtworkUrl,
        cacheScope: String,
        allowInsecureHttp: Boolean,
        targetSizePx: Int,
    ): Bitmap? {
        val address = url.revealForArtworkLoadingOnly()
        // The key includes the target size and the cleartext flag, so one URL decoded at another
        // size, or loaded under other consent, is a separate entry.
        val key = ArtworkCachePolicy.key(cacheScope, address, targetSizePx, allowInsecureHttp)
        memoryCache.get(key)?.let { return it }
        // An address OkHttp cannot parse yields null without a request, the same as a failed load.
        val httpUrl = address.toHttpUrlOrNull() ?: return null
        val bitmap = try {
            withTimeoutOrNull(LOAD_TIMEOUT_MILLIS) {
                suspendCancellableCoroutine<Bitmap?> { continuation ->
                    val call = clientFor(allowInsecureHttp).newCall(Request.Builder().url(httpUrl).build())
                    // Cancelling on timeout closes the call, so a stalled download is abandoned.
                    continuation.invokeOnCancellation(CallCancellationHandler(call))
                    // decode runs as consume, so the response is closed after decoding. A response
                    // arriving after timeout or cancellation is closed unread.
                    call.enqueue(ContinuationCallback(continuation) { decode(it, targetSizePx) })
                }
            }
        } catch (_: IOException) {
            // I/O failures become null like a timeout; other exceptions still reach the caller.
            null
        } ?: return null
        memoryCache.put(key, bitmap)
        return bitmap
    }

    fun clearMemoryCache() {
        memoryCache.evictAll()
    }

    /**
     * Runs on OkHttp's callback thread; bounds are read first so only a sampled bitmap near the
     * target size is ever allocated.
     */
    private fun decode(response: Response, targetSizePx: Int): Bitmap? {
        if (!response.isSuccessful) return null
        // The body is buffered whole, at most 8 MiB, so it can be decoded twice: once for bounds,
        // once for pixels.
        val bytes = LimitedInputStream(response.body?.byteStream() ?: return null, MAX_ARTWORK_BYTES).readBytes()
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds no pixels are allocated. If the bytes are not an image, outWidth
        // and outHeight are set to -1.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val options = BitmapFactory.Options().apply {
            inSampleSize = ArtworkCachePolicy.decodeSampleSize(bounds.outWidth, bounds.outHeight, targetSizePx)
        }
        // Null when the bytes cannot be decoded; load then returns null and caches nothing.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }

    private companion object {
        const val LOAD_TIMEOUT_MILLIS = 15_000L
        /**
         * 8 * 1024 * 1024 = 8,388,608 bytes.
         */
        const val MAX_ARTWORK_BYTES = 8 * 1024 * 1024L
    }
}
