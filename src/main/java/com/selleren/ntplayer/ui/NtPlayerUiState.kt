/*
 * Immutable screen state for the player UI, whose defaults describe an idle, empty screen before
 * any playlist is loaded.
 */
package com.selleren.ntplayer.ui

import com.selleren.ntplayer.core.model.ContentKind
import com.selleren.ntplayer.core.model.LoadedPlaylist
import com.selleren.ntplayer.core.model.MediaEntry
import com.selleren.ntplayer.core.model.PlaylistSource
import com.selleren.ntplayer.core.model.SeriesContent
import com.selleren.ntplayer.core.model.SeriesEntry

data class NtPlayerUiState(
    val sources: List<PlaylistSource> = emptyList(),
    val loaded: LoadedPlaylist? = null,
    val selectedKind: ContentKind = ContentKind.LIVE,
    val selectedEntry: MediaEntry? = null,
    val detailsLoading: Boolean = false,
    val detailsMessage: UiText? = null,
    val selectedSeries: SeriesEntry? = null,
    val seriesContent: SeriesContent? = null,
    val selectedSeasonKey: String? = null,
    val seriesCatalogLoading: Boolean = false,
    val seriesDetailsLoading: Boolean = false,
    val seriesMessage: UiText? = null,
    val playing: PlayingMedia? = null,
    val showAddSource: Boolean = false,
    val loading: Boolean = false,
    val error: UiText? = null,
    val searchQuery: String = "",
) {
    /**
     * Recomputed on every read rather than stored; a null loaded playlist or catalog gives an
     * empty list.
     */
    val visibleEntries: List<MediaEntry>
        get() = when (selectedKind) {
            ContentKind.LIVE -> loaded?.catalog?.live.orEmpty()
            ContentKind.MOVIE -> loaded?.catalog?.movies.orEmpty()
            // Under SERIES this still yields flat media entries from catalog.series, while series
            // objects come separately through visibleSeries.
            ContentKind.SERIES -> loaded?.catalog?.series.orEmpty()
        }

    /**
     * Independent of selectedKind, so it returns nativeSeries whatever kind is selected.
     */
    val visibleSeries: List<SeriesEntry>
        get() = loaded?.catalog?.nativeSeries.orEmpty()
}
