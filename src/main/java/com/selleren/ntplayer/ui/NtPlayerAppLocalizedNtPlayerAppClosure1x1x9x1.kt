package com.selleren.ntplayer.ui

/**
 * Opens the add-source form over the picker.
 */
internal class NtPlayerAppLocalizedNtPlayerAppClosure1x1x9x1(
    private val viewModel: NtPlayerViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.showAddSource()
    }
}
