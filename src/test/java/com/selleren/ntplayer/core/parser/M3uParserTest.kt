/*
 * Checks M3uParser on text playlists read through a BufferedReader, with each relative line
 * resolved against playlistUrl: how entries split into live, movies and series, what EXTINF
 * attributes contribute, which default titles and groups fill gaps, and which inputs fail the
 * whole parse with an NtPlayerException. maxEntries is 25,000 unless a test lowers it.
 */
package com.selleren.ntplayer.core.parser

import com.selleren.ntplayer.core.model.Catalog
import com.selleren.ntplayer.core.model.NtPlayerException
import com.selleren.ntplayer.core.model.NtPlayerFailure
import com.selleren.ntplayer.core.model.StreamFormat
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.BufferedReader
import java.io.StringReader

/**
 * The playlist rules: which tab an entry lands in, what its attributes give, and which input
 * fails the whole load.
 */
class M3uParserTest {
    /**
     * Relative stream lines resolve against this file's /lists/ directory.
     */
    private val playlistUrl = "http://provider.test/lists/main.m3u".toHttpUrl()

    private fun parse(text: String, maxEntries: Int = 25_000): Catalog =
        M3uParser().parse(BufferedReader(StringReader(text)), playlistUrl, maxEntries)

    private fun failure(text: String, maxEntries: Int = 25_000): NtPlayerFailure =
        assertThrows(NtPlayerException::class.java) { parse(text, maxEntries) }.failure

    @Test
    fun classifiesByDeclaredTypeThenPathThenTitleAndExtension() {
        // A declared type beats a /live/ path; /movie/ and /series/ paths, an S01E02 title, a
        // Series group, a VOD group and video extensions pick the other tabs, while "Canal 24
        // horas" stays live despite its .mp4 and Cine group.
        val catalog = parse(
            """
            #EXTM3U
            #EXTINF:-1 type="movie",Declared
            http://provider.test/live/u/p/1.ts
            #EXTINF:-1,Noticias
            live/u/p/2.ts
            #EXTINF:-1,Film
            http://provider.test/movie/u/p/42.mkv
            #EXTINF:-1,Plain film
            http://provider.test/x/f.avi
            #EXTINF:-1 group-title="VOD",Stream film
            http://provider.test/x/g.m3u8
            #EXTINF:-1,Show S01E02
            http://provider.test/x/7.mp4
            #EXTINF:-1 group-title="Series Drama",Show B
            http://provider.test/x/8.m3u8
            #EXTINF:-1,Episode path
            http://provider.test/series/u/p/77.mp4
            #EXTINF:-1 group-title="Cine",Canal 24 horas
            http://provider.test/x/9.mp4
            #EXTINF:-1,News
            http://provider.test/x/n.ts
            http://provider.test/x/plain
            """.trimIndent(),
        )

        // The bare last URL has no EXTINF and gets "Canal 11" as the eleventh entry; entries with
        // no group-title get TV.
        assertEquals(
            listOf("Noticias" to "TV", "Canal 24 horas" to "Cine", "News" to "TV", "Canal 11" to "TV"),
            catalog.live.map { it.title to it.group },
        )
        assertEquals(
            listOf("Declared", "Film", "Plain film", "Stream film"),
            catalog.movies.map { it.title },
        )
        // Only a /movie/ path yields a stream id, so the declared movie under /live/ gets none.
        assertEquals(listOf(null, "42", null, null), catalog.movies.map { it.providerStreamId })
        // .ts maps to MPEG_TS and .m3u8 to HLS, while .mkv and .avi stay AUTO.
        assertEquals(
            listOf(StreamFormat.MPEG_TS, StreamFormat.AUTO, StreamFormat.AUTO, StreamFormat.HLS),
            catalog.movies.map { it.format },
        )
        // Series entries without a group get "Series".
        assertEquals(
            listOf("Show S01E02" to "Series", "Show B" to "Series Drama", "Episode path" to "Series"),
            catalog.series.map { it.title to it.group },
        )
        assertEquals(listOf(null, null, "77"), catalog.series.map { it.providerStreamId })
        // The relative live/u/p/2.ts resolves inside /lists/.
        assertEquals(
            "http://provider.test/lists/live/u/p/2.ts",
            catalog.live.first().playbackUrl?.revealForNetworkOnly(),
        )
    }

    @Test
    fun readsQuotedAttributesAndResolvesRelativeLines() {
        // tvg-name overrides the shown title, a comma inside quotes stays in group-title, and the
        // unquoted tvg-type=movie leaves the entry live; the second EXTINF has an unclosed quote
        // and the third has no title.
        val catalog = parse(
            """
            #EXTINF:-1 tvg-name="News HD" tvg-logo="http://provider.test/l.png" group-title="A, B" series-id="abc" tvg-id="555" tvg-type=movie,Shown
            ../streams/1.ts
            #EXTINF:-1 tvg-name="Odd,Quote
            /abs/2.ts
            #EXTINF:-1 group-title="Kids"
            ?q=3
            ../streams/1.ts
            """.trimIndent(),
        )
        val entries = catalog.live

        assertEquals(4, entries.size)
        // With the quote unclosed, "Quote" after the comma becomes the title; an EXTINF without a
        // title gives "Sin título", and the bare URL gets "Canal 4" from its place.
        assertEquals(
            listOf("News HD", "Quote", "Sin título", "Canal 4"),
            entries.map { it.title },
        )
        assertEquals(listOf("A, B", "TV", "Kids", "TV"), entries.map { it.group })
        assertEquals("http://provider.test/l.png", entries[0].logoUrl)
        // seriesId comes from tvg-id "555", not from series-id "abc".
        assertEquals("555", entries[0].seriesId)
        // /abs/2.ts replaces the whole path, and a query-only line keeps the playlist path with
        // the new query.
        assertEquals(
            listOf(
                "http://provider.test/streams/1.ts",
                "http://provider.test/abs/2.ts",
                "http://provider.test/lists/main.m3u?q=3",
                "http://provider.test/streams/1.ts",
            ),
            entries.map { it.playbackUrl?.revealForNetworkOnly() },
        )
        assertEquals(24, entries[0].id.length)
        // The first and last entries share a URL and get the same 24-character id though their
        // titles and groups differ.
        assertEquals(entries[0].id, entries[3].id)
        // A byte-order mark before the first line belongs to no line.
        assertEquals(listOf("Shown"), parse("\uFEFF#EXTINF:-1,Shown\n../streams/1.ts").live.map { it.title })
    }

    @Test
    fun failsOnTooManyEntriesNoEntriesOrAnUnusableLine() {
        // One titled entry plus one bare URL make two entries.
        val two = "#EXTINF:-1,A\nhttp://provider.test/a.ts\nhttp://provider.test/b.ts\n"

        assertEquals(2, parse(two, maxEntries = 2).live.size)
        // One entry over maxEntries fails as too large.
        assertEquals(NtPlayerFailure.ResponseTooLarge, failure(two, maxEntries = 1))
        // Empty text and an EXTINF with no URL after it are both malformed.
        assertEquals(NtPlayerFailure.MalformedResponse, failure(""))
        assertEquals(NtPlayerFailure.MalformedResponse, failure("#EXTM3U\n#EXTINF:-1,Lonely\n"))
        // An ftp line fails the whole load even after valid entries.
        assertEquals(NtPlayerFailure.MalformedResponse, failure("$two\nftp://provider.test/c.ts\n"))
    }
}
