@file:JvmName("PlaybackRecoveryPolicyKt")

package com.selleren.ntplayer.core.player

import com.selleren.ntplayer.core.model.ContentKind

/**
 * Stalls on live content jump to the live edge, while VOD retries from the current position.
 */
fun recoveryModeForStall(kind: ContentKind): PlaybackRecoveryMode =
    if (kind == ContentKind.LIVE) {
        PlaybackRecoveryMode.SEEK_TO_LIVE_EDGE
    } else {
        PlaybackRecoveryMode.RETRY_CURRENT_POSITION
    }

/**
 * For live content the suggested mode is ignored and the live edge is always chosen.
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
