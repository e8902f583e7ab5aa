/*
 * Tracks which candidate source is playing and whether playback may move on to the next one. A
 * startup failure advances the index only before the first frame has rendered and only while
 * sources remain. Retries clear the frame flag and keep a positive resume position until the next
 * first frame clears it.
 */
package com.selleren.ntplayer.core.player

internal class PlaybackSourceFallbackPolicy(
    sourceCount: Int
) {
    private val boundedSourceCount = sourceCount.coerceAtLeast(0)
    private var renderedFirstFrame = false

    private var currentSourceIndex = 0
    private var retryResumePositionMillis: Long? = null

    fun currentSourceIndex(): Int = currentSourceIndex

    fun onFirstFrame() {
        renderedFirstFrame = true
        retryResumePositionMillis = null
    }

    fun nextSourceAfterStartupFailure(): Int? {
        if (renderedFirstFrame) return null
        val nextIndex = currentSourceIndex + 1
        // With three sources the indexes are 0 to 2, so from index 2 the next index is 3, which
        // returns null and leaves the index unchanged.
        if (nextIndex >= boundedSourceCount) return null
        currentSourceIndex = nextIndex
        return nextIndex
    }

    fun retryCurrentSource(resumePositionMillis: Long? = null) {
        renderedFirstFrame = false
        // Zero, negative or null positions are all stored as null.
        retryResumePositionMillis = resumePositionMillis?.takeIf { it > 0L }
    }

    fun restartFromPrimary(resumePositionMillis: Long? = null) {
        currentSourceIndex = 0
        renderedFirstFrame = false
        retryResumePositionMillis = resumePositionMillis?.takeIf { it > 0L }
    }

    fun retryResumePositionMillis(): Long? = retryResumePositionMillis
}
