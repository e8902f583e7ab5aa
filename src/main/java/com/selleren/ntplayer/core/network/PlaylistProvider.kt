/*
 * Contract for turning a playlist source into a catalog and filling in entry details; series calls
 * accept only Xtream sources.
 */
package com.selleren.ntplayer.core.network

import com.selleren.ntplayer.core.model.Catalog
import com.selleren.ntplayer.core.model.MediaEntry
import com.selleren.ntplayer.core.model.PlaylistSource
import com.selleren.ntplayer.core.model.SeriesContent
import com.selleren.ntplayer.core.model.SeriesEntry
import com.selleren.ntplayer.core.model.SeriesEpisode

interface PlaylistProvider {
    suspend fun load(source: PlaylistSource): Catalog

    suspend fun loadDetails(
        source: PlaylistSource,
        entry: MediaEntry,
    ): MediaEntry

    suspend fun loadSeriesCatalog(source: PlaylistSource.Xtream): List<SeriesEntry>

    /**
     * A null result is a legal outcome callers must handle; the episode-to-entry mapping below is
     * a plain, non-suspending call.
     */
    suspend fun loadSeriesContent(
        source: PlaylistSource.Xtream,
        entry: SeriesEntry,
    ): SeriesContent?

    fun playableSeriesEpisode(
        source: PlaylistSource.Xtream,
        episode: SeriesEpisode,
    ): MediaEntry?
}
