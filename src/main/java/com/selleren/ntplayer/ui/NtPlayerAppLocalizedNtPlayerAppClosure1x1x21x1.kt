package com.selleren.ntplayer.ui

import com.selleren.ntplayer.core.model.SeriesEntry

/**
 * Opens a native series with its seasons.
 */
internal class NtPlayerAppLocalizedNtPlayerAppClosure1x1x21x1(
    private val viewModel: NtPlayerViewModel,
) : (SeriesEntry) -> Unit {
    override fun invoke(entry: SeriesEntry) {
        viewModel.openSeries(entry)
    }
}
