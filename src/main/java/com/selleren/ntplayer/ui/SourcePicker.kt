/*
 * Lists saved playlist sources as tappable cards under the brand and a heading. Each card shows
 * the source's name and a label saying whether it is an M3U link or an Xtream Codes source. The
 * list ends with buttons to add a source or to manage lists and data. Every tap is only reported
 * through a callback; the picker holds no state.
 */
package com.selleren.ntplayer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selleren.ntplayer.R
import com.selleren.ntplayer.core.model.PlaylistSource

/**
 * Only names and kinds are shown: addresses and credentials stay in the encrypted store.
 */
@Composable
fun SourcePicker(
    sources: List<PlaylistSource>,
    onLoadSource: (PlaylistSource) -> Unit,
    onOpenAddSource: () -> Unit,
    onOpenDataManagement: () -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The brand and heading share one item, so they scroll away together as the first entry.
        item {
            Brand()
            Text(
                text = stringResource(R.string.choose_playlist),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall,
            )
        }
        // Cards are keyed by source id, so each item follows its source when the list changes.
        // Lazy list keys must be unique, so ids must not repeat.
        items(sources, key = PlaylistSource::id) { source ->
            Card(onClick = { onLoadSource(source) }, modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text(source.name, fontWeight = FontWeight.Bold)
                    // The when has no else branch and is used as a value, so a new PlaylistSource
                    // subtype will not compile until it gets a label here.
                    Text(
                        text = stringResource(
                            when (source) {
                                is PlaylistSource.M3u -> R.string.source_m3u_link
                                is PlaylistSource.Xtream -> R.string.source_xtream_codes
                            },
                        ),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // Both buttons sit in the last item, so they follow every source and still show when the
        // list is empty.
        item {
            TextButton(onClick = onOpenAddSource) { Text(stringResource(R.string.add_another_playlist)) }
            TextButton(onClick = onOpenDataManagement) { Text(stringResource(R.string.manage_lists_data)) }
        }
    }
}
