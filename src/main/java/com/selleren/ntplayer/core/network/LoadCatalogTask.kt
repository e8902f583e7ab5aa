/*
 * Loads a catalog by picking the client loader that matches the playlist source's type, with M3U
 * and Xtream sources each going to their own method.
 */
package com.selleren.ntplayer.core.network

import com.selleren.ntplayer.core.model.Catalog
import com.selleren.ntplayer.core.model.PlaylistSource
import kotlinx.coroutines.CoroutineScope

internal class LoadCatalogTask(
    private val source: PlaylistSource,
    private val client: ProviderClient,
) : suspend (CoroutineScope) -> Catalog {
    /**
     * The `when` expression must be exhaustive, so a new `PlaylistSource` subtype needs a branch
     * here.
     */
    override suspend fun invoke(scope: CoroutineScope): Catalog = when (source) {
        is PlaylistSource.M3u -> client.loadM3u(source)
        is PlaylistSource.Xtream -> client.loadXtream(source)
    }
}
