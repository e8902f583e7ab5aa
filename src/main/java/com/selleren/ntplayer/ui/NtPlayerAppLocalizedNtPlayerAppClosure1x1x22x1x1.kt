package com.selleren.ntplayer.ui

/**
 * Dismissing the error dialog clears the error, which closes it.
 */
internal class NtPlayerAppLocalizedNtPlayerAppClosure1x1x22x1x1(
    private val viewModel: NtPlayerViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearError()
    }
}
