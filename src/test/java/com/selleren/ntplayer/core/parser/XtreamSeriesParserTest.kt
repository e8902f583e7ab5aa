/*
 * Exercises XtreamSeriesParser. parseCategories builds the id-to-name map that parseCatalog uses,
 * and parseContent merges a series' info and episodes onto a SeriesEntry taken from the catalog.
 * The main calls pass the same excluded secrets. The assertions pin which rows are dropped, when
 * text falls back to defaults such as "Serie", "Otros", "Temporada N" or "Episodio N", and the
 * final order. The last test runs artwork filtering and URL normalisation through a single catalog
 * row.
 */
package com.selleren.ntplayer.core.parser

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selleren.ntplayer.core.model.ProviderMediaDetails
import com.selleren.ntplayer.core.model.SeriesArtworkRole
import com.selleren.ntplayer.core.model.SeriesEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Robolectric, because org.json is Android's here.
 */
@RunWith(AndroidJUnit4::class)
class XtreamSeriesParserTest {
    /**
     * These are passed as excludedSecrets. The catalog title "beta pw1" is still kept as written,
     * while a title containing "hunter2secret" is replaced.
     */
    private val secrets = listOf("pw1", "hunter2secret")

    @Test
    fun catalogSortsByCategoryThenTitleAndDropsUnsafeRows() {
        // Duplicate id "1" keeps its first name, "Drama". The credential-like name of "2" drops
        // that entry. The alternate keys "id" and "name" are read for "3", and the bare string
        // "junk" is skipped.
        val categories = XtreamSeriesParser.parseCategories(
            """
            [{"category_id": "1", "category_name": "Drama"}, {"category_id": "2", "category_name": "password=x"},
             {"category_id": "1", "category_name": "Dup"}, {"id": "3", "name": "Anime"}, "junk"]
            """.trimIndent(),
            secrets,
        )
        // The id "10.0" becomes series-10, and "-5" and the row without an id are dropped. Id 13's
        // unknown category 99 falls back to the row's own category_name.
        val catalog = XtreamSeriesParser.parseCatalog(
            """
            {"series": [
              {"series_id": "20", "name": "beta pw1", "category_id": "3"},
              {"series_id": "10.0", "name": "Alpha", "category_id": "1"},
              {"series_id": "13", "name": "Alpha", "category_id": "99", "category_name": "drama"},
              {"series_id": "-5", "name": "Negative"}, {"name": "No id"},
              {"series_id": "30", "name": "see hunter2secret now", "category_name": "Zeta"},
              {"series_id": "31", "title": "Docs at www.example.com", "genre": "pw1"}]}
            """.trimIndent(),
            categoryNamesById = categories,
            excludedSecrets = secrets,
        )

        assertEquals(mapOf("1" to "Drama", "3" to "Anime"), categories)
        // Unparseable input yields an empty map rather than an exception.
        assertEquals(emptyMap<String, String>(), XtreamSeriesParser.parseCategories("oops"))
        // Rows are ordered by category name first, so series-20 under "Anime" leads. "Drama" sorts
        // before "drama", which puts 10 ahead of 13.
        assertEquals(
            listOf("series-20", "series-10", "series-13", "series-31", "series-30"),
            catalog.map { it.id },
        )
        // The titles that hold the longer secret or a web address fall back to "Serie".
        assertEquals(
            listOf("beta pw1", "Alpha", "Alpha", "Serie", "Serie"),
            catalog.map { it.title },
        )
        // A row with neither a known category id nor a category_name lands in "Otros".
        assertEquals(listOf("Anime", "Drama", "drama", "Otros", "Zeta"), catalog.map { it.categoryName })
    }

