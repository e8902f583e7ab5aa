package com.selleren.ntplayer.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The message is resolved while drawn, so it follows a language change.
 */
internal class ErrorMessageText(
    private val error: UiText,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Resolved on every draw rather than stored, so it picks up the current locale.
        Text(error.resolve())
    }
}
