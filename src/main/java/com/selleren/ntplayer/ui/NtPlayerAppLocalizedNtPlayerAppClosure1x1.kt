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

// Content of LocalizedNtPlayerApp: shows the current screen and the dialogs on top of it.
internal class NtPlayerAppLocalizedNtPlayerAppClosure1x1(
    private val mediaDataSourceFactory: (Boolean) -> DataSource.Factory,
    private val viewModel: NtPlayerViewModel,
    private val artworkLoader: ProviderArtworkLoader,
    private val selectedLanguage: SupportedLanguage,
    private val onLanguageChange: (SupportedLanguage) -> Unit,
    private val languageSaveFailed: Boolean,
    private val onDismissLanguageSaveFailure: () -> Unit,
    private val stateDelegate: State<NtPlayerUiState>,
    private val showDataManagementDelegate: MutableState<Boolean>,
    private val deletionRequestDelegate: MutableState<LocalDeletionRequest?>,
) : @Composable () -> Unit {
    /**
     * Closes data management before opening add-source so the dialog does not stay on top of the
     * add-source screen.
     */
    private fun showAddSourceAction(viewModel: NtPlayerViewModel, showDataManagement: MutableState<Boolean>) {
        showDataManagement.value = false
        viewModel.showAddSource()
    }

    /**
     * Callbacks that only need the view model are remembered per view model, so they keep the same
     * instance across recompositions until it changes.
     */
    @Composable
    override fun invoke() {
        // Screens are chosen by priority: playback wins over everything, then the add-source flow,
        // then the source picker while nothing is loaded, then series detail, then item detail,
        // and the library only when none of these apply.
        if (stateDelegate.value.playing != null) {
            PlayerScreen(
                item = stateDelegate.value.playing!!,
                movies = stateDelegate.value.loaded?.catalog?.movies.orEmpty(),
                dataSourceFactoryFor = mediaDataSourceFactory,
                onBack = remember(viewModel) { NtPlayerAppLocalizedNtPlayerAppClosure1x1x1x1(viewModel) },
                onShowDetails = remember(viewModel) { NtPlayerAppLocalizedNtPlayerAppClosure1x1x2x1(viewModel) },
                onPlayMovie = remember(viewModel) { NtPlayerAppLocalizedNtPlayerAppClosure1x1x3x1(viewModel) },
                onPlayNextEpisode = remember(viewModel) { { id: Long -> viewModel.playNextEpisode(id) } },
            )
        } else if (stateDelegate.value.showAddSource) {
            AddSourceScreen(
                hasSources = stateDelegate.value.sources.isNotEmpty(),
                onBack = remember(viewModel) { NtPlayerAppLocalizedNtPlayerAppClosure1x1x4x1(viewModel) },
                onOpenDataManagement = { showDataManagementDelegate.value = true },
                onAddM3u = remember(viewModel) { NtPlayerAppLocalizedNtPlayerAppClosure1x1x6x1(viewModel) },
                onAddXtream = remember(viewModel) { NtPlayerAppLocalizedNtPlayerAppClosure1x1x7x1(viewModel) },
            )
        } else if (stateDelegate.value.loaded == null) {
            SourcePicker(
                sources = stateDelegate.value.sources,
                onLoadSource = remember(viewModel) { NtPlayerAppLocalizedNtPlayerAppClosure1x1x8x1(viewModel) },
                onOpenAddSource = remember(viewModel) { NtPlayerAppLocalizedNtPlayerAppClosure1x1x9x1(viewModel) },
                onOpenDataManagement = { showDataManagementDelegate.value = true },
            )
        } else if (stateDelegate.value.selectedSeries != null) {
            // Insecure HTTP is allowed or refused from the loaded source; with no source loaded
            // the source id falls back to an empty string.
            SeriesDetailScreen(
                series = stateDelegate.value.selectedSeries!!,
                content = stateDelegate.value.seriesContent,
                selectedSeasonKey = stateDelegate.value.selectedSeasonKey,
                loading = stateDelegate.value.seriesDetailsLoading,
                detailsMessage = stateDelegate.value.seriesMessage,
                allowInsecureHttp = allowsInsecureHttp(stateDelegate.value.loaded?.source),
                sourceId = stateDelegate.value.loaded?.source?.id.orEmpty(),
                artworkLoader = artworkLoader,
                onBack = remember(viewModel) { NtPlayerAppLocalizedNtPlayerAppClosure1x1x11x1(viewModel) },
                onSelectSeason = remember(viewModel) { NtPlayerAppLocalizedNtPlayerAppClosure1x1x12x1(viewModel) },
                onPlayEpisode = remember(viewModel) { NtPlayerAppLocalizedNtPlayerAppClosure1x1x13x1(viewModel) },
            )
        } else if (stateDelegate.value.selectedEntry != null) {
            MediaDetailScreen(
                item = stateDelegate.value.selectedEntry!!,
                loading = stateDelegate.value.detailsLoading,
                detailsMessage = stateDelegate.value.detailsMessage,
                onBack = remember(viewModel) { NtPlayerAppLocalizedNtPlayerAppClosure1x1x14x1(viewModel) },
                onPlay = remember(viewModel) { NtPlayerAppLocalizedNtPlayerAppClosure1x1x15x1(viewModel) },
            )
        } else {
            LibraryScreen(
                state = stateDelegate.value,
                onPlay = remember(viewModel) { NtPlayerAppLocalizedNtPlayerAppClosure1x1x16x1(viewModel) },
                onOpenDetails = remember(viewModel) { NtPlayerAppLocalizedNtPlayerAppClosure1x1x17x1(viewModel) },
                onSelectCategory = remember(viewModel) { NtPlayerAppLocalizedNtPlayerAppClosure1x1x18x1(viewModel) },
                onOpenDataManagement = { showDataManagementDelegate.value = true },
                onSearch = remember(viewModel) { NtPlayerAppLocalizedNtPlayerAppClosure1x1x20x1(viewModel) },
                artworkLoader = artworkLoader,
                onOpenSeries = remember(viewModel) { NtPlayerAppLocalizedNtPlayerAppClosure1x1x21x1(viewModel) },
                onRefresh = remember(viewModel) { { viewModel.refresh() } },
            )
        }
        // The overlays below are drawn after the screen, so they stack above it in this order:
        // loading, error, data management, deletion confirmation, language save failure.
        if (stateDelegate.value.loading) {
            LoadingOverlay()
        }
        // The error dialog is shown only while the state holds an error. Its closures are called
        // directly: the Compose compiler gives a class that implements a composable function type
        // no bridge for the generic invoke that AlertDialog would use.
        stateDelegate.value.error?.let { error ->
            AlertDialog(
                onDismissRequest = remember(viewModel) { NtPlayerAppLocalizedNtPlayerAppClosure1x1x22x1x1(viewModel) },
                confirmButton = { NtPlayerAppLocalizedNtPlayerAppClosure1x1x22x2(viewModel)() },
                title = { Text(stringResource(R.string.error_title)) },
                text = { NtPlayerAppLocalizedNtPlayerAppClosure1x1x22x3(error)() },
            )
        }
        // Delete and clear-all both close this dialog and hand over to the confirmation dialog
        // through the deletion request, so only one of the two is open at a time.
        if (showDataManagementDelegate.value) {
            DataManagementDialog(
                sources = stateDelegate.value.sources,
                selectedSourceId = stateDelegate.value.loaded?.source?.id,
                currentLanguage = selectedLanguage,
                onDismiss = { showDataManagementDelegate.value = false },
                onAddSource = { showAddSourceAction(viewModel, showDataManagementDelegate) },
                onDeleteSource = { id: String ->
                    showDataManagementDelegate.value = false
                    deletionRequestDelegate.value = LocalDeletionRequest.Source(id)
                },
                onClearAll = {
                    showDataManagementDelegate.value = false
                    deletionRequestDelegate.value = LocalDeletionRequest.All
                },
                onLanguageChange = onLanguageChange
            )
        }
        // The request is read once into a local so the confirm lambda acts on the request shown in
        // this dialog, and the when can smart-cast it to Source to read its id.
        val value = deletionRequestDelegate.value
        if (value != null) {
            // Dismissing returns to data management rather than to the bare screen, so cancelling
            // a deletion goes back to where it started.
            DeletionConfirmationDialog(
                clearAll = value is LocalDeletionRequest.All,
                onDismiss = {
                    deletionRequestDelegate.value = null
                    showDataManagementDelegate.value = true
                },
                onConfirm = {
                    when (value) {
                        is LocalDeletionRequest.Source -> viewModel.deleteSource(value.id)
                        // After any deletion the artwork memory cache is cleared too, then both
                        // the management dialog and the request are reset so neither reopens.
                        LocalDeletionRequest.All -> viewModel.clearAllLocalData()
                    }
                    artworkLoader.clearMemoryCache()
                    showDataManagementDelegate.value = false
                    deletionRequestDelegate.value = null
                }
            )
        }
        // Shown while the flag passed in is set; clearing it is left to
        // onDismissLanguageSaveFailure, used for both outside dismissal and the confirm button.
        if (languageSaveFailed) {
            AlertDialog(
                onDismissRequest = onDismissLanguageSaveFailure,
                confirmButton = { NtPlayerAppLocalizedNtPlayerAppClosure1x1x28(onDismissLanguageSaveFailure)() },
                title = { Text(stringResource(R.string.language_save_failed_title)) },
                text = { Text(stringResource(R.string.language_save_failed_message)) }
            )
        }
    }
}
