package com.selleren.ntplayer.ui

/**
 * Back from the add-source form returns to whatever the state shows beneath it.
 */
internal class CloseAddSourceAction(
    private val viewModel: NtPlayerViewModel,
) : () -> Unit {
    override fun invoke() {
        // The view model decides what shows next; this action holds no screen state.
        viewModel.closeAddSource()
    }
}
