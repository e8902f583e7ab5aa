package com.selleren.ntplayer.ui

import com.selleren.ntplayer.core.model.PlaylistSource

/**
 * Applies the persisted source list to the UI state.
 */
internal class SavedSourcesCollector(
    private val model: NtPlayerViewModel,
) : suspend (List<PlaylistSource>) -> Unit {
    /**
     * Each emission replaces the whole source list. showAddSource can only turn on here, never
     * off.
     */
    override suspend fun invoke(sources: List<PlaylistSource>) {
        // The primary-source prompt stays pending only while no source is saved and no playlist
        // has been loaded yet; an already loaded playlist suppresses it. A form the user opened
        // stays open.
        model.mutableState.value = model.mutableState.value.copy(
            sources = sources,
            showAddSource = model.mutableState.value.showAddSource ||
                sources.isEmpty() && model.mutableState.value.loaded == null,
        )
    }
}
