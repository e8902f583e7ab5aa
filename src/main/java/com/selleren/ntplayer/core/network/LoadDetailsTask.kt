/*
 * Fills in provider details for a media entry, making a request only when the source is Xtream and
 * the entry is not live.
 */
package com.selleren.ntplayer.core.network

import com.selleren.ntplayer.core.model.ContentKind
import com.selleren.ntplayer.core.model.MediaEntry
import com.selleren.ntplayer.core.model.PlaylistSource
import kotlinx.coroutines.CoroutineScope

internal class LoadDetailsTask(
    private val source: PlaylistSource,
    private val entry: MediaEntry,
    private val client: ProviderClient,
) : suspend (CoroutineScope) -> MediaEntry {
    override suspend fun invoke(scope: CoroutineScope): MediaEntry = when {
        // For example, a LIVE channel from an Xtream source, or any M3U entry, comes back
        // unchanged with no request.
        source is PlaylistSource.Xtream && entry.kind != ContentKind.LIVE ->
            client.loadXtreamDetails(source, entry)

        else -> entry
    }
}
