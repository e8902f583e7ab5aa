package com.selleren.ntplayer.ui

import com.selleren.ntplayer.core.model.MediaEntry

/**
 * Plays a library entry straight away, as live channels have no details.
 */
internal class PlayEntryAction(
    private val viewModel: NtPlayerViewModel,
) : (MediaEntry) -> Unit {
    /**
     * This calls play directly and skips open, so no details screen is shown first.
     */
    override fun invoke(entry: MediaEntry) {
        viewModel.play(entry)
    }
}
