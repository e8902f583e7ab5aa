package com.selleren.ntplayer.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selleren.ntplayer.R

/**
 * Confirming does what dismissing does, so the failure flag is cleared in one place.
 */
internal class LanguageSaveFailureConfirmButton(
    private val onDismiss: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // This is the same callback as the dialog's onDismissRequest, so either path clears the
        // failure flag and closes the dialog.
        TextButton(onClick = onDismiss) {
            Text(stringResource(R.string.action_understood))
        }
    }
}
