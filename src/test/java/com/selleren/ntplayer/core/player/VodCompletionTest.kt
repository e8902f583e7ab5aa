/*
 * Covers what happens when VOD ends naturally. VodCompletionGate turns that end into an action
 * once, and VodCompletionPolicy decides when to offer the next episode. It also picks which
 * episode follows across seasons and which movies to recommend. The policy functions work only
 * from the position, content and candidate list they are given.
 */
package com.selleren.ntplayer.core.player

import com.selleren.ntplayer.core.model.ContentKind
import com.selleren.ntplayer.core.model.MediaEntry
import com.selleren.ntplayer.core.model.PrivateMediaUrl
import com.selleren.ntplayer.core.model.SeriesContent
import com.selleren.ntplayer.core.model.SeriesEntry
import com.selleren.ntplayer.core.model.SeriesEpisode
import com.selleren.ntplayer.core.model.SeriesSeason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VodCompletionTest {
    @Test
    fun naturalEndIsDecidedOnceAndNeverForLive() {
        // A natural end counts only for a movie or series that rendered a frame.
        assertFalse(VodCompletionPolicy.shouldPublishNaturalEnd(ContentKind.LIVE, hasRenderedFrame = true))
        assertFalse(VodCompletionPolicy.shouldPublishNaturalEnd(ContentKind.MOVIE, hasRenderedFrame = false))
        assertTrue(VodCompletionPolicy.shouldPublishNaturalEnd(ContentKind.SERIES, hasRenderedFrame = true))
        // Live gets no action. For a series, a true first argument with a rendered frame plays the
        // next episode, after which the gate returns null.
        assertNull(VodCompletionGate(ContentKind.LIVE).consumeNaturalEnd(true, true))
        val series = VodCompletionGate(ContentKind.SERIES)
        assertEquals(NaturalVodEndAction.PLAY_NEXT_EPISODE, series.consumeNaturalEnd(true, true))
        assertNull(series.consumeNaturalEnd(true, true))
        val end = NaturalVodEndAction.STAY_ON_FINAL_FRAME
        // A false first argument leaves a series on its final frame but shows recommendations for
        // a movie. Without a rendered frame, a movie also stays on its final frame.
        assertEquals(end, VodCompletionGate(ContentKind.SERIES).consumeNaturalEnd(false, true))
        assertEquals(NaturalVodEndAction.SHOW_MOVIE_RECOMMENDATIONS, VodCompletionGate(ContentKind.MOVIE).consumeNaturalEnd(false, true))
        assertEquals(end, VodCompletionGate(ContentKind.MOVIE).consumeNaturalEnd(true, false))
    }

    @Test
    fun nextEpisodeIsOfferedOnlyInTheLastWindowOfAKnownLength() {
        // With a 600000 ms duration, the offer window opens 15000 ms before the end. 585000
        // qualifies, 584999 does not, and the end itself is excluded.
        fun offer(position: Long, duration: Long = 600_000L, next: Boolean = true) =
            VodCompletionPolicy.shouldOfferNextEpisode(position, duration, next)
        assertTrue(offer(590_000L))
        assertTrue(offer(585_000L))
        assertFalse(offer(584_999L))
        assertFalse(offer(600_000L))
        assertFalse(offer(590_000L, next = false))
        // An unknown negative duration, or a negative position, gets no offer.
        assertFalse(offer(590_000L, duration = Long.MIN_VALUE + 1)) // unknown length
        assertFalse(offer(-1L))
    }

    @Test
    fun nextEpisodeCrossesSeasonsAndSkipsOtherSeries() {
        // Builds an episode whose provider ids are the ids prefixed with "p".
        fun episode(id: String, series: String = "s1") =
            SeriesEpisode(id, "p$id", series, "p$series", null, "", null, id, "ts")
        val (e1, e2, e3, foreign) = listOf(episode("1"), episode("2"), episode("3"), episode("9", "s2"))
        // Season 1 holds an episode of series s2 between e1 and e2.
        val content = SeriesContent(
            SeriesEntry("s1", "ps1", "Show", ""),
            listOf(SeriesSeason("1", 1, "T1", listOf(e1, foreign, e2)), SeriesSeason("2", 2, "T2", listOf(e3))),
        )
        // The foreign episode is skipped. A copy with a changed id still finds e2, so the lookup
        // does not rest on id alone.
        assertEquals(e2, VodCompletionPolicy.nextEpisode(e1, content))
        assertEquals(e2, VodCompletionPolicy.nextEpisode(e1.copy(id = "renamed"), content))
        // The next episode crosses from season 1 into season 2. The last episode, a foreign one
        // and an unknown one all get null.
        assertEquals(e3, VodCompletionPolicy.nextEpisode(e2, content))
        assertNull(VodCompletionPolicy.nextEpisode(e3, content))
        assertNull(VodCompletionPolicy.nextEpisode(foreign, content))
        assertNull(VodCompletionPolicy.nextEpisode(episode("7"), content))
    }

    @Test
    fun recommendationsArePlayableDistinctMoviesWithTheSameCategoryFirst() {
        fun movie(id: String, group: String, url: String? = "https://cdn.test/$id.mp4", stream: String? = null, kind: ContentKind = ContentKind.MOVIE) =
            MediaEntry(id, id, group, kind, url?.let(::PrivateMediaUrl), providerStreamId = stream)
        // The current movie's group has surrounding spaces, and its stream id is 100.
        val current = movie("m0", " Acción ", stream = "100")
        // Six candidates are excluded: m0 shares the current id, and m3 has no URL. m4 repeats
        // m1's URL, m6 repeats m5's stream id, m7 repeats the current stream id, and e1 is a
        // series.
        val candidates = listOf(
            movie("m1", "Drama"),
            movie("m0", "Acción"),
            movie("m2", "accion"),
            movie("m3", "Drama", url = null),
            movie("m4", "Drama", url = "https://cdn.test/m1.mp4"),
            movie("m5", "ACCIÓN", stream = "5"),
            movie("m6", "Drama", stream = "5"),
            movie("m7", "Acción", stream = "100"),
            movie("e1", "Acción", kind = ContentKind.SERIES),
            movie("m8", "Drama"),
        )
        fun recommend(after: MediaEntry, limit: Int = 6) =
            VodCompletionPolicy.movieRecommendations(after, candidates, limit).map { it.id }
        // "accion" and "ACCIÓN" match " Acción ", so m2 and m5 lead and the rest keep input order.
        assertEquals(listOf("m2", "m5", "m1", "m8"), recommend(current))
        assertEquals(listOf("m2", "m5", "m1"), recommend(current, limit = 3))
        // A blank current group gives no category priority, leaving plain input order.
        assertEquals(listOf("m1", "m2", "m5", "m8"), recommend(current.copy(group = " ")))
        // A zero limit, or a current entry that is not a movie, yields nothing.
        assertEquals(emptyList<String>(), recommend(current, limit = 0))
        assertEquals(emptyList<String>(), recommend(current.copy(kind = ContentKind.SERIES)))
    }

    @Test(timeout = 5_000)
    fun recommendationsFromALargeCatalogueDoNotStall() {
        // 25000 movies must finish within the 5 s timeout. m1 is the current movie, so m2 and m3
        // follow.
        val movies = (1..25_000).map { MediaEntry("m$it", "M$it", "Drama", ContentKind.MOVIE, PrivateMediaUrl("https://cdn.test/$it.mp4"), providerStreamId = "$it") }
        assertEquals(listOf("m2", "m3"), VodCompletionPolicy.movieRecommendations(movies[0], movies, limit = 2).map { it.id })
    }
}
