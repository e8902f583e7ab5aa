/*
 * Checks ArtworkCachePolicy's three pure functions: cache keys, decode sample sizes and the
 * in-memory cache budget derived from the heap size.
 */
package com.selleren.ntplayer.core.network

import com.selleren.ntplayer.core.network.ArtworkCachePolicy.decodeSampleSize
import com.selleren.ntplayer.core.network.ArtworkCachePolicy.key
import com.selleren.ntplayer.core.network.ArtworkCachePolicy.memoryCacheBudget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ArtworkCachePolicyTest {
    @Test
    fun keysSeparateScopeConsentSizeAndAddressButNotClampedSizes() {
        val base = key("ab", "c", 256, false)
        // "ab" with "c" and "a" with "bc" must give different keys, so the key does not merely
        // join its text fields.
        val others = listOf(key("a", "bc", 256, false), key("ab", "c", 256, true), key("ab", "c", 512, false), key("ab", "d", 256, false))
        assertEquals(5, (others + base).toSet().size)
        assertTrue(base.matches(Regex("[0-9a-f]{64}")))
        // Sizes are clamped to 128..2048 before the key is made, so 1 and 128 share a key, as do
        // 9999 and 2048.
        assertEquals(key("ab", "c", 128, false), key("ab", "c", 1, false))
        assertEquals(key("ab", "c", 2048, false), key("ab", "c", 9_999, false))
    }

    @Test
    fun sampleSizeIsThePowerOfTwoThatFitsTheClampedTarget() {
        // 5000 / 4 = 1250 is still above 1000 while 5000 / 8 = 625 fits, giving 8; the target 10
        // is clamped to 128, and 256 / 2 = 128 fits, giving 2.
        assertEquals(8, decodeSampleSize(5000, 3000, 1000))
        assertEquals(1, decodeSampleSize(1000, 800, 1000))
        assertEquals(2, decodeSampleSize(256, 100, 10))
        // Non-positive dimensions give 1.
        assertEquals(1, decodeSampleSize(0, -5, 128))
    }

    @Test
    fun memoryBudgetIsASixteenthOfTheHeapWithinBounds() {
        val mebibyte = 1024L * 1024
        assertEquals(16 * mebibyte.toInt(), memoryCacheBudget(256 * mebibyte))
        // 64 MiB / 16 = 4 MiB falls below the minimum and 4096 MiB / 16 = 256 MiB above the
        // maximum, so each is clamped.
        assertEquals(ArtworkCachePolicy.MIN_CACHE_BYTES, memoryCacheBudget(64 * mebibyte))
        assertEquals(ArtworkCachePolicy.MAX_CACHE_BYTES, memoryCacheBudget(4096 * mebibyte))
    }
}
