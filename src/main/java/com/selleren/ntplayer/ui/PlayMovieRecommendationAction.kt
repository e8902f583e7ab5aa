package com.selleren.ntplayer.ui

/**
 * The result is dropped: a refused recommendation leaves the current playback as it is.
 */
internal class PlayMovieRecommendationAction(
    private val viewModel: NtPlayerViewModel,
) : (Long, String) -> Unit {
    /**
     * Both ids are passed through unchanged, and the call's return value is not used.
     */
    override fun invoke(sessionId: Long, entryId: String) {
        viewModel.playMovieRecommendation(sessionId, entryId)
    }
}
