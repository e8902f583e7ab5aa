/*
 * Hands out retry delays in order until they run out, and maps content kinds to recovery modes.
 * LIVE content always uses SEEK_TO_LIVE_EDGE.
 */
package com.selleren.ntplayer.core.player

import com.selleren.ntplayer.core.model.ContentKind

class PlaybackRecoveryPolicy(
    private val delaysMillis: List<Long> = listOf(800L, 2_000L),
) {
    private var nextAttempt = 0

    init {
        require(delaysMillis.all { it >= 0L })
    }

    /**
     * With the defaults this returns 800, then 2000, then null until one of the resets sets the
     * counter back to 0.
     */
    fun nextDelayMillis(): Long? =
        delaysMillis.getOrNull(nextAttempt)?.also { nextAttempt += 1 }

    /**
     * Does nothing; the attempt count is reset only by the two reset methods.
     */
    fun onFirstFrame() = Unit

    fun resetAfterStablePlayback() {
        nextAttempt = 0
    }

    fun resetForNewMediaOrUserRetry() {
        nextAttempt = 0
    }
}

fun recoveryModeForStall(kind: ContentKind): PlaybackRecoveryMode =
    if (kind == ContentKind.LIVE) {
        PlaybackRecoveryMode.SEEK_TO_LIVE_EDGE
    } else {
        PlaybackRecoveryMode.RETRY_CURRENT_POSITION
    }

/**
 * The suggested mode is ignored for LIVE content.
 */
fun recoveryModeForError(
    kind: ContentKind,
    suggestedMode: PlaybackRecoveryMode,
): PlaybackRecoveryMode =
    if (kind == ContentKind.LIVE) {
        PlaybackRecoveryMode.SEEK_TO_LIVE_EDGE
    } else {
        suggestedMode
    }
