/*
 * Holds the saved playlist sources as an observable list seeded from the store, and writes each
 * change to the store before publishing it. Loading calls pass straight to the provider; only
 * addAndLoad, remove and clear change the list. addAndLoad saves a source only after its catalog
 * loads, so a failed load changes nothing.
 */
package com.selleren.ntplayer.data

import com.selleren.ntplayer.core.model.LoadedPlaylist
import com.selleren.ntplayer.core.model.MediaEntry
import com.selleren.ntplayer.core.model.PlaylistSource
import com.selleren.ntplayer.core.model.SeriesContent
import com.selleren.ntplayer.core.model.SeriesEntry
import com.selleren.ntplayer.core.model.SeriesEpisode
import com.selleren.ntplayer.core.network.PlaylistProvider
import com.selleren.ntplayer.core.security.PlaylistStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PlaylistRepository(
    private val store: PlaylistStore,
    private val provider: PlaylistProvider
) {
    /**
     * Read once at construction; afterwards only this class's methods update it.
     */
    private val mutableSources = MutableStateFlow(store.read())
    val sources: StateFlow<List<PlaylistSource>> = mutableSources.asStateFlow()

    suspend fun addAndLoad(source: PlaylistSource): LoadedPlaylist {
        val catalog = provider.load(source)
        // Replace any stored source with the same id and append the new one
        val updated = mutableSources.value
            .filterNot { it.id == source.id } + source
        // Writing first means a failed write leaves the published list unchanged; with [a, b] and
        // a new a, the result is [b, a].
        store.write(updated)
        mutableSources.value = updated
        return LoadedPlaylist(source, catalog)
    }

    /**
     * Loads without saving the source.
     */
    suspend fun load(source: PlaylistSource): LoadedPlaylist =
        LoadedPlaylist(source, provider.load(source))

    suspend fun loadDetails(source: PlaylistSource, entry: MediaEntry): MediaEntry =
        provider.loadDetails(source, entry)

    suspend fun loadSeriesCatalog(source: PlaylistSource.Xtream): List<SeriesEntry> =
        provider.loadSeriesCatalog(source)

    suspend fun loadSeriesContent(source: PlaylistSource.Xtream, entry: SeriesEntry): SeriesContent? =
        provider.loadSeriesContent(source, entry)

    fun playableSeriesEpisode(source: PlaylistSource.Xtream, episode: SeriesEpisode): MediaEntry? =
        provider.playableSeriesEpisode(source, episode)

    fun remove(id: String): PlaylistRemovalResult {
        // Unknown id: nothing is written and removed is false.
        if (mutableSources.value.none { it.id == id }) {
            return PlaylistRemovalResult(
                removed = false,
                remaining = mutableSources.value
            )
        }

        val updated = mutableSources.value.filterNot { it.id == id }
        // Removing the last source clears the store rather than writing an empty list.
        if (updated.isEmpty()) {
            store.clear()
        } else {
            store.write(updated)
        }
        mutableSources.value = updated
        return PlaylistRemovalResult(
            removed = true,
            remaining = updated
        )
    }

    fun clear(): Boolean {
        // Captured before clearing; the store is cleared even when already empty.
        val hadSources = mutableSources.value.isNotEmpty()
        store.clear()
        mutableSources.value = emptyList()
        return hadSources
    }
}
