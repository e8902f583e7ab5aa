package com.selleren.ntplayer.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selleren.ntplayer.R

/**
 * The error dialog's only button acknowledges the error; clearing it closes the dialog.
 */
internal class ErrorConfirmButton(
    private val viewModel: NtPlayerViewModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Clearing the error removes the dialog, since it is drawn only while the state holds an
        // error.
        TextButton(onClick = viewModel::clearError) {
            Text(stringResource(R.string.action_understood))
        }
    }
}
