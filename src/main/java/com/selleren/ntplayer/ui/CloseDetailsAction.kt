package com.selleren.ntplayer.ui

/**
 * Closing the details returns to the library.
 */
internal class CloseDetailsAction(
    private val viewModel: NtPlayerViewModel,
) : () -> Unit {
    override fun invoke() {
        // Kept as a class so it can be remembered per view model and stay one instance.
        viewModel.closeDetails()
    }
}
