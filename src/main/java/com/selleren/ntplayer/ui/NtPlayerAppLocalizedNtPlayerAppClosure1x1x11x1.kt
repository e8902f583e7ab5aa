package com.selleren.ntplayer.ui

/**
 * Closing the series returns to the library.
 */
internal class NtPlayerAppLocalizedNtPlayerAppClosure1x1x11x1(
    private val viewModel: NtPlayerViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.closeSeriesDetails()
    }
}
