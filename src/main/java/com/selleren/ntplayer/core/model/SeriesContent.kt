/*
 * Groups a series with its seasons, exposing a flattened episode list.
 */
package com.selleren.ntplayer.core.model

data class SeriesContent(
    val series: SeriesEntry,
    val seasons: List<SeriesSeason>
) {
    /**
     * Rebuilt on each access by joining every season's episodes in season order.
     */
    val episodes: List<SeriesEpisode>
        get() = seasons.flatMap { season -> season.episodes }

    /**
     * Shows only counts, keeping series metadata out of the string form.
     */
    override fun toString(): String =
        "SeriesContent(series=<redacted>, seasons=${seasons.size}, episodes=${episodes.size})"
}
