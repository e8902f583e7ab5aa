/*
 * Outcome of deleting a source: removed flag, remaining sources, nullable source to load.
 */
package com.selleren.ntplayer.ui

import com.selleren.ntplayer.core.model.PlaylistSource

data class PlaylistDeletionDecision(
    val removed: Boolean,
    val remaining: List<PlaylistSource>,
    val sourceToLoad: PlaylistSource?,
)
