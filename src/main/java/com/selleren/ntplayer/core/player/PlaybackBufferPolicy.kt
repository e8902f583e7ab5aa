/*
 * Maps each content kind to fixed buffer durations. LIVE keeps a flat 50-second window and starts
 * after 1 second, while MOVIE and SERIES buffer up to 75 seconds and wait longer. The when has no
 * else, so a new kind must be added here.
 */
package com.selleren.ntplayer.core.player

import com.selleren.ntplayer.core.model.ContentKind

object PlaybackBufferPolicy {
    fun profile(kind: ContentKind): PlaybackBufferProfile = when (kind) {
        ContentKind.LIVE -> PlaybackBufferProfile(
            minBufferMillis = 50_000,
            maxBufferMillis = 50_000,
            startBufferMillis = 1_000,
            rebufferResumeMillis = 2_000,
        )
        ContentKind.MOVIE,
        ContentKind.SERIES,
        -> PlaybackBufferProfile(
            minBufferMillis = 50_000,
            maxBufferMillis = 75_000,
            startBufferMillis = 4_000,
            rebufferResumeMillis = 12_000,
        )
    }
}
