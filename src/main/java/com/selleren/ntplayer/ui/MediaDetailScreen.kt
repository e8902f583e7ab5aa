/*
 * Builds a scrolling detail page for one catalogue entry: a back and play row, the title, a
 * series-or-movie label, an optional loading line and message, then metadata rows and a synopsis.
 * The metadata and synopsis part is the LazyListScope extension providerDetailItems, so any lazy
 * list can append the same rows. The screen keeps no state of its own. Loading, the message and
 * both callbacks all come from the caller.
 */
package com.selleren.ntplayer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selleren.ntplayer.R
import com.selleren.ntplayer.core.model.ContentKind
import com.selleren.ntplayer.core.model.MediaEntry
import com.selleren.ntplayer.core.model.ProviderMediaDetails

/**
 * The entry is drawn at once from the catalogue; the provider's details fill in when loaded, so
 * play stays available while they load or after they fail.
 */
@Composable
fun MediaDetailScreen(
    item: MediaEntry,
    loading: Boolean,
    detailsMessage: UiText?,
    onBack: () -> Unit,
    onPlay: (MediaEntry) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The buttons are the first lazy item, so they scroll away with the content rather than
        // staying pinned.
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onBack) { Text(stringResource(R.string.action_back)) }
                Button(onClick = { onPlay(item) }) { Text(stringResource(R.string.action_play)) }
            }
        }
        item { Text(item.title, style = MaterialTheme.typography.headlineSmall) }
        item {
            // Any kind other than SERIES gets the movie label.
            Text(stringResource(if (item.kind == ContentKind.SERIES) R.string.kind_series else R.string.kind_movie))
        }
        // The loading line and the message are independent, so both can show at once.
        if (loading) {
            item { Text(stringResource(R.string.loading_information)) }
        }
        detailsMessage?.let { message -> item { Text(message.resolve()) } }
        // The provider's summary comes first. With no provider details or a null summary, the
        // catalogue description is used instead, and if both are null no synopsis section appears.
        providerDetailItems(item.providerDetails, item.providerDetails?.summary ?: item.description)
    }
}

/**
 * Shared with the series screen; a missing value leaves its row out rather than showing a bare
 * label.
 */
internal fun LazyListScope.providerDetailItems(details: ProviderMediaDetails?, synopsis: String?) {
    // Each pair couples a label resource with a nullable value, and the filter drops every pair
    // whose value is null, so details == null leaves no rows. The counts are turned into text here
    // so all values share one type.
    val rows = listOf(
        R.string.metadata_original_title to details?.originalTitle,
        R.string.metadata_genre to details?.genre,
        R.string.metadata_age to details?.ageRating,
        R.string.metadata_release to details?.releaseDate,
        R.string.metadata_duration to details?.duration,
        R.string.metadata_rating to details?.rating,
        R.string.metadata_cast to details?.cast,
        R.string.metadata_director to details?.director,
        R.string.metadata_seasons to details?.seasonCount?.toString(),
        R.string.metadata_episodes to details?.episodeCount?.toString(),
    ).filter { (_, value) -> value != null }
    // Items are addressed by index into the filtered list, so rows keep the listOf order. Example:
    // with only genre and rating set, rows has two entries and two items are emitted, genre first.
    items(rows.size) { index ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(rows[index].first), style = MaterialTheme.typography.labelLarge)
            // orEmpty only satisfies the nullable type; the filter above has already removed
            // nulls.
            Text(rows[index].second.orEmpty())
        }
    }
    // The heading and the text are separate items, and both are skipped when synopsis is null.
    if (synopsis != null) {
        item { Text(stringResource(R.string.synopsis), style = MaterialTheme.typography.titleMedium) }
        item { Text(synopsis) }
    }
}
