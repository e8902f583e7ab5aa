package com.selleren.ntplayer.ui

import com.selleren.ntplayer.core.model.MediaEntry

/**
 * Opens a library entry's details; the view model plays live entries instead.
 */
internal class OpenDetailsAction(
    private val viewModel: NtPlayerViewModel,
) : (MediaEntry) -> Unit {
    /**
     * Unlike PlayEntryAction, this goes through open, so the view model decides what happens for
     * each entry.
     */
    override fun invoke(entry: MediaEntry) {
        viewModel.open(entry)
    }
}
