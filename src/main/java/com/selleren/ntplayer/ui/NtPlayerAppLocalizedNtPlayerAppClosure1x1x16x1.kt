package com.selleren.ntplayer.ui

import com.selleren.ntplayer.core.model.MediaEntry

/**
 * Plays a library entry straight away, as live channels have no details.
 */
internal class NtPlayerAppLocalizedNtPlayerAppClosure1x1x16x1(
    private val viewModel: NtPlayerViewModel,
) : (MediaEntry) -> Unit {
    override fun invoke(entry: MediaEntry) {
        viewModel.play(entry)
    }
}
