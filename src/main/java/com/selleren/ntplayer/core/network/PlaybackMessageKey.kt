package com.selleren.ntplayer.core.network

/** Stable, non-null causes that the UI can localize without parsing Throwable text. */
enum class PlaybackMessageKey {
    /**
     * The UI maps these constants to messages, so renaming one breaks that mapping.
     */
    BEHIND_LIVE_WINDOW,
    ACCESS_REJECTED,
    SERVER_RESPONSE,
    NETWORK,
    DECODING,
    UNKNOWN,
}
