/*
 * Checks that CleartextGateInterceptor, added first, refuses plain http without consent before any
 * later interceptor runs, and lets https and consented http through. A second interceptor records
 * each scheme it sees and passes only http on to MockWebServer, so the server's request count
 * shows which calls left the client.
 */
package com.selleren.ntplayer.core.network

import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CleartextGateInterceptorTest {
    private val server = MockWebServer()
    /**
     * Schemes seen by the recording interceptor, accumulated across all calls in a test.
     */
    private val reached = mutableListOf<String>()

    /**
     * A later interceptor answers https itself, so the scheme rule is seen without a TLS server.
     */
    private fun client(consent: Boolean) = OkHttpClient.Builder()
        .addInterceptor(CleartextGateInterceptor(consent))
        .addInterceptor { chain ->
            reached += chain.request().url.scheme
            if (chain.request().url.isHttps) {
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(204).message("")
                    .body("".toResponseBody()).build()
            } else {
                chain.proceed(chain.request())
            }
        }
        .build()

    /**
     * Returns only the status code; use closes the response.
     */
    private fun call(consent: Boolean, url: String) =
        client(consent).newCall(Request.Builder().url(url).build()).execute().use { it.code }

    @After
    fun stop() = server.shutdown()

    @Test
    fun refusesHttpWithoutConsentBeforeAnyLaterStep() {
        server.enqueue(MockResponse())
        val http = server.url("/list.m3u").toString()

        // execute throws and reached stays empty, so the refusal happened before the recorder.
        assertThrows(CleartextConsentRequiredException::class.java) { call(consent = false, http) }
        assertEquals(emptyList<String>(), reached)
        // https passes the gate without consent and gets the recorder's local 204.
        assertEquals(204, call(consent = false, "https://provider.test/list.m3u"))
        assertEquals(200, call(consent = true, http))
        assertEquals(listOf("https", "http"), reached)
        // Only the consented http call reached the server.
        assertEquals(1, server.requestCount)
    }
}
