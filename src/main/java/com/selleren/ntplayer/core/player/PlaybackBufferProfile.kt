/*
 * Holds Media3 buffer durations in milliseconds and rejects inconsistent sets when built.
 */
package com.selleren.ntplayer.core.player

data class PlaybackBufferProfile(
    val minBufferMillis: Int,
    val maxBufferMillis: Int,
    val startBufferMillis: Int,
    val rebufferResumeMillis: Int,
) {
    /**
     * Both thresholds must fit within the minimum, for example 4000 and 12000 within 50000.
     */
    init {
        require(minBufferMillis >= 0)
        require(maxBufferMillis >= minBufferMillis)
        require(startBufferMillis >= 0 && startBufferMillis <= minBufferMillis)
        require(rebufferResumeMillis >= 0 && rebufferResumeMillis <= minBufferMillis)
    }
}
