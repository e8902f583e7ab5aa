package com.selleren.ntplayer.ui

import com.selleren.ntplayer.core.model.MediaEntry

/**
 * Plays the entry shown in the details screen.
 */
internal class NtPlayerAppLocalizedNtPlayerAppClosure1x1x15x1(
    private val viewModel: NtPlayerViewModel,
) : (MediaEntry) -> Unit {
    override fun invoke(entry: MediaEntry) {
        viewModel.play(entry)
    }
}
