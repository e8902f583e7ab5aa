/*
 * Asks for confirmation before deleting, with clearAll choosing between the texts for wiping all
 * local data and those for removing one source. Delete calls onConfirm, while cancel and tapping
 * outside call onDismiss; the dialog performs no deletion itself.
 */
package com.selleren.ntplayer.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selleren.ntplayer.R

/**
 * Texts are resolved before the dialog opens, in the app's localised composition, as the data
 * management dialog does.
 */
@Composable
fun DeletionConfirmationDialog(
    clearAll: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The title and body switch on the same flag, so they always describe the same action.
    val title = stringResource(if (clearAll) R.string.delete_all_title else R.string.delete_source_title)
    val body = stringResource(if (clearAll) R.string.delete_all_body else R.string.delete_source_body)
    val delete = stringResource(R.string.action_delete)
    val cancel = stringResource(R.string.action_cancel)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(delete) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(cancel) } },
        title = { Text(title) },
        text = { Text(body) },
    )
}
