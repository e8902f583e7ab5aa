package com.selleren.ntplayer.ui

/**
 * Closing the details returns to the library.
 */
internal class NtPlayerAppLocalizedNtPlayerAppClosure1x1x14x1(
    private val viewModel: NtPlayerViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.closeDetails()
    }
}
