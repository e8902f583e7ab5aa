package com.selleren.ntplayer.ui

/**
 * Playback is stopped first, because the player screen wins over the details screen.
 */
internal class ShowPlayingDetailsAction(
    private val viewModel: NtPlayerViewModel,
) : () -> Unit {
    override fun invoke() {
        // With nothing playing there is no entry to show, and playback is left running.
        val entry = viewModel.state.value.playing?.entry ?: return
        viewModel.stopPlayback()
        viewModel.open(entry)
    }
}
