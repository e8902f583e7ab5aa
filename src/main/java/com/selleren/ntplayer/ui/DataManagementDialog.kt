/*
 * Builds the dialog for managing saved playlists and the app language. Each source gets a row with
 * its name, a current-playlist marker when its id equals selectedSourceId, and a delete button.
 * Below the rows come buttons for adding a list and deleting all local data, then one radio row
 * per SupportedLanguage. The dialog holds no state of its own: every action goes to a callback,
 * and the selected language comes from currentLanguage, so the caller must feed the new value back
 * for the radio to move.
 */
package com.selleren.ntplayer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import com.selleren.ntplayer.R
import com.selleren.ntplayer.core.localization.SupportedLanguage
import com.selleren.ntplayer.core.model.PlaylistSource

/**
 * Texts are resolved here, in the app's localised composition rather than the dialog window's, so
 * a language picked in this dialog redraws them at once.
 */
@Composable
fun DataManagementDialog(
    sources: List<PlaylistSource>,
    selectedSourceId: String?,
    currentLanguage: SupportedLanguage,
    onDismiss: () -> Unit,
    onAddSource: () -> Unit,
    onDeleteSource: (String) -> Unit,
    onClearAll: () -> Unit,
    onLanguageChange: (SupportedLanguage) -> Unit,
) {
    val title = stringResource(R.string.lists_and_data)
    val lists = stringResource(R.string.lists)
    val current = stringResource(R.string.current_playlist)
    val delete = stringResource(R.string.action_delete)
    val addPlaylist = stringResource(R.string.add_playlist)
    val deleteAll = stringResource(R.string.delete_all_local_data)
    val language = stringResource(R.string.language)
    val close = stringResource(R.string.action_close)
    // stringResource is composable, so every label is resolved here and then picked by index
    // inside the loop below; the list keeps the order of SupportedLanguage.entries.
    val languageLabels = SupportedLanguage.entries.map { stringResource(it.labelResourceId()) }
    // Pressing close and tapping outside the dialog both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(close) } },
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(lists, fontWeight = FontWeight.Bold)
                // With no sources, no rows are drawn and the section shows only its heading.
                sources.forEach { source ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(source.name)
                            if (source.id == selectedSourceId) {
                                Text(current, color = MaterialTheme.colorScheme.primary)
                            }
                        }
                        // The button removes nothing itself; it only hands the source id to
                        // onDeleteSource.
                        TextButton(onClick = { onDeleteSource(source.id) }) { Text(delete) }
                    }
                }
                TextButton(onClick = onAddSource) { Text(addPlaylist) }
                TextButton(onClick = onClearAll) { Text(deleteAll) }
                Text(language, fontWeight = FontWeight.Bold)
                SupportedLanguage.entries.forEachIndexed { index, entry ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = entry == currentLanguage,
                                onClick = { onLanguageChange(entry) },
                                role = Role.RadioButton,
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The radio has no click handler of its own. The whole row is selectable
                        // with the radio role, so a single tap target and a single accessibility
                        // node handle the choice.
                        RadioButton(selected = entry == currentLanguage, onClick = null)
                        Text(languageLabels[index])
                    }
                }
            }
        },
    )
}
