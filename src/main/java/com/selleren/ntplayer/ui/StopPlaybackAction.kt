package com.selleren.ntplayer.ui

/**
 * Leaving the player only clears the playing item, so the screen under it shows again.
 */
internal class StopPlaybackAction(
    private val viewModel: NtPlayerViewModel,
) : () -> Unit {
    override fun invoke() {
        // The entry is not opened here, unlike in ShowPlayingDetailsAction.
        viewModel.stopPlayback()
    }
}
