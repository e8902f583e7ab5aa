/*
 * Pairs one artwork URL with the role it plays for a series.
 */
package com.selleren.ntplayer.core.model

data class SeriesArtwork(
    val role: SeriesArtworkRole,
    val url: PrivateArtworkUrl
)
