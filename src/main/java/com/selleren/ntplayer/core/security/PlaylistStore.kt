package com.selleren.ntplayer.core.security

import com.selleren.ntplayer.core.model.PlaylistSource

/**
 * Where PlaylistRepository keeps the saved sources; the whole list is read and written at once.
 */
interface PlaylistStore {
    fun read(): List<PlaylistSource>

    /**
     * Replaces the stored list as a whole; nothing is merged with what was saved before.
     */
    fun write(sources: List<PlaylistSource>)

    fun clear()
}
