package com.selleren.ntplayer.ui

/**
 * Closing the series returns to the library.
 */
internal class CloseSeriesDetailsAction(
    private val viewModel: NtPlayerViewModel,
) : () -> Unit {
    override fun invoke() {
        // Remembered per view model, so the series screen gets the same instance across
        // recompositions.
        viewModel.closeSeriesDetails()
    }
}
