/*
 * Checks ProviderClient against MockWebServer through NetworkStack clients: how Xtream credentials
 * travel, how HTTP statuses, bad addresses and missing consent map to NtPlayerFailure values, the
 * size caps on playlist and metadata bodies, where relative artwork resolves, and how VOD details
 * are merged and filtered. Responses are queued in the order the client asks for them, and
 * requestCount at the end of each test shows which calls stopped before reaching the network.
 */
package com.selleren.ntplayer.core.network

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selleren.ntplayer.core.model.ContentKind
import com.selleren.ntplayer.core.model.MediaEntry
import com.selleren.ntplayer.core.model.NtPlayerException
import com.selleren.ntplayer.core.model.NtPlayerFailure
import com.selleren.ntplayer.core.model.PlaylistSource
import com.selleren.ntplayer.core.model.ProviderMediaDetails
import com.selleren.ntplayer.core.model.XtreamConnectionMode
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Through the app's own NetworkStack clients; Robolectric for its context and for org.json.
 */
@RunWith(AndroidJUnit4::class)
class ProviderClientTest {
    private val server = MockWebServer()
    private val client = ProviderClient(NetworkStack(ApplicationProvider.getApplicationContext())::clientFor)
    /**
     * The server address carries a directory, a file and a query; the & in the password must be
     * percent-encoded as %26 wherever it is sent.
     */
    private val xtream = PlaylistSource.Xtream(
        name = "X",
        server = server.url("/panel/player_api.php?token=1").toString(),
        username = "viewer",
        password = "hunter2secret&",
        allowInsecureHttp = true,
    )

    /**
     * Gives the failure of an NtPlayerException thrown by block, or null when block succeeds or
     * throws anything else.
     */
    private fun failureOf(block: suspend () -> Any?): NtPlayerFailure? = runBlocking {
        (runCatching { block() }.exceptionOrNull() as? NtPlayerException)?.failure
    }

    /**
     * Builds a body of exactly bytes bytes (first, spaces, last) sent in 64 KiB chunks with no
     * Content-Length, so its size is known only by reading it; with the defaults it is a valid
     * empty JSON array.
     */
    private fun chunked(bytes: Long, first: String = "[", last: String = "]") = MockResponse().setChunkedBody(
        Buffer().writeUtf8(first).writeUtf8(" ".repeat((bytes - first.length - last.length).toInt())).writeUtf8(last),
        64 * 1024,
    )

    @After
    fun stop() = server.shutdown()

    @Test
    fun xtreamPostsCredentialsInTheBodyOrSendsThemInTheLegacyQuery() {
        repeat(2) { server.enqueue(MockResponse().setBody("#EXTINF:-1,One\nlive/1.ts\n")) }

        val catalog = runBlocking { client.load(xtream) }
        runBlocking { client.load(xtream.copy(connectionMode = XtreamConnectionMode.NATIVE_LEGACY_GET)) }

        val post = server.takeRequest()
        // The default mode posts to get.php beside player_api.php, and the address's token query
        // does not reach the path.
        assertEquals("POST" to "/panel/get.php", post.method to post.path)
        // Credentials ride in a form body, & encoded as %26, followed by the m3u_plus and m3u8
        // parameters.
        assertEquals("username=viewer&password=hunter2secret%26&type=m3u_plus&output=m3u8", post.body.readUtf8())
        val get = server.takeRequest()
        // The legacy mode sends the same parameters in the query instead.
        assertEquals(
            "GET" to "/panel/get.php?username=viewer&password=hunter2secret%26&type=m3u_plus&output=m3u8",
            get.method to get.path,
        )
        // The relative live/1.ts resolves against /panel/, the directory of the request.
        assertEquals(server.url("/panel/live/1.ts").toString(), catalog.live.single().playbackUrl?.revealForNetworkOnly())
    }

