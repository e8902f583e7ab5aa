/*
 * Holds fixed timing limits for startup and rebuffering, chosen by content kind: live content gets
 * shorter limits than movies and series.
 */
package com.selleren.ntplayer.core.player

import com.selleren.ntplayer.core.model.ContentKind

internal object PlaybackStartupPolicy {
    private const val LiveStartupTimeoutMillis = 60_000L
    private const val VodStartupTimeoutMillis = 120_000L
    private const val LiveRebufferTimeoutMillis = 45_000L
    private const val VodRebufferTimeoutMillis = 75_000L

    const val PROGRESS_SAMPLE_MILLIS = 5_000L
    const val SLOW_START_NOTICE_MILLIS = 15_000L
    const val STABLE_PLAYBACK_MILLIS = 60_000L

    /**
     * The when has no else branch, so a new ContentKind value will not compile until it is given a
     * timeout here.
     */
    fun timeoutMillis(kind: ContentKind): Long =
        when (kind) {
            ContentKind.LIVE -> LiveStartupTimeoutMillis
            ContentKind.MOVIE, ContentKind.SERIES -> VodStartupTimeoutMillis
        }

    fun rebufferTimeoutMillis(kind: ContentKind): Long =
        when (kind) {
            ContentKind.LIVE -> LiveRebufferTimeoutMillis
            ContentKind.MOVIE, ContentKind.SERIES -> VodRebufferTimeoutMillis
        }
}
