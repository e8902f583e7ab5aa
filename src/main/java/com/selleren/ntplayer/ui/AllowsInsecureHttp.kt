package com.selleren.ntplayer.ui

import com.selleren.ntplayer.core.model.PlaylistSource

/**
 * Artwork follows the consent its source was saved with; with no source there is none.
 */
internal fun allowsInsecureHttp(source: PlaylistSource?): Boolean = when (source) {
    is PlaylistSource.M3u -> source.allowInsecureHttp
    is PlaylistSource.Xtream -> source.allowInsecureHttp
    // With no source loaded, insecure HTTP is refused rather than assumed.
    null -> false
}
