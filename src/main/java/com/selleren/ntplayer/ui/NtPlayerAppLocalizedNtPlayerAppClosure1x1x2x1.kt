package com.selleren.ntplayer.ui

/**
 * Playback is stopped first, because the player screen wins over the details screen.
 */
internal class NtPlayerAppLocalizedNtPlayerAppClosure1x1x2x1(
    private val viewModel: NtPlayerViewModel,
) : () -> Unit {
    override fun invoke() {
        val entry = viewModel.state.value.playing?.entry ?: return
        viewModel.stopPlayback()
        viewModel.open(entry)
    }
}
