/*
 * Rewrites each outgoing request with a chosen User-Agent, identity encoding and no Referer. It
 * learns, per scheme, host and port, which agent the server does not answer with 401 or 403. The
 * first replayable GET or HEAD to an origin probes the agents in order under a per-origin lock.
 * Later requests reuse the learned agent and probe the other agents only when that agent is
 * rejected. When every candidate is rejected, the last one is stored anyway and a cooldown blocks
 * probing until it expires; any accepted response clears that cooldown.
 */
package com.selleren.ntplayer.core.network

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

internal class ProviderCompatibilityInterceptor(
    private val userAgents: List<String> = NetworkPolicy.USER_AGENTS,
    private val rejectionProbeCooldownNanos: Long = TimeUnit.SECONDS.toNanos(30),
    private val nanoTime: () -> Long = System::nanoTime,
) : Interceptor {
    /**
     * Holds the last agent that got an answer other than 401 or 403, or the last agent tried when
     * all were rejected; it is shared by every thread using this interceptor.
     */
    private val preferredAgentByOrigin = ConcurrentHashMap<Origin, String>()
    /**
     * Holds a deadline in nanoTime units before which no probing happens for the origin; remember
     * removes it.
     */
    private val retryProbeAtByOrigin = ConcurrentHashMap<Origin, Long>()
    // Serializes identity probes per origin so concurrent requests to the same
    // origin do not probe user agents in parallel.
    private val probeLockByOrigin = ConcurrentHashMap<Origin, Any>()

    init {
        // An empty list would give probeCandidates nothing to try and would make first() throw.
        require(userAgents.isNotEmpty())
        require(rejectionProbeCooldownNanos >= 0L)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val origin = Origin(
            scheme = originalRequest.url.scheme,
            host = originalRequest.url.host,
            port = originalRequest.url.port,
        )
        val preferredAgent = preferredAgentByOrigin[origin]
        // Unsafe methods and explicitly single-attempt requests must never be
        // replayed under another identity. Keep them on the already-known-good
        // identity when available.
        val idempotent = originalRequest.method == "GET" || originalRequest.method == "HEAD"
        // Requests tagged with SingleAttemptSensitiveRequest are excluded even when they are GET
        // or HEAD.
        val replayable = idempotent && originalRequest.tag(SingleAttemptSensitiveRequest::class.java) == null
        // These requests get exactly one attempt, using the learned agent or, if none is known
        // yet, the first configured agent.
        if (!replayable || isCoolingDown(origin)) {
            return proceedAndRemember(
                chain = chain,
                originalRequest = originalRequest,
                origin = origin,
                userAgent = preferredAgent ?: userAgents.first(),
            )
        }

        if (preferredAgent == null) {
            return initialProbeSingleFlight(chain, originalRequest, origin)
        }

        val preferredResponse = proceed(chain, originalRequest, preferredAgent)
        if (!preferredResponse.isAuthenticationRejection()) {
            // Stores the agent read back from the sent request, which is preferredAgent unless a
            // later interceptor rewrote the header.
            remember(
                origin = origin,
                userAgent = preferredResponse.request.header("User-Agent"),
            )
            return preferredResponse
        }
        // Another thread may have started a cooldown while this request was in flight; in that
        // case the rejection is returned without probing.
        if (isCoolingDown(origin)) return preferredResponse
        return retryRejectedSingleFlight(
            chain = chain,
            originalRequest = originalRequest,
            origin = origin,
            rejectedAgent = preferredAgent,
            rejectedResponse = preferredResponse,
        )
    }

    private fun initialProbeSingleFlight(
        chain: Interceptor.Chain,
        originalRequest: Request,
        origin: Origin,
    ): Response {
        // computeIfAbsent gives every thread the same lock object for a given origin.
        val probeLock = probeLockByOrigin.computeIfAbsent(origin) { Any() }
        val learnedAgent = synchronized(probeLock) {
            // Rechecked inside the lock: if another thread finished probing while this one waited,
            // its agent is used; otherwise this thread probes every agent while holding the lock
            // and returns from the method directly.
            preferredAgentByOrigin[origin]
                ?: return probeCandidates(chain, originalRequest, origin, userAgents)
        }
        // An agent learned by a concurrent probe is used outside the lock.
        return proceedAndRemember(chain, originalRequest, origin, learnedAgent)
    }

    private fun retryRejectedSingleFlight(
        chain: Interceptor.Chain,
        originalRequest: Request,
        origin: Origin,
        rejectedAgent: String,
        rejectedResponse: Response,
    ): Response {
        val probeLock = probeLockByOrigin.computeIfAbsent(origin) { Any() }
        val learnedSinceRequest = synchronized(probeLock) {
            val learnedAgent = preferredAgentByOrigin[origin]
            // If a different agent was learned meanwhile, or another prober set a cooldown, this
            // thread does not probe again and retries once with the stored agent.
            if (learnedAgent != null && (
                    learnedAgent != rejectedAgent || isCoolingDown(origin)
                )
            ) {
                return@synchronized learnedAgent
            }

            // For example, agents [A, B, C] with A rejected give [B, C], which are tried in that
            // order.
            val alternateAgents = userAgents.filter { userAgent -> userAgent != rejectedAgent }
            // With only one configured agent there is nothing to switch to, so the rejected agent
            // is kept and the cooldown starts.
            if (alternateAgents.isEmpty()) {
                preferredAgentByOrigin[origin] = rejectedAgent
                retryProbeAtByOrigin[origin] = nanoTime() + rejectionProbeCooldownNanos
                return rejectedResponse
            }

            // Closed before probing to release its body, because the caller only receives a
            // probe's response.
            rejectedResponse.close()
            return probeCandidates(chain, originalRequest, origin, alternateAgents)
        }
        rejectedResponse.close()
        return proceedAndRemember(chain, originalRequest, origin, learnedSinceRequest)
    }

    private fun probeCandidates(
        chain: Interceptor.Chain,
        originalRequest: Request,
        origin: Origin,
        candidates: List<String>,
    ): Response {
        candidates.forEachIndexed { index, userAgent ->
            val response = proceed(chain, originalRequest, userAgent)
            if (!response.isAuthenticationRejection()) {
                remember(origin, userAgent)
                return response
            }
            // For example, if candidates [B, C] are both rejected, C becomes preferred, the
            // cooldown starts and C's response is returned open; B's response is closed.
            if (index == candidates.lastIndex) {
                preferredAgentByOrigin[origin] = userAgent
                retryProbeAtByOrigin[origin] = nanoTime() + rejectionProbeCooldownNanos
                return response
            }
            response.close()
        }
        // Reached only with an empty candidate list, which init and the alternateAgents check both
        // prevent.
        error("At least one compatibility identity is required")
    }

    private fun proceedAndRemember(
        chain: Interceptor.Chain,
        originalRequest: Request,
        origin: Origin,
        userAgent: String,
    ): Response {
        val response = proceed(chain, originalRequest, userAgent)
        if (!response.isAuthenticationRejection()) {
            remember(
                origin = origin,
                userAgent = response.request.header("User-Agent"),
            )
        }
        return response
    }

    private fun isCoolingDown(origin: Origin): Boolean {
        val retryProbeAt = retryProbeAtByOrigin[origin] ?: return false
        // For example, with a 30 s cooldown set at nanoTime 1_000, probing resumes once nanoTime
        // reaches 1_000 + 30_000_000_000.
        return nanoTime() < retryProbeAt
    }

    private fun proceed(
        chain: Interceptor.Chain,
        originalRequest: Request,
        userAgent: String,
    ): Response {
        // header() replaces any existing value instead of adding a second one.
        val compatibleRequest = originalRequest.newBuilder()
            .header("User-Agent", userAgent)
            // Explicitly asking for identity prevents OkHttp transparent gzip
            // from changing bytes before Media3 indexes or probes the stream.
            .header("Accept", "*/*")
            .header("Accept-Encoding", "identity")
            // Never forward a Referer to the provider.
            .removeHeader("Referer")
            .build()
        return chain.proceed(compatibleRequest)
    }

    private fun remember(origin: Origin, userAgent: String?) {
        // A missing header leaves the stored state unchanged.
        if (userAgent == null) return
        preferredAgentByOrigin[origin] = userAgent
        // A success clears any pending cooldown, so the next rejection may probe again.
        retryProbeAtByOrigin.remove(origin)
    }

    private fun Response.isAuthenticationRejection(): Boolean {
        // Only 401 and 403 lead to switching agents; other error statuses are passed straight
        // through.
        return code == 401 || code == 403
    }

    /**
     * Equality uses all three fields, so http and https to the same host keep separate agents.
     */
    private data class Origin(
        val scheme: String,
        val host: String,
        val port: Int,
    )
}
