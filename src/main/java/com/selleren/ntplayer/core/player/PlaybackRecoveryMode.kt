/*
 * How playback should resume after a stall or an error.
 */
package com.selleren.ntplayer.core.player

enum class PlaybackRecoveryMode {
    RETRY_CURRENT_POSITION,
    SEEK_TO_LIVE_EDGE,
}
