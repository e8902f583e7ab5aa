/*
 * Checks ProviderCompatibilityInterceptor's User-Agent handling against a server that answers 200
 * only for agents in accepted and 403 otherwise. The interceptor probes agents A, B and C,
 * remembers the agent it used last for later requests, and after a round where every agent fails
 * waits 100 ns on the injected clock now before probing again. POST requests and those tagged
 * SingleAttemptSensitiveRequest get one attempt under the remembered agent.
 */
package com.selleren.ntplayer.core.network

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The provider stand-in here accepts only the agents in [accepted]; the clock is the test's.
 */
class ProviderCompatibilityInterceptorTest {
    private val server = MockWebServer()
    private val received = CopyOnWriteArrayList<RecordedRequest>()
    private var accepted = setOf("B")
    /**
     * The injected clock; tests move it by hand to cross the 100 ns cooldown.
     */
    private var now = 0L
    private val client = OkHttpClient.Builder()
        .addInterceptor(ProviderCompatibilityInterceptor(listOf("A", "B", "C"), rejectionProbeCooldownNanos = 100, nanoTime = { now }))
        .build()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                received += request
                return MockResponse().setResponseCode(if (request.getHeader("User-Agent") in accepted) 200 else 403)
            }
        }
    }

    /** Sends one request and gives its status and the agents the server saw, in order. */
    private fun send(method: String = "GET", sensitive: Boolean = false): Pair<Int, List<String?>> {
        // received is cleared so each result lists only this request's attempts.
        received.clear()
        val request = Request.Builder()
            .url(server.url("/get.php"))
            .header("Referer", "https://elsewhere.example/")
            .method(method, if (method == "POST") "a=1".toRequestBody() else null)
            .apply { if (sensitive) tag(SingleAttemptSensitiveRequest::class.java, SingleAttemptSensitiveRequest) }
            .build()
        val code = client.newCall(request).execute().use { it.code }
        return code to received.map { it.getHeader("User-Agent") }
    }

    @After
    fun stop() = server.shutdown()

    @Test
    fun probesAgentsInOrderKeepsTheAcceptedOneAndReprobesWhenItIsRejected() {
        // A is refused and B succeeds; every attempt went out with identity encoding and no
        // Referer.
        assertEquals(200 to listOf("A", "B"), send())
        assertTrue(received.all { it.getHeader("Accept-Encoding") == "identity" && it.getHeader("Referer") == null })
        // B is remembered and tried first.
        assertEquals(200 to listOf("B"), send())
        accepted = setOf("C")
        // B now fails, so the remaining agents follow in list order, A then C.
        assertEquals(200 to listOf("B", "A", "C"), send())
        assertEquals(200 to listOf("C"), send())
    }

    @Test
    fun unsafeOrSingleAttemptRequestsAreSentOnceUnderTheKnownAgent() {
        // With A still the known agent, the POST and the tagged request each get one refused
        // attempt instead of a probe.
        assertEquals(403 to listOf("A"), send(method = "POST"))
        assertEquals(403 to listOf("A"), send(sensitive = true))
        assertEquals(200 to listOf("A", "B"), send())
        // Once a GET has found B, a POST goes straight to B.
        assertEquals(200 to listOf("B"), send(method = "POST"))
    }

    @Test
    fun afterEveryAgentIsRejectedTheOriginCoolsDownBeforeProbingAgain() {
        accepted = emptySet()

        // All three are refused: C, tried last, becomes the known agent and the cooldown starts at
        // 0.
        assertEquals(403 to listOf("A", "B", "C"), send())
        // Within the cooldown only C is sent.
        assertEquals(403 to listOf("C"), send())
        now = 100
        // At 100 the cooldown has passed, so probing starts with C, then A and B; all fail, B is
        // last and a new cooldown begins at 100.
        assertEquals(403 to listOf("C", "A", "B"), send())
        accepted = setOf("B")
        // Still within that new cooldown, only B is sent, and it is now accepted.
        assertEquals(200 to listOf("B"), send())
    }
}
