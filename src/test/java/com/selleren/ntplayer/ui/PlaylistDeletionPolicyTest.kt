/*
 * Checks PlaylistDeletionPolicy.resolve, which takes the sources, the id to delete and the active
 * id. It gives back whether anything was removed, the sources left, and the source to have active
 * afterwards.
 */
package com.selleren.ntplayer.ui

import com.selleren.ntplayer.core.model.PlaylistSource
import org.junit.Assert.assertEquals
import org.junit.Test

class PlaylistDeletionPolicyTest {
    private val a = PlaylistSource.M3u(id = "a", name = "A", url = "https://a.example/tv.m3u")
    private val b = PlaylistSource.Xtream(id = "b", name = "B", server = "https://b.example", username = "u", password = "p")
    private val c = PlaylistSource.M3u(id = "c", name = "C", url = "https://c.example/tv.m3u")
    private val sources = listOf(a, b, c)

    @Test
    fun deletingTheActiveSourceLoadsTheOneInItsPlace() {
        // Deleting the active b moves to the next source, c. Deleting the last one, c, falls back
        // to the one before it, b.
        assertEquals(PlaylistDeletionDecision(true, listOf(a, c), c), PlaylistDeletionPolicy.resolve(sources, "b", "b"))
        assertEquals(PlaylistDeletionDecision(true, listOf(a, b), b), PlaylistDeletionPolicy.resolve(sources, "c", "c"))
        // Both copies of a repeated id go, so nothing is left to make active.
        assertEquals(PlaylistDeletionDecision(true, emptyList(), null), PlaylistDeletionPolicy.resolve(listOf(a, a), "a", "a"))
    }

    @Test
    fun deletingAnotherOrUnknownSourceKeepsTheActiveOne() {
        assertEquals(PlaylistDeletionDecision(true, listOf(b, c), c), PlaylistDeletionPolicy.resolve(sources, "a", "c"))
        assertEquals(PlaylistDeletionDecision(true, listOf(a, c), null), PlaylistDeletionPolicy.resolve(sources, "b", null))
        // An id that is not in the list removes nothing, reports false and keeps b active.
        assertEquals(PlaylistDeletionDecision(false, sources, b), PlaylistDeletionPolicy.resolve(sources, "z", "b"))
    }
}
