package com.selleren.ntplayer.ui

/**
 * Seasons are chosen by key; the view model ignores a key the content does not hold.
 */
internal class SelectSeriesSeasonAction(
    private val viewModel: NtPlayerViewModel,
) : (String) -> Unit {
    override fun invoke(key: String) {
        viewModel.selectSeriesSeason(key)
    }
}
