/*
 * Checks XtreamMetadataParser on Xtream JSON: which of several places a field is taken from, how
 * numbers become text, and how season and episode counts are found, with null when nothing usable
 * remains.
 */
package com.selleren.ntplayer.core.parser

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Robolectric, because org.json is Android's here.
 */
@RunWith(AndroidJUnit4::class)
class XtreamMetadataParserTest {
    @Test
    fun vodDetailsPreferNestedObjectsAndFormatSecondFields() {
        val details = XtreamMetadataParser.parseVodDetails(
            """
            {"info": {"genre": " ", "duration_secs": 0, "duration": "95 min", "rating": 7.5,
                      "num_seasons": 3},
             "movie_data": {"genre": "Drama", "plot": "Nested"},
             "plot": "Root", "director": "Root D"}
            """.trimIndent(),
        )!!

        // The blank genre in info gives way to movie_data, a zero duration_secs to the duration
        // text, and the numeric rating becomes "7.5".
        assertEquals("Drama", details.genre)
        assertEquals("95 min", details.duration)
        assertEquals("7.5", details.rating)
        // The nested plot beats the root one, and the root director is used when no nested one
        // exists.
        assertEquals("Nested", details.summary)
        assertEquals("Root D", details.director)
        // VOD details carry no season count even when num_seasons is present.
        assertNull(details.seasonCount)
        // 3725 s is 1 h 2 min 5 s; under an hour, 125 s shows as 2:05.
        assertEquals("1:02:05", XtreamMetadataParser.parseVodDetails("""{"duration_secs": "3725"}""")?.duration)
        assertEquals("2:05", XtreamMetadataParser.parseVodDetails("""{"runtime_seconds": 125}""")?.duration)
        // Text that is not JSON gives null.
        assertNull(XtreamMetadataParser.parseVodDetails("not json"))
        // A blank plot and a negative duration leave nothing usable, so null.
        assertNull(XtreamMetadataParser.parseVodDetails("""{"info": {"plot": "  "}, "duration_secs": -5}"""))
    }

    @Test
    fun seriesCountsPreferExplicitFieldsThenCountCollections() {
        val explicit = XtreamMetadataParser.parseSeriesDetails(
            """
            {"info": {"num_seasons": 2.9, "episode_count": "-1"},
             "episode_count": "7", "seasons": [{}, {}, {}]}
            """.trimIndent(),
        )!!
        val counted = XtreamMetadataParser.parseSeriesDetails(
            """
            {"num_seasons": "x", "seasons": [{}, {}],
             "episodes": {"1": [{}, {}],
                          "2": {"a": {"id": 1}, "b": {"episode_num": 2}},
                          "3": {"x": {"y": {"id": 5}}}}}
            """.trimIndent(),
        )!!
        val flat = XtreamMetadataParser.parseSeriesDetails("""{"episodes": {"a": "e1", "b": "e2"}}""")!!

        // 2.9 is truncated to 2, the -1 in info is rejected so the root "7" is used, and the
        // three-item seasons list is ignored because explicit counts exist.
        assertEquals(2, explicit.seasonCount)
        assertEquals(7, explicit.episodeCount)
        // "x" is no count, so the two-item seasons list is counted; episodes are 2 in the list
        // under "1", 2 objects under "2" and the one id-bearing object nested under "3", 5 in all.
        assertEquals(2, counted.seasonCount)
        assertEquals(5, counted.episodeCount)
        // An episodes object of plain strings counts each string and gives no season count.
        assertNull(flat.seasonCount)
        assertEquals(2, flat.episodeCount)
        // Seasons keyed 0, 1 arrive as a list of season lists.
        assertEquals(3, XtreamMetadataParser.parseSeriesDetails("""{"episodes": [[{}, {}], [{}]]}""")!!.episodeCount)
    }
}
