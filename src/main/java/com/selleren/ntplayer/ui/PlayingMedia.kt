/*
 * Describes current playback: entry, protected address, insecure-HTTP permission, a session id
 * defaulting to 0, and optional current and next series episodes.
 */
package com.selleren.ntplayer.ui

import com.selleren.ntplayer.core.model.MediaEntry
import com.selleren.ntplayer.core.model.SeriesEpisode
import com.selleren.ntplayer.core.player.ProtectedMediaAddress

data class PlayingMedia(
    val entry: MediaEntry,
    val address: ProtectedMediaAddress,
    val allowInsecureHttp: Boolean,
    val sessionId: Long = 0L,
    val seriesEpisode: SeriesEpisode? = null,
    val nextEpisode: SeriesEpisode? = null,
)
