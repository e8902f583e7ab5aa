/*
 * Renders the library of the loaded source: a header with its name and refresh and manage buttons,
 * tabs for live, movies and series with counts, a search field, and the results list.
 * SeriesSurfacePolicy decides whether the series tab lists the provider's own series or the
 * playlist's entries, so at most one of entries and series is non-empty. Tapping a live entry
 * plays it, other entries open details, and series open their own screen.
 */
package com.selleren.ntplayer.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selleren.ntplayer.R
import com.selleren.ntplayer.core.model.ContentKind
import com.selleren.ntplayer.core.model.MediaEntry
import com.selleren.ntplayer.core.model.PlaylistSource
import com.selleren.ntplayer.core.model.SeriesArtworkRole
import com.selleren.ntplayer.core.model.SeriesEntry
import com.selleren.ntplayer.core.network.ProviderArtworkLoader

/**
 * The search field sits outside the list so it keeps focus while results scroll. An Xtream
 * source's series tab shows the provider's own series once SeriesSurfacePolicy allows it, else the
 * playlist's series entries.
 */
@Composable
fun LibraryScreen(
    state: NtPlayerUiState,
    onPlay: (MediaEntry) -> Unit,
    onOpenDetails: (MediaEntry) -> Unit,
    onSelectCategory: (ContentKind) -> Unit,
    onOpenDataManagement: () -> Unit,
    onSearch: (String) -> Unit,
    artworkLoader: ProviderArtworkLoader,
    onOpenSeries: (SeriesEntry) -> Unit,
    onRefresh: () -> Unit,
) {
    // With nothing loaded, source and catalog are null, so the title is blank and every count is
    // 0.
    val source = state.loaded?.source
    val catalog = state.loaded?.catalog
    val xtream = source is PlaylistSource.Xtream
    val nativeCount = state.visibleSeries.size
    val useNative = SeriesSurfacePolicy.useNative(
        seriesSelected = state.selectedKind == ContentKind.SERIES,
        xtreamSource = xtream,
        nativeCatalogLoading = state.seriesCatalogLoading,
        nativeSeriesCount = nativeCount,
    )
    // Filtering is a case-insensitive substring test; for example the query "nEw" matches the
    // title "The New Show".
    val matches = { title: String -> title.contains(state.searchQuery, ignoreCase = true) }
    val entries = if (useNative) emptyList() else state.visibleEntries.filter { matches(it.title) }
    val series = if (useNative) state.visibleSeries.filter { matches(it.title) } else emptyList()
    // For an Xtream source with any native series loaded, the tab counts those; otherwise it
    // counts the playlist's series. For example, 40 native series and 12 playlist entries show 40.
    val seriesCount = if (xtream && nativeCount > 0) nativeCount else catalog?.series.orEmpty().size
    val tabs = listOf(
        Triple(ContentKind.LIVE, R.string.nav_tv, catalog?.live.orEmpty().size),
        Triple(ContentKind.MOVIE, R.string.nav_movies, catalog?.movies.orEmpty().size),
        Triple(ContentKind.SERIES, R.string.nav_series, seriesCount),
    )
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(source?.name.orEmpty(), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = onRefresh) { Text(stringResource(R.string.action_update)) }
            TextButton(onClick = onOpenDataManagement) { Text(stringResource(R.string.manage_lists_data)) }
        }
        // The indicator index comes from the enum ordinal, so the order of the tabs list must
        // match ContentKind's declaration order for the highlight to sit on the selected tab.
        TabRow(selectedTabIndex = state.selectedKind.ordinal) {
            tabs.forEach { (kind, label, count) ->
                Tab(
                    selected = state.selectedKind == kind,
                    onClick = { onSelectCategory(kind) },
                    text = {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(stringResource(label))
                            Text(
                                stringResource(R.string.item_count, count),
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    },
                )
            }
        }
        OutlinedTextField(
            value = state.searchQuery,
            onValueChange = onSearch,
            label = { Text(stringResource(R.string.search)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // weight(1f) gives the list the height left after the header, tabs and search field, so
        // only the results scroll.
        LazyColumn(Modifier.weight(1f)) {
            // The loading line and the series message come before the results and appear only on
            // the series tab.
            if (state.selectedKind == ContentKind.SERIES) {
                if (state.seriesCatalogLoading) {
                    item { Text(stringResource(R.string.loading_artwork_series)) }
                }
                state.seriesMessage?.let { message -> item { Text(message.resolve()) } }
            }
            // The empty notice is skipped while native series are still loading, so it does not
            // contradict the loading line. When playlist entries are in use, an empty result shows
            // it even during loading.
            if (entries.isEmpty() && series.isEmpty() && !(useNative && state.seriesCatalogLoading)) {
                item { Text(stringResource(R.string.empty_section)) }
            }
            items(entries) { entry ->
                ListItem(
                    headlineContent = { Text(entry.title) },
                    supportingContent = { Text(entry.group) },
                    modifier = Modifier.clickable {
                        // Live channels start playing at once; movies and other kinds open their
                        // details first.
                        if (entry.kind == ContentKind.LIVE) onPlay(entry) else onOpenDetails(entry)
                    },
                )
            }
            // Only the first poster-role artwork is shown, and a series without one keeps its
            // title placeholder. The source id becomes part of the cache key, so the same address
            // under two sources is cached separately.
            items(series) { seriesEntry ->
                ListItem(
                    headlineContent = { Text(seriesEntry.title) },
                    supportingContent = { Text(seriesEntry.categoryName) },
                    leadingContent = {
                        ArtworkImage(
                            url = seriesEntry.artwork.firstOrNull { it.role == SeriesArtworkRole.POSTER }?.url,
                            title = seriesEntry.title,
                            sourceId = source?.id.orEmpty(),
                            allowInsecureHttp = allowsInsecureHttp(source),
                            artworkLoader = artworkLoader,
                            size = 72.dp,
                        )
                    },
                    modifier = Modifier.clickable { onOpenSeries(seriesEntry) },
                )
            }
        }
    }
}
