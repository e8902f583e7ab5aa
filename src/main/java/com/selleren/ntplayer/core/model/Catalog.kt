/*
 * Groups a playlist's entries by kind, with native series kept as SeriesEntry values apart from
 * series media entries.
 */
package com.selleren.ntplayer.core.model

data class Catalog(
    val live: List<MediaEntry> = emptyList(),
    val movies: List<MediaEntry> = emptyList(),
    val series: List<MediaEntry> = emptyList(),
    val nativeSeries: List<SeriesEntry> = emptyList()
) {
    val isEmpty: Boolean
        get() = live.isEmpty() &&
            movies.isEmpty() &&
            series.isEmpty() &&
            nativeSeries.isEmpty()
}
