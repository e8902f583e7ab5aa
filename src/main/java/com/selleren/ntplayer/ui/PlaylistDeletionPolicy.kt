/*
 * Decides what a source deletion leaves behind, removing every source with the deleted id and
 * choosing the next source to load.
 */
package com.selleren.ntplayer.ui

import com.selleren.ntplayer.core.model.PlaylistSource

object PlaylistDeletionPolicy {
    /**
     * Resolves which sources remain after deleting [deletedId] and which source
     * should be loaded next. An unknown identifier removes nothing.
     */
    fun resolve(
        sources: List<PlaylistSource>,
        deletedId: String,
        activeSourceId: String?,
    ): PlaylistDeletionDecision {
        val originalIndex = sources.indexOfFirst { source -> source.id == deletedId }
        if (originalIndex < 0) {
            // Unknown id: the list is unchanged and the active source, if present, stays.
            return PlaylistDeletionDecision(
                removed = false,
                remaining = sources,
                sourceToLoad = sources.firstOrNull { source ->
                    source.id == activeSourceId
                },
            )
        }

        val remaining = sources.filterNot { source -> source.id == deletedId }
        val sourceToLoad = when {
            activeSourceId == null -> null
            // Another source was active, so it stays selected if still listed.
            activeSourceId != deletedId -> remaining.firstOrNull { source ->
                source.id == activeSourceId
            }
            // Active source was deleted: load whichever source slid into its index, or the new
            // last one; deleting index 2 of 3 loads remaining[1].
            remaining.isEmpty() -> null
            else -> remaining[originalIndex.coerceAtMost(remaining.lastIndex)]
        }
        return PlaylistDeletionDecision(
            removed = true,
            remaining = remaining,
            sourceToLoad = sourceToLoad,
        )
    }
}
