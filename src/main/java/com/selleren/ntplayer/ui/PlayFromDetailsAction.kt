package com.selleren.ntplayer.ui

import com.selleren.ntplayer.core.model.MediaEntry

/**
 * Plays the entry shown in the details screen.
 */
internal class PlayFromDetailsAction(
    private val viewModel: NtPlayerViewModel,
) : (MediaEntry) -> Unit {
    /**
     * This is the same call as PlayEntryAction, so both paths start playback the same way.
     */
    override fun invoke(entry: MediaEntry) {
        viewModel.play(entry)
    }
}