    @Test
    fun contentGroupsSeasonsOrdersEpisodesAndFillsFromTheCatalog() {
        // The entry's categoryName and genre survive because the info block has neither. Its
        // seasonCount of 9 is replaced.
        val entry = SeriesEntry(
            id = "series-7",
            providerSeriesId = "7",
            title = "Serie",
            categoryName = "Otros",
            details = ProviderMediaDetails(genre = "Drama", seasonCount = 9),
        )
        // Season keys arrive as "10", "2", "1" and "Extras". Season "2" is an object of episodes,
        // season "1" repeats id 101, and "Extras" is a single episode object rather than a list.
        val content = XtreamSeriesParser.parseContent(
            """
            {"info": {"name": "Show", "plot": "Line1\nLine2", "cast": "user: bob"},
             "episodes": {
               "10": [{"id": "103", "episode_num": 1, "title": "Ten"}],
               "2": {"b": {"id": "202", "episode_num": "2", "title": "Two-B"},
                     "a": {"id": "201", "episode_num": 1, "title": "Two-A", "container_extension": "MKV"}},
               "1": [{"id": "102", "episode_num": 2, "title": "pw1"},
                     {"id": "101", "episode_num": "1.0", "title": "One", "container_extension": "m3u8?x"},
                     {"id": "101", "title": "Duplicate"}],
               "Extras": {"id": "900", "title": "Bonus"}}}
            """.trimIndent(),
            entry,
            excludedSecrets = secrets,
        )!!

        // Numeric keys sort as numbers, so 10 follows 2. "Extras" goes last, with its key as the
        // title.
        assertEquals(
            listOf("Temporada 1", "Temporada 2", "Temporada 10", "Extras"),
            content.seasons.map { it.title },
        )
        // Within a season, episodes sort by episode_num, with "1.0" counted as 1. The repeated id
        // 101 is dropped, and the title "pw1" gives way to "Episodio 2".
        assertEquals(
            listOf("One", "Episodio 2", "Two-A", "Two-B", "Ten", "Bonus"),
            content.episodes.map { it.title },
        )
        // "m3u8?x" and a missing extension both come out as "mp4", and "MKV" is lowercased.
        assertEquals(listOf("mp4", "mp4", "mkv"), content.episodes.take(3).map { it.containerExtension })
        assertEquals("Show", content.series.title)
        assertEquals("Otros", content.series.categoryName)
        val details = content.series.details!!
        assertEquals("Line1\nLine2", details.summary)
        // The cast value "user: bob" is discarded.
        assertNull(details.cast)
        assertEquals("Drama", details.genre)
        // Both counts come from the parsed data: four seasons, and six episodes once the duplicate
        // is gone.
        assertEquals(4, details.seasonCount)
        assertEquals(6, details.episodeCount)
        // Seasons keyed 0, 1 arrive as a list of season lists.
        val listed = XtreamSeriesParser.parseContent(
            """{"episodes": [[{"id": "1", "title": "Special"}], [{"id": "2", "title": "Pilot"}]]}""",
            entry,
        )!!
        // The list position becomes the season number, starting at 0.
        assertEquals(listOf("Temporada 0" to "Special", "Temporada 1" to "Pilot"), listed.seasons.map { it.title to it.episodes.single().title })
        assertNull(XtreamSeriesParser.parseContent("[]", entry))
        // An empty object for a non-numeric providerSeriesId also yields null.
        assertNull(XtreamSeriesParser.parseContent("{}", entry.copy(providerSeriesId = "7a")))
    }

    @Test
    fun artworkKeepsOnlyPublicHttpAddressesWithoutSecrets() {
        // Every entry here must be refused. They cover private, loopback, shared, link-local and
        // multicast IPv4 hosts, local host names, IPv6 loopback and unique-local hosts, and a
        // non-HTTP scheme. They also cover user info, a credential-like query key even when
        // percent-encoded, a secret in the path, a control character, and an overlong URL.
        val rejected = listOf(
            "http://10.0.0.5/p.png", "http://192.168.1.1/p.png", "http://172.20.0.1/p.png", "http://127.0.0.1/p.png",
            "http://100.64.0.1/p.png", "http://169.254.1.1/p.png", "http://224.0.0.1/p.png", "http://localhost/p.png",
            "http://box.local/p.png", "http://[::1]/p.png", "http://[fd00::1]/p.png", "ftp://cdn.example/p.png",
            "http://u:p@cdn.example/p.png", "https://cdn.example/p.png?password=1", "https://cdn.example/p.png?%75ser=1",
            "https://cdn.example/hunter2secretx/p.png", "https://cdn.example/img/pw1.png", "https://cdn.example/\u0007.png",
            "https://cdn.example/" + "a".repeat(2048),
        )
        // Relative paths resolve against artworkBaseUrl, and the repeated "/img/a.png" collapses
        // to one poster. The scheme-relative entry takes http, the fragment is dropped, and the
        // space is percent-encoded. The expected list stops at four posters, so "fifth.png" never
        // appears.
        val accepted = listOf(
            "/img/a.png", "/img/a.png", "//cdn.example/b.png", "https://cdn.example/c.png#frag",
            "https://cdn.example/my pic.png", "https://cdn.example/fifth.png",
        )
        val covers = (rejected + accepted).joinToString(",") { "\"${it.replace("\u0007", "\\u0007")}\"" }
        val series = XtreamSeriesParser.parseCatalog(
            """[{"series_id": "1", "name": "A", "cover": [$covers], "backdrop_path": "https://cdn.example/bd.png"}]""",
            artworkBaseUrl = "http://provider.test:8080/",
            excludedSecrets = secrets,
        ).single()

        // Posters keep their input order, and the single backdrop_path string follows as the
        // BACKDROP entry.
        assertEquals(
            listOf(
                SeriesArtworkRole.POSTER to "http://provider.test:8080/img/a.png",
                SeriesArtworkRole.POSTER to "http://cdn.example/b.png",
                SeriesArtworkRole.POSTER to "https://cdn.example/c.png",
                SeriesArtworkRole.POSTER to "https://cdn.example/my%20pic.png",
                SeriesArtworkRole.BACKDROP to "https://cdn.example/bd.png",
            ),
            series.artwork.map { it.role to it.url.revealForArtworkLoadingOnly() },
        )
    }
}
