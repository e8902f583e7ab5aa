package com.selleren.ntplayer.ui

import com.selleren.ntplayer.core.model.SeriesEntry

/**
 * Opens a native series with its seasons.
 */
internal class OpenSeriesAction(
    private val viewModel: NtPlayerViewModel,
) : (SeriesEntry) -> Unit {
    /**
     * The series entry is passed through unchanged; this class keeps no state of its own.
     */
    override fun invoke(entry: SeriesEntry) {
        viewModel.openSeries(entry)
    }
}
