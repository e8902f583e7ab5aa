/*
 * Renders one series' detail page as a single lazy list. The back button, artwork, title and
 * provider details come from the catalogue entry. The loading line, an optional message, the
 * season chips and the episode rows come from the loaded content. The screen holds no state of its
 * own: a chip tap only reports its key through onSelectSeason, so the highlight and the episode
 * list change only when the caller passes a new selectedSeasonKey. Tapping an episode hands it to
 * onPlayEpisode.
 */
package com.selleren.ntplayer.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selleren.ntplayer.R
import com.selleren.ntplayer.core.model.SeriesContent
import com.selleren.ntplayer.core.model.SeriesEntry
import com.selleren.ntplayer.core.model.SeriesEpisode
import com.selleren.ntplayer.core.network.ProviderArtworkLoader

/**
 * The series from the catalogue is drawn at once; seasons and episodes appear when the content
 * loads, and only the selected season's episodes are listed.
 */
@Composable
fun SeriesDetailScreen(
    series: SeriesEntry,
    content: SeriesContent?,
    selectedSeasonKey: String?,
    loading: Boolean,
    detailsMessage: UiText?,
    allowInsecureHttp: Boolean,
    sourceId: String,
    artworkLoader: ProviderArtworkLoader,
    onBack: () -> Unit,
    onSelectSeason: (String) -> Unit,
    onPlayEpisode: (SeriesEpisode) -> Unit,
) {
    // Takes the episodes of the first season whose key equals selectedSeasonKey. A null content, a
    // null key or a key that no season holds gives an empty list, so no rows are drawn. For
    // example, with seasons keyed 1 and 2 and a selected key of 2, only season 2's episodes are
    // listed.
    val episodes = content?.seasons?.firstOrNull { it.key == selectedSeasonKey }?.episodes.orEmpty()
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { TextButton(onClick = onBack) { Text(stringResource(R.string.action_back)) } }
        item {
            // The parser lists posters first, so the first artwork is the poster when there is one.
            ArtworkImage(
                url = series.artwork.firstOrNull()?.url,
                title = series.title,
                sourceId = sourceId,
                allowInsecureHttp = allowInsecureHttp,
                artworkLoader = artworkLoader,
                size = 200.dp,
            )
        }
        item { Text(series.title, style = MaterialTheme.typography.headlineSmall) }
        // The summary is passed as its own argument and is null when the entry has no details.
        providerDetailItems(series.details, series.details?.summary)
        // The loading line and the message are separate items, so both can show at once.
        if (loading) {
            item { Text(stringResource(R.string.loading_seasons_episodes)) }
        }
        detailsMessage?.let { message -> item { Text(message.resolve()) } }
        // Chips appear only after content has loaded. The row scrolls sideways, so many seasons do
        // not wrap or squeeze.
        if (content != null) {
            item {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    content.seasons.forEach { season ->
                        FilterChip(
                            selected = season.key == selectedSeasonKey,
                            onClick = { onSelectSeason(season.key) },
                            label = { Text(season.title) },
                        )
                    }
                }
            }
        }
        // Episode rows have no key, so they are identified by position. The number line stays
        // empty when episodeNumber is null.
        items(episodes) { episode ->
            ListItem(
                headlineContent = { Text(episode.title) },
                supportingContent = {
                    episode.episodeNumber?.let { number -> Text(stringResource(R.string.episode_number, number)) }
                },
                modifier = Modifier.clickable { onPlayEpisode(episode) },
            )
        }
    }
}
