/*
 * Chooses one full screen from the view model's state in a fixed priority order, then layers the
 * loading overlay and up to four dialogs over it. Each screen callback is either a small action
 * object remembered per view model or a lambda that flips the showDataManagement or
 * deletionRequest state owned by NtPlayerApp. Data management and deletion confirmation hand off
 * to each other: choosing a deletion closes management and opens the confirmation, and cancelling
 * the confirmation reopens management.
 */
package com.selleren.ntplayer.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.media3.datasource.DataSource
import com.selleren.ntplayer.R
import com.selleren.ntplayer.core.localization.SupportedLanguage
import com.selleren.ntplayer.core.network.ProviderArtworkLoader

// NtPlayerApp's content: shows the current screen and the dialogs on top of it.
internal class NtPlayerAppContent(
    private val mediaDataSourceFactory: (Boolean) -> DataSource.Factory,
    private val viewModel: NtPlayerViewModel,
    private val artworkLoader: ProviderArtworkLoader,
    private val selectedLanguage: SupportedLanguage,
    private val onLanguageChange: (SupportedLanguage) -> Unit,
    private val languageSaveFailed: Boolean,
    private val onDismissLanguageSaveFailure: () -> Unit,
    private val state: State<NtPlayerUiState>,
    private val showDataManagement: MutableState<Boolean>,
    private val deletionRequest: MutableState<LocalDeletionRequest?>,
) : @Composable () -> Unit {
    /**
     * Data management is closed first; the dialog is composed independently of the screen, so it
     * would otherwise stay over the add-source form.
     */
    private fun showAddSourceAction(viewModel: NtPlayerViewModel, showDataManagement: MutableState<Boolean>) {
        showDataManagement.value = false
        viewModel.showAddSource()
    }

    @Composable
    override fun invoke() {
        // Playback outranks every other state, so while something plays the add-source, picker,
        // series and details screens are not drawn even if set. The !! calls below repeat null
        // checks just made on the same state.
        if (state.value.playing != null) {
            PlayerScreen(
                item = state.value.playing!!,
                movies = state.value.loaded?.catalog?.movies.orEmpty(),
                dataSourceFactoryFor = mediaDataSourceFactory,
                onBack = remember(viewModel) { StopPlaybackAction(viewModel) },
                onShowDetails = remember(viewModel) { ShowPlayingDetailsAction(viewModel) },
                onPlayMovie = remember(viewModel) { PlayMovieRecommendationAction(viewModel) },
                onPlayNextEpisode = remember(viewModel) { { id: Long -> viewModel.playNextEpisode(id) } },
            )
        } else if (state.value.showAddSource) {
            // Reached only when nothing plays; it is shown whether or not a library is loaded.
            // hasSources says whether any saved source exists.
            AddSourceScreen(
                hasSources = state.value.sources.isNotEmpty(),
                onBack = remember(viewModel) { CloseAddSourceAction(viewModel) },
                onOpenDataManagement = { showDataManagement.value = true },
                onAddM3u = remember(viewModel) { AddM3uAction(viewModel) },
                onAddXtream = remember(viewModel) { AddXtreamAction(viewModel) },
            )
        } else if (state.value.loaded == null) {
            // With no library loaded and no form open, the picker is the fallback; its sources
            // list may be empty.
            SourcePicker(
                sources = state.value.sources,
                onLoadSource = remember(viewModel) { LoadSourceAction(viewModel) },
                onOpenAddSource = remember(viewModel) { OpenAddSourceAction(viewModel) },
                onOpenDataManagement = { showDataManagement.value = true },
            )
        } else if (state.value.selectedSeries != null) {
            // Series details are checked before entry details, so the series screen wins if both
            // are set. allowInsecureHttp and sourceId come from the loaded source; a null id gives
            // an empty sourceId.
            SeriesDetailScreen(
                series = state.value.selectedSeries!!,
                content = state.value.seriesContent,
                selectedSeasonKey = state.value.selectedSeasonKey,
                loading = state.value.seriesDetailsLoading,
                detailsMessage = state.value.seriesMessage,
                allowInsecureHttp = allowsInsecureHttp(state.value.loaded?.source),
                sourceId = state.value.loaded?.source?.id.orEmpty(),
                artworkLoader = artworkLoader,
                onBack = remember(viewModel) { CloseSeriesDetailsAction(viewModel) },
                onSelectSeason = remember(viewModel) { SelectSeriesSeasonAction(viewModel) },
                onPlayEpisode = remember(viewModel) { PlaySeriesEpisodeAction(viewModel) },
            )
        } else if (state.value.selectedEntry != null) {
            // Shown only when no series is selected.
            MediaDetailScreen(
                item = state.value.selectedEntry!!,
                loading = state.value.detailsLoading,
                detailsMessage = state.value.detailsMessage,
                onBack = remember(viewModel) { CloseDetailsAction(viewModel) },
                onPlay = remember(viewModel) { PlayFromDetailsAction(viewModel) },
            )
        } else {
            // The default once a source is loaded and nothing more specific is selected; it
            // receives the whole state rather than single fields.
            LibraryScreen(
                state = state.value,
                onPlay = remember(viewModel) { PlayEntryAction(viewModel) },
                onOpenDetails = remember(viewModel) { OpenDetailsAction(viewModel) },
                onSelectCategory = remember(viewModel) { SelectKindAction(viewModel) },
                onOpenDataManagement = { showDataManagement.value = true },
                onSearch = remember(viewModel) { SearchAction(viewModel) },
                artworkLoader = artworkLoader,
                onOpenSeries = remember(viewModel) { OpenSeriesAction(viewModel) },
                onRefresh = remember(viewModel) { { viewModel.refresh() } },
            )
        }
        // Composed after the screen, so it draws on top of whichever screen was chosen, the player
        // included.
        if (state.value.loading) {
            LoadingOverlay()
        }
        // The error dialog is shown only while the state holds an error. Its closures are called
        // directly: the Compose compiler gives a class that implements a composable function type
        // no bridge for the generic invoke that AlertDialog would use.
        state.value.error?.let { error ->
            AlertDialog(
                onDismissRequest = remember(viewModel) { ClearErrorAction(viewModel) },
                confirmButton = { ErrorConfirmButton(viewModel)() },
                title = { Text(stringResource(R.string.error_title)) },
                text = { ErrorMessageText(error)() },
            )
        }
        // Each management callback closes the dialog before acting: adding goes through
        // showAddSourceAction, and deleting moves on to deletionRequest.
        if (showDataManagement.value) {
            DataManagementDialog(
                sources = state.value.sources,
                selectedSourceId = state.value.loaded?.source?.id,
                currentLanguage = selectedLanguage,
                onDismiss = { showDataManagement.value = false },
                onAddSource = { showAddSourceAction(viewModel, showDataManagement) },
                onDeleteSource = { id: String ->
                    showDataManagement.value = false
                    deletionRequest.value = LocalDeletionRequest.Source(id)
                },
                onClearAll = {
                    showDataManagement.value = false
                    deletionRequest.value = LocalDeletionRequest.All
                },
                onLanguageChange = onLanguageChange
            )
        }
        // Read once into a local, as the value of a MutableState cannot be smart cast; the null
        // check and the when below then share one request.
        val request = deletionRequest.value
        if (request != null) {
            // clearAll is true only for the All request; a Source request carries the id to
            // delete.
            DeletionConfirmationDialog(
                clearAll = request is LocalDeletionRequest.All,
                onDismiss = {
                    deletionRequest.value = null
                    showDataManagement.value = true
                },
                onConfirm = {
                    when (request) {
                        is LocalDeletionRequest.Source -> viewModel.deleteSource(request.id)
                        // The when is exhaustive over the two cases of the sealed interface. After
                        // either deletion the artwork memory cache is cleared and both dialogs
                        // close, so confirming returns to the screen beneath rather than to
                        // management.
                        LocalDeletionRequest.All -> viewModel.clearAllLocalData()
                    }
                    artworkLoader.clearMemoryCache()
                    showDataManagement.value = false
                    deletionRequest.value = null
                }
            )
        }
        // The flag is set by NtPlayerApp when the language write reports failure. Dismissing the
        // dialog and its confirm button both use onDismissLanguageSaveFailure.
        if (languageSaveFailed) {
            AlertDialog(
                onDismissRequest = onDismissLanguageSaveFailure,
                confirmButton = { LanguageSaveFailureConfirmButton(onDismissLanguageSaveFailure)() },
                title = { Text(stringResource(R.string.language_save_failed_title)) },
                text = { Text(stringResource(R.string.language_save_failed_message)) }
            )
        }
    }
}
