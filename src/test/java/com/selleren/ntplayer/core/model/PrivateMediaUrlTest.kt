/*
 * Checks PrivateMediaUrl: how the network candidate list is built from the primary and its
 * fallbacks, that the cleartext check reads only the primary, that toString hides the address, and
 * how equality differs from the primary-only resource check.
 */
package com.selleren.ntplayer.core.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PrivateMediaUrlTest {
    @Test
    fun candidatesArePrimaryThenTwoDistinctFallbacksAndOnlyThePrimaryDecidesCleartext() {
        val url = PrivateMediaUrl("https://a", listOf("https://a", "http://b", "http://b", "c", "d"))
        // Duplicates, including a repeat of the primary, are dropped, then at most two fallbacks
        // remain, so "d" is cut.
        assertEquals(listOf("https://a", "http://b", "c"), url.revealCandidatesForNetworkOnly())
        assertFalse(url.usesCleartextHttp())
        // The scheme test ignores case, so "HTTP" counts as cleartext.
        assertTrue(PrivateMediaUrl("HTTP://a").usesCleartextHttp())
        assertEquals("<redacted-media-url>", url.toString())
    }

    @Test
    fun equalityWeighsFallbacksWhileTheSameResourceLooksAtThePrimaryAlone() {
        val url = PrivateMediaUrl("https://a", listOf("https://b"))
        val twin = PrivateMediaUrl("https://a", listOf("https://b", "https://a"))
        val other = PrivateMediaUrl("https://a", listOf("https://c"))
        assertEquals(url, twin)
        assertEquals(url.hashCode(), twin.hashCode())
        assertNotEquals(url, other)
        // other differs only in its fallback, so it is unequal yet shares the primary resource.
        assertTrue(url.hasSamePrimaryResourceAs(other))
        assertFalse(url.hasSamePrimaryResourceAs(PrivateMediaUrl("https://b")))
    }
}
