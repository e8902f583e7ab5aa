/*
 * Carries one scheduled playback retry: sequence, millisecond delay and recovery mode.
 */
package com.selleren.ntplayer.ui

import com.selleren.ntplayer.core.player.PlaybackRecoveryMode

internal data class PendingPlaybackRetry(
    val sequence: Int,
    val delayMillis: Long,
    val mode: PlaybackRecoveryMode,
)
