/*
 * Builds the app's long-lived objects from one Application: a single NetworkStack passes its
 * clientFor function to both the artwork loader and the provider client, and the repository pairs
 * that client with a SecurePlaylistStore.
 */
package com.selleren.ntplayer

import android.app.Application
import com.selleren.ntplayer.core.network.NetworkStack
import com.selleren.ntplayer.core.network.ProviderArtworkLoader
import com.selleren.ntplayer.core.network.ProviderClient
import com.selleren.ntplayer.core.security.SecurePlaylistStore
import com.selleren.ntplayer.data.PlaylistRepository

class AppContainer(application: Application) {
    val network = NetworkStack(application)
    val artworkLoader: ProviderArtworkLoader = ProviderArtworkLoader(network::clientFor)
    val repository: PlaylistRepository = PlaylistRepository(
        store = SecurePlaylistStore(application),
        provider = ProviderClient(network::clientFor),
    )
}
