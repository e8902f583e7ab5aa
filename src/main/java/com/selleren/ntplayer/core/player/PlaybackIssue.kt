/*
 * The error shown to the user, with an optional suggested recovery.
 */
package com.selleren.ntplayer.core.player

import com.selleren.ntplayer.core.network.PlaybackMessageKey

data class PlaybackIssue(
    val messageKey: PlaybackMessageKey,
    val recoveryMode: PlaybackRecoveryMode?,
)
