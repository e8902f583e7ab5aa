package com.selleren.ntplayer.ui

/**
 * Dismissing the error dialog clears the error, which closes it.
 */
internal class ClearErrorAction(
    private val viewModel: NtPlayerViewModel,
) : () -> Unit {
    override fun invoke() {
        // Also used as the error dialog's onDismissRequest, so tapping outside clears the error as
        // well.
        viewModel.clearError()
    }
}
