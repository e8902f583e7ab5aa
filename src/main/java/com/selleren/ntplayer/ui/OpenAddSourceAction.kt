package com.selleren.ntplayer.ui

/**
 * Opens the add-source form over the picker.
 */
internal class OpenAddSourceAction(
    private val viewModel: NtPlayerViewModel,
) : () -> Unit {
    /**
     * This takes no arguments, so it can be passed directly as a plain click handler.
     */
    override fun invoke() {
        viewModel.showAddSource()
    }
}
