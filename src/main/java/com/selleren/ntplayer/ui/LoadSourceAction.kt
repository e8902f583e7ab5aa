package com.selleren.ntplayer.ui

import com.selleren.ntplayer.core.model.PlaylistSource

/**
 * Loading a saved source replaces the picker with its library once it arrives.
 */
internal class LoadSourceAction(
    private val viewModel: NtPlayerViewModel,
) : (PlaylistSource) -> Unit {
    override fun invoke(source: PlaylistSource) {
        // The picker stays until the loaded state is set, since screens are chosen by whether
        // loaded is null.
        viewModel.load(source)
    }
}
