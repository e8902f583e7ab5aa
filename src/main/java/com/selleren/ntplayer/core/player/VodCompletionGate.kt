/*
 * Turns a natural end of playback into one follow-up action, based on the kind fixed at
 * construction and the flags passed on each call.
 */
package com.selleren.ntplayer.core.player

import com.selleren.ntplayer.core.model.ContentKind

/** Consumes a natural-ending callback at most once for non-live content. */
internal class VodCompletionGate(private val kind: ContentKind) {
    private var consumed = false

    fun consumeNaturalEnd(
        hasNextEpisode: Boolean,
        hasMovieRecommendations: Boolean
    ): NaturalVodEndAction? {
        // Live never sets consumed, so it gets null on every call.
        if (consumed || kind == ContentKind.LIVE) return null
        consumed = true
        return when {
            // A movie with a next episode or a series with recommendations falls through to
            // STAY_ON_FINAL_FRAME.
            kind == ContentKind.SERIES && hasNextEpisode -> NaturalVodEndAction.PLAY_NEXT_EPISODE
            kind == ContentKind.MOVIE && hasMovieRecommendations -> NaturalVodEndAction.SHOW_MOVIE_RECOMMENDATIONS
            else -> NaturalVodEndAction.STAY_ON_FINAL_FRAME
        }
    }
}
