/*
 * Tests playback flows on the view model held by the activity. One test covers a live stream that
 * keeps failing; the other covers what follows the natural end of an episode or a movie. The first
 * test uses its own mock server and adds an M3U source through the view model. The second loads
 * the saved Xtream source, calls view model methods on the UI thread, and checks that a session id
 * allows only one follow-up play. awaitPlayerText moves the Robolectric clock while it waits, so
 * the player's retry delays can elapse.
 */
package com.selleren.ntplayer

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selleren.ntplayer.core.model.ContentKind
import com.selleren.ntplayer.core.model.PlaylistSource
import com.selleren.ntplayer.core.network.NetworkPolicy
import com.selleren.ntplayer.core.player.NaturalVodEndAction
import com.selleren.ntplayer.core.player.VodCompletionGate
import com.selleren.ntplayer.core.player.VodCompletionPolicy
import com.selleren.ntplayer.ui.NtPlayerViewModel
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowSystemClock

@RunWith(AndroidJUnit4::class)
class PlaybackJobsTest {
    @get:Rule(order = 0)
    val start = ProviderRule { base ->
        listOf(PlaylistSource.Xtream(name = "Proveedor", server = base, username = "user", password = "pass", allowInsecureHttp = true))
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Each access asks the activity's ViewModelProvider, which returns the instance already held
     * for that activity.
     */
    private val vm get() = ViewModelProvider(rule.activity)[NtPlayerViewModel::class.java]

    /** The player's own retry delays run on the device clock, which Robolectric moves only when told. */
    private fun awaitPlayerText(id: Int) = rule.waitUntil(20_000) {
        // Each check moves the device clock by 100 ms.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100))
        rule.onAllNodesWithText(string(id)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun liveChannelPlaysWithPolicyHeadersAndAFailingStreamRetriesAsThePolicySays() {
        val streams = CopyOnWriteArrayList<RecordedRequest>()
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            // Only the playlist path succeeds. Every other request, including the stream address
            // the playlist points to, is recorded and answered with 503.
            override fun dispatch(request: RecordedRequest): MockResponse = if (request.path == "/list.m3u") {
                MockResponse().setBody("#EXTM3U\n#EXTINF:-1 group-title=\"News\",Canal Uno\n${server.url("/live/1.m3u8")}\n")
            } else {
                streams += request
                MockResponse().setResponseCode(503)
            }
        }
        // The source is added through the view model on the UI thread instead of through the form.
        rule.runOnUiThread { vm.addM3u("Lista", server.url("/list.m3u").toString(), allowInsecureHttp = true) }
        rule.awaitText("Canal Uno")
        rule.onNodeWithText("Canal Uno").performClick()
        awaitPlayerText(R.string.retrying_playback)
        // The count at the first retry message is taken as the number of requests one attempt
        // makes, which may be more than one.
        val perAttempt = streams.size
        awaitPlayerText(R.string.playback_error_server_response)
        // Two automatic retries, then the message stays with the retry button.
        assertEquals(3 * perAttempt, streams.size)
        // The first stream request must carry the policy's first user agent and every media
        // header.
        assertEquals(NetworkPolicy.USER_AGENTS.first(), streams.first().getHeader("User-Agent"))
        NetworkPolicy.MEDIA_HEADERS.forEach { (name, value) -> assertEquals(value, streams.first().getHeader(name)) }
        // Leaving the app and coming back keeps the failure on screen.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText(string(R.string.playback_error_server_response)).assertExists()
        // A manual retry must send requests beyond the three automatic attempts.
        rule.onNodeWithText(string(R.string.action_retry)).performClick()
        rule.waitUntil(10_000) { streams.size > 3 * perAttempt }
        // Leaving the player returns to the channel list.
        rule.onNodeWithText(string(R.string.action_back)).performClick()
        rule.awaitText("Canal Uno")
        server.shutdown()
    }

    @Test
    fun naturalEndPlaysTheNextEpisodeOrAPickedMovieAndRefusesAStaleSession() {
        rule.onNodeWithText("Proveedor").performClick()
        // Waits on view model state instead of screen text. single() requires exactly one series
        // in the catalogue.
        rule.waitUntil(10_000) { vm.state.value.visibleSeries.isNotEmpty() }
        rule.runOnUiThread { vm.openSeries(vm.state.value.visibleSeries.single()) }
        rule.waitUntil(10_000) { vm.state.value.seriesContent != null }
        val seasons = vm.state.value.seriesContent!!.seasons
        // Plays the first season's last episode, so its next episode lies in the following season.
        rule.runOnUiThread { vm.playSeriesEpisode(seasons.first().episodes.last()) }
        val episode = vm.state.value.playing!!
        // The gate is built here only to confirm that a series episode with a next episode leads
        // to playing it.
        val atEnd = VodCompletionGate(ContentKind.SERIES).consumeNaturalEnd(episode.nextEpisode != null, false)
        assertEquals(NaturalVodEndAction.PLAY_NEXT_EPISODE, atEnd)
        // The current session id is accepted once. Playing the next episode starts a new session,
        // so the later call with the old id returns false.
        assertTrue(rule.runOnUiThread { vm.playNextEpisode(episode.sessionId) })
        assertEquals("El regreso", vm.state.value.playing!!.seriesEpisode!!.title)
        // Crossing a season boundary also moves the selected season to the second one.
        assertEquals(seasons[1].key, vm.state.value.selectedSeasonKey)
        assertFalse(rule.runOnUiThread { vm.playNextEpisode(episode.sessionId) })

        val movies = vm.state.value.loaded!!.catalog.movies
        rule.runOnUiThread { vm.play(movies.first { it.title == "El faro" }) }
        val movie = vm.state.value.playing!!
        // single() requires exactly one recommendation for this movie among the catalogue's
        // movies.
        val picked = VodCompletionPolicy.movieRecommendations(movie.entry, movies).single()
        assertEquals(
            NaturalVodEndAction.SHOW_MOVIE_RECOMMENDATIONS,
            VodCompletionGate(ContentKind.MOVIE).consumeNaturalEnd(false, hasMovieRecommendations = true),
        )
        // Picking a recommendation with the movie's session succeeds once. The repeated call with
        // the same, now stale, session returns false.
        assertTrue(rule.runOnUiThread { vm.playMovieRecommendation(movie.sessionId, picked.id) })
        assertEquals("Ruta norte", vm.state.value.playing!!.entry.title)
        assertFalse(rule.runOnUiThread { vm.playMovieRecommendation(movie.sessionId, picked.id) })
    }
}
