/*
 * Names the three roles an artwork image can have for a series.
 */
package com.selleren.ntplayer.core.model

enum class SeriesArtworkRole {
    POSTER,
    BACKDROP,
    EPISODE_STILL
}
