/*
 * Both key and decodeSampleSize clamp the target through boundedTargetDimension first, so any
 * targets that clamp alike share one cache key and one sample size.
 */
package com.selleren.ntplayer.core.network

import java.security.MessageDigest

/** Pure, Android-free artwork cache limits, keys, and target-aware decode budgeting. */
object ArtworkCachePolicy {
    const val MIN_TARGET_DIMENSION = 128
    const val MAX_TARGET_DIMENSION = 2048
    const val MIN_CACHE_BYTES = 8 * 1024 * 1024
    const val MAX_CACHE_BYTES = 32 * 1024 * 1024

    fun boundedTargetDimension(value: Int): Int = value.coerceIn(MIN_TARGET_DIMENSION, MAX_TARGET_DIMENSION)

    /**
     * Keys separate insecure-consent scope and target dimensions as well as the address.
     */
    fun key(
        cacheScope: String,
        canonicalAddress: String,
        targetMaxDimension: Int,
        allowInsecureHttp: Boolean,
    ): String {
        val bounded = boundedTargetDimension(targetMaxDimension)
        // NUL separators keep the fields from running together; targets of 4000 and 2048 both
        // bound to 2048 and so yield the same key.
        val material = "$cacheScope\u0000$allowInsecureHttp\u0000$bounded\u0000$canonicalAddress"
        val digest = MessageDigest.getInstance("SHA-256").digest(material.toByteArray(Charsets.UTF_8))
        // Lowercase two-digit hex of the 32-byte SHA-256 digest gives a 64-character key.
        return digest.joinToString("") { byte ->
            (byte.toInt() and 0xff).toString(16).padStart(2, '0')
        }
    }

    /** Power-of-two decode sampling that guarantees neither dimension exceeds the target. */
    fun decodeSampleSize(
        sourceWidth: Int,
        sourceHeight: Int,
        targetMaxDimension: Int,
    ): Int {
        val bounded = boundedTargetDimension(targetMaxDimension)
        // Doubles until both sides fit, e.g. 3000x2000 at target 1024: 3000 exceeds 1024, then
        // 1500 does, then 750 and 500 fit, giving 4.
        var sample = 1
        while (
            ceilDiv(sourceWidth, sample) > bounded ||
            ceilDiv(sourceHeight, sample) > bounded
        ) {
            sample *= 2
        }
        return sample
    }

    /**
     * One sixteenth of the heap, clamped to 8–32 MiB: a 256 MiB heap gives 16 MiB, a 64 MiB heap
     * gives 4 MiB, raised to 8 MiB.
     */
    fun memoryCacheBudget(maxHeapBytes: Long): Int =
        (maxHeapBytes / 16).coerceIn(
            MIN_CACHE_BYTES.toLong(),
            MAX_CACHE_BYTES.toLong(),
        ).toInt()

    private fun ceilDiv(value: Int, divisor: Int): Int =
        if (value <= 0) {
            0
        } else {
            ((value.toLong() + divisor - 1) / divisor).toInt()
        }
}
