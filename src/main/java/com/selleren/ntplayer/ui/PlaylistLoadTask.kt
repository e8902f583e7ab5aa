package com.selleren.ntplayer.ui

import com.selleren.ntplayer.core.model.LoadedPlaylist
import com.selleren.ntplayer.core.model.NtPlayerException
import com.selleren.ntplayer.core.model.NtPlayerFailure
import com.selleren.ntplayer.core.model.PlaylistSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Runs a source load and publishes its result.
 *
 * Results of a load that has been superseded by a newer request (a different
 * [requestGeneration]) are dropped. On cancellation the active source id is only
 * cleared while this load is still the current one.
 */
internal class PlaylistLoadTask(
    private val operation: suspend () -> LoadedPlaylist,
    private val requestGeneration: Long,
    private val model: NtPlayerViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The catch order matters: CancellationException is an Exception, so an earlier general
        // catch would swallow cancellation.
        try {
            val loaded = operation()
            // A newer request bumped the generation while this one ran, so its result must not
            // overwrite the newer state.
            if (requestGeneration != model.loadRequestGeneration) return
            // This is cleared only after the generation check, so a stale result never clears the
            // id of a newer load.
            model.activeLoadSourceId = null
            val source = loaded.source
            // This is computed before the copy so that, for Xtream sources, seriesCatalogLoading
            // turns true in the same state update.
            val shouldLoadNativeSeries = source is PlaylistSource.Xtream
            // Switching playlists resets every browse, search, series and playback field so
            // nothing from the previous catalogue survives.
            model.mutableState.value = model.mutableState.value.copy(
                loaded = loaded,
                selectedKind = model.firstAvailableKind(loaded.catalog),
                playing = null,
                searchQuery = "",
                selectedEntry = null,
                detailsLoading = false,
                detailsMessage = null,
                selectedSeries = null,
                seriesContent = null,
                selectedSeasonKey = null,
                seriesCatalogLoading = shouldLoadNativeSeries,
                seriesDetailsLoading = false,
                seriesMessage = null,
                showAddSource = false,
                loading = false,
                error = null,
            )
            if (source is PlaylistSource.Xtream) {
                // Runs after the state update so the series catalogue load starts with
                // seriesCatalogLoading already true, tagged with the same generation.
                model.loadNativeSeriesCatalogue(source, requestGeneration)
            }
        } catch (failure: NtPlayerException) {
            if (requestGeneration != model.loadRequestGeneration) return
            model.activeLoadSourceId = null
            // Only the loading flags and the error change; the previously loaded playlist and its
            // browse state stay as they were.
            model.mutableState.value = model.mutableState.value.copy(
                seriesCatalogLoading = false,
                loading = false,
                error = failure.failure.uiText(),
            )
        } catch (cancelled: CancellationException) {
            // A superseded load must not clear the id the newer load has set; rethrowing keeps
            // coroutine cancellation working.
            if (requestGeneration == model.loadRequestGeneration) {
                model.activeLoadSourceId = null
            }
            throw cancelled
        } catch (_: Exception) {
            // Any other failure is shown as the generic unknown error, again only for the current
            // request.
            if (requestGeneration != model.loadRequestGeneration) return
            model.activeLoadSourceId = null
            model.mutableState.value = model.mutableState.value.copy(
                seriesCatalogLoading = false,
                loading = false,
                error = NtPlayerFailure.Unknown.uiText(),
            )
        }
    }
}
