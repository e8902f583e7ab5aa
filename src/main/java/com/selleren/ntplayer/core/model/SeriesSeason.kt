/*
 * Season grouping of episodes whose toString hides the key and reports only counts.
 */
package com.selleren.ntplayer.core.model

data class SeriesSeason(
    val key: String,
    val number: Int?,
    val title: String,
    val episodes: List<SeriesEpisode>,
) {
    override fun toString(): String = "SeriesSeason(key=<redacted>, number=$number, episodes=${episodes.size})"
}
