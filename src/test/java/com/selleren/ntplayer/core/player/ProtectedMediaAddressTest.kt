/*
 * Checks how ProtectedMediaAddress.from screens a PrivateMediaUrl's primary and fallback
 * addresses, returning null when playback must not start. It also checks how formatForMedia3Only
 * picks a StreamFormat for each candidate index.
 */
package com.selleren.ntplayer.core.player

import com.selleren.ntplayer.core.model.PrivateMediaUrl
import com.selleren.ntplayer.core.model.StreamFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ProtectedMediaAddressTest {
    /**
     * Wraps one primary and any fallbacks; insecure lets plain http candidates through.
     */
    private fun from(primary: String, vararg fallbacks: String, insecure: Boolean = false) =
        ProtectedMediaAddress.from(PrivateMediaUrl(primary, fallbacks.toList()), insecure)

    @Test
    fun keepsSafeCandidatesAndRefusesAnUnsafePrimaryRatherThanStartOnAFallback() {
        val mixed = arrayOf("http://cdn.test/b.ts", "https://cdn.test/c.mp4")
        // Without insecure, the http fallback is dropped, leaving 2 candidates, while with it all
        // 3 stay. A fallback that differs from the primary only in case collapses into it.
        assertEquals(2, from("https://cdn.test/a.m3u8", *mixed)?.candidateCountForMedia3Only())
        assertEquals(3, from("https://cdn.test/a.m3u8", *mixed, insecure = true)?.candidateCountForMedia3Only())
        assertEquals(1, from("https://cdn.test/a.ts", "HTTPS://CDN.TEST/a.ts")?.candidateCountForMedia3Only())
        // An unsafe primary makes the whole result null, even when a fallback would pass.
        assertNull(from("http://cdn.test/a.ts", "https://cdn.test/b.ts"))
        assertNull(from("https://user:pw@cdn.test/a.ts", "https://cdn.test/b.ts"))
        assertNull(from("ftp://cdn.test/a.ts"))
        assertNull(from("not an address"))
        // toString never shows the address.
        assertEquals("<redacted-media-address>", from("https://cdn.test/a.ts").toString())
    }

    @Test
    fun anExplicitFormatHoldsForThePrimaryOnlyAndTheRestFollowTheExtension() {
        val address = from("https://cdn.test/live/Chan.M3U8", "https://cdn.test/b.ts", "https://cdn.test/c")!!
        // The primary's uppercase ".M3U8" still maps to HLS, ".ts" maps to MPEG_TS, and no
        // extension gives AUTO.
        val formats = (0..2).map { address.formatForMedia3Only(it, StreamFormat.AUTO) }
        assertEquals(listOf(StreamFormat.HLS, StreamFormat.MPEG_TS, StreamFormat.AUTO), formats)
        // An explicit format overrides only index 0; index 1 still follows its extension.
        assertEquals(StreamFormat.MP4, address.formatForMedia3Only(0, StreamFormat.MP4))
        assertEquals(StreamFormat.MPEG_TS, address.formatForMedia3Only(1, StreamFormat.HLS))
    }
}
