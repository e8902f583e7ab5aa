/*
 * The ways a video-on-demand title can end once it finishes.
 */
package com.selleren.ntplayer.core.player

enum class NaturalVodEndAction {
    PLAY_NEXT_EPISODE,
    SHOW_MOVIE_RECOMMENDATIONS,
    STAY_ON_FINAL_FRAME,
}
