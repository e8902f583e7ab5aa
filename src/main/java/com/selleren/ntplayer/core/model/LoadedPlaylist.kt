/*
 * Pairs a playlist source with its catalog of entries.
 */
package com.selleren.ntplayer.core.model

data class LoadedPlaylist(
    val source: PlaylistSource,
    val catalog: Catalog
)