    @Test
    fun mapsStatusesAndAddressesToFailures() {
        // Six responses answer the six load calls in order.
        listOf(401, 403, 404, 500).forEach { server.enqueue(MockResponse().setResponseCode(it)) }
        server.enqueue(MockResponse().setBody(""))
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST))

        // 401 and 403 are rejected access, 404 and 500 count as network unavailable, an empty body
        // is malformed, and a dropped connection is network unavailable.
        assertEquals(
            listOf(
                NtPlayerFailure.AccessRejected,
                NtPlayerFailure.AccessRejected,
                NtPlayerFailure.NetworkUnavailable,
                NtPlayerFailure.NetworkUnavailable,
                NtPlayerFailure.MalformedResponse,
                NtPlayerFailure.NetworkUnavailable,
            ),
            List(6) { failureOf { client.load(xtream) } },
        )
        // An ftp scheme and embedded user info are refused as invalid addresses.
        assertEquals(NtPlayerFailure.InvalidAddress, failureOf { client.load(xtream.copy(server = "ftp://provider.test/")) })
        assertEquals(NtPlayerFailure.InvalidAddress, failureOf { client.load(xtream.copy(server = "http://u:p@provider.test/")) })
        // An M3U source with an http address and no consent fails for lack of consent.
        assertEquals(
            NtPlayerFailure.InsecureTransportConsentRequired,
            failureOf { client.load(PlaylistSource.M3u(name = "M", url = server.url("/list.m3u").toString())) },
        )
        // Only the six queued exchanges happened, so the three address checks sent nothing.
        assertEquals(6, server.requestCount)
    }

    @Test
    fun capsPlaylistAndMetadataBodies() {
        server.enqueue(
            MockResponse().setBody("x").setHeader("Content-Length", ProviderClient.MAX_PLAYLIST_BYTES + 1),
        )
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(chunked(ProviderClient.MAX_METADATA_BYTES))
        server.enqueue(MockResponse().setBody("""[{"category_id": "1", "category_name": "Drama"}]"""))
        server.enqueue(chunked(ProviderClient.MAX_METADATA_BYTES + 1))

        val m3u = PlaylistSource.M3u(name = "M", url = server.url("/list.m3u").toString(), allowInsecureHttp = true)
        assertEquals(NtPlayerFailure.ResponseTooLarge, failureOf { client.load(m3u) })
        // The next responses serve the two series calls; a 500 among them does not fail the first
        // call, and a body of exactly MAX_METADATA_BYTES is still read, giving an empty list.
        assertEquals(emptyList<Any>(), runBlocking { client.loadSeriesCatalog(xtream) })
        // One byte over the metadata cap fails the call as too large.
        assertEquals(NtPlayerFailure.ResponseTooLarge, failureOf { client.loadSeriesCatalog(xtream) })
        assertEquals(5, server.requestCount)
    }

    @Test
    fun relativeSeriesArtworkResolvesInsideTheServersDirectory() {
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setBody("""[{"series_id": "1", "name": "S", "cover": "images/c.png"}]"""))
        // Renames the host only in the source's address, so the expected cover address shows it is
        // built from that address.
        val named = xtream.copy(server = xtream.server.replace(server.hostName, "provider.test"))

        val artwork = runBlocking { client.loadSeriesCatalog(named) }.single().artwork.single().url
        // images/c.png lands in /panel/, the directory of the source's server path, keeping its
        // port.
        assertEquals("http://provider.test:${server.port}/panel/images/c.png", artwork.revealForArtworkLoadingOnly())
    }

    @Test
    fun detailsAreMergedAndSanitisedAndFetchedOnlyForValidIds() {
        // The details mix usable fields with values holding a web address, a token label, the
        // password or the bare username.
        server.enqueue(
            MockResponse().setBody(
                """
                {"info": {"plot": "Visit www.example.com", "genre": "Drama",
                          "original_title": "token: abc", "cast": "Ann, hunter2secret&.", "director": "viewer",
                          "releasedate": "viewer2024", "rating": "8.1"}}
                """.trimIndent(),
            ),
        )
        server.enqueue(MockResponse().setBody("[]"))
        // The entry already has a summary, a genre and an age rating, and its stream id has spaces
        // around it.
        val movie = MediaEntry(
            id = "m",
            title = "M",
            group = "G",
            kind = ContentKind.MOVIE,
            description = "Old summary",
            providerStreamId = " 42 ",
            providerDetails = ProviderMediaDetails(genre = "Old", ageRating = "PG"),
        )

        val loaded = runBlocking { client.loadDetails(xtream, movie) }

        val request = server.takeRequest().body.readUtf8()
        // The id is trimmed to 42 and sent in the form body with action get_vod_info.
        assertEquals("username=viewer&password=hunter2secret%26&action=get_vod_info&vod_id=42", request)
        val details = loaded.providerDetails!!
        // Genre takes the fetched "Drama", PG is kept from the old details, and viewer2024
        // survives though it starts with the username.
        assertEquals(listOf("Drama", "PG", "viewer2024", "8.1"), listOf(details.genre, details.ageRating, details.releaseDate, details.rating))
        // The title with a token label, the cast holding the password, the director equal to the
        // username and the plot with a web address are all dropped.
        assertEquals(listOf(null, null, null, null), listOf(details.originalTitle, details.cast, details.director, details.summary))
        // With the fetched plot dropped, the old description stays.
        assertEquals("Old summary", loaded.description)
        // The "[]" response gives no details, so the same instance comes back.
        assertSame(movie, runBlocking { client.loadDetails(xtream, movie) })
        // A non-numeric id, a live entry and an M3U source each return the entry unchanged without
        // a request, as the final count of 2 confirms.
        val odd = movie.copy(providerStreamId = "4a")
        assertSame(odd, runBlocking { client.loadDetails(xtream, odd) })
        val live = movie.copy(kind = ContentKind.LIVE)
        assertSame(live, runBlocking { client.loadDetails(xtream, live) })
        assertSame(movie, runBlocking { client.loadDetails(PlaylistSource.M3u(name = "M", url = "x"), movie) })
        assertEquals(2, server.requestCount)
    }
}
