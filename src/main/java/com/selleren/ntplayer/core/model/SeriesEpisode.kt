package com.selleren.ntplayer.core.model

/** One playable episode within a series. */
data class SeriesEpisode(
    val id: String,
    val providerEpisodeId: String,
    val parentSeriesId: String,
    val parentProviderSeriesId: String,
    val seasonNumber: Int?,
    val seasonLabel: String,
    val episodeNumber: Int?,
    val title: String,
    val containerExtension: String,
    val artwork: List<SeriesArtwork> = emptyList(),
    val details: ProviderMediaDetails? = null,
) {
    /** Container metadata remains available to playback, never to displayed diagnostics. */
    override fun toString(): String =
        "SeriesEpisode(id=<opaque>, parent=<opaque>, season=$seasonNumber, episode=$episodeNumber, " +
            "metadata=<redacted>, artwork=${artwork.size})"
}
