/*
 * Reports whether a removal happened and which sources remain stored.
 */
package com.selleren.ntplayer.data

import com.selleren.ntplayer.core.model.PlaylistSource

data class PlaylistRemovalResult(
    val removed: Boolean,
    val remaining: List<PlaylistSource>
)
