package com.selleren.ntplayer.ui

import com.selleren.ntplayer.core.model.SeriesEpisode

/**
 * The view model refuses an episode that is not from the series on screen.
 */
internal class PlaySeriesEpisodeAction(
    private val viewModel: NtPlayerViewModel,
) : (SeriesEpisode) -> Unit {
    /**
     * Only the episode is passed; checking it against the series on screen is left to the view
     * model.
     */
    override fun invoke(episode: SeriesEpisode) {
        viewModel.playSeriesEpisode(episode)
    }
}
