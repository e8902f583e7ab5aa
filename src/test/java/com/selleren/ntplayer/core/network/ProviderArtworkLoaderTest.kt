/*
 * Checks ProviderArtworkLoader over the app's NetworkStack clients: a successful image is fetched
 * once and then returned as the same object from memory until clearMemoryCache, while failed loads
 * return null and leave nothing cached. MockWebServer counts requests, so each requestCount
 * assertion shows whether a load reached the network.
 */
package com.selleren.ntplayer.core.network

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selleren.ntplayer.core.model.PrivateArtworkUrl
import com.selleren.ntplayer.stubs.provider.ProviderPlaceholders
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ProviderArtworkLoaderTest {
    private val server = MockWebServer()
    private val loader = ProviderArtworkLoader(NetworkStack(ApplicationProvider.getApplicationContext())::clientFor)
    private val poster = PrivateArtworkUrl(server.url("/poster.png").toString())

    /**
     * Every response carries the placeholder image bytes generated for "poster".
     */
    private fun png() = MockResponse().setBody(Buffer().write(ProviderPlaceholders.png("poster")))

    /**
     * Each load uses the same address, source id and size 256, so only the consent flag varies
     * between calls.
     */
    private fun load(allowInsecureHttp: Boolean = true) = runBlocking { loader.load(poster, "source-1", allowInsecureHttp, 256) }

    @After
    fun stop() = server.shutdown()

    @Test
    fun loadsOnceThenServesFromMemoryUntilCleared() {
        // Two responses are queued, but only one is consumed before the cache is cleared.
        repeat(2) { server.enqueue(png()) }

        val first = load()

        assertNotNull(first)
        // assertSame shows the second load returns the very object from memory, not a fresh
        // decode.
        assertSame(first, load())
        assertEquals(1, server.requestCount)
        loader.clearMemoryCache()
        assertNotNull(load())
        assertEquals(2, server.requestCount)
    }

    @Test
    fun failuresGiveNullAndAreNotCached() {
        server.enqueue(MockResponse().setResponseCode(404))
        server.enqueue(png())

        // The 404 gives null and consumes the first queued response.
        assertNull(load())
        // Without the source's consent the cleartext gate refuses the address before any request.
        assertNull(load(allowInsecureHttp = false))
        assertEquals(1, server.requestCount)
        // The earlier 404 was not cached, so this load fetches again and gets the image.
        assertNotNull(load())
    }
}
