package com.selleren.ntplayer.ui

/**
 * The query is kept in the state so the library filters by it.
 */
internal class SearchAction(
    private val viewModel: NtPlayerViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.search(query)
    }
}
