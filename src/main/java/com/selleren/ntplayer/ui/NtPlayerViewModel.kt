/*
 * Holds the whole screen state of a playlist player in one state flow and changes it only by
 * copying the current value, so each change is a single assignment. Sources are added or reloaded
 * through runLoad. Entry details, series content and the series catalogue are fetched in
 * coroutines in viewModelScope. Each coroutine result is applied only if its generation counter is
 * still current and the same source and selection are still on screen. Playback sessions get
 * increasing ids, so completion callbacks from an earlier session are refused. Deleting sources or
 * clearing data first calls invalidateSourceWork, which makes all in-flight work stale.
 */
package com.selleren.ntplayer.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selleren.ntplayer.R
import com.selleren.ntplayer.core.model.Catalog
import com.selleren.ntplayer.core.model.ContentKind
import com.selleren.ntplayer.core.model.LoadedPlaylist
import com.selleren.ntplayer.core.model.MediaEntry
import com.selleren.ntplayer.core.model.NtPlayerFailure
import com.selleren.ntplayer.core.model.PlaylistSource
import com.selleren.ntplayer.core.model.SeriesContent
import com.selleren.ntplayer.core.model.SeriesEntry
import com.selleren.ntplayer.core.model.SeriesEpisode
import com.selleren.ntplayer.core.model.XtreamConnectionMode
import com.selleren.ntplayer.core.model.replacing
import com.selleren.ntplayer.core.player.ProtectedMediaAddress
import com.selleren.ntplayer.core.player.VodCompletionPolicy
import com.selleren.ntplayer.data.PlaylistRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class NtPlayerViewModel(private val repository: PlaylistRepository) : ViewModel() {
    /**
     * Writable state is internal, so code in the same module that holds this view model can update
     * it; other callers read the read-only state below.
     */
    internal val mutableState = MutableStateFlow(NtPlayerUiState())
    val state: StateFlow<NtPlayerUiState> = mutableState.asStateFlow()
    /**
     * Keeps the most recent load coroutine so invalidateSourceWork can cancel it.
     */
    private var loadJob: Job? = null

    // Generation counters let results of superseded requests be ignored.
    internal var loadRequestGeneration = 0L
    /**
     * Bumped by open and by any action that clears or replaces the details panel; a details result
     * carrying an older number is dropped.
     */
    private var detailsRequestGeneration = 0L
    /**
     * Plays the same role for openSeries results.
     */
    private var seriesDetailsRequestGeneration = 0L
    /**
     * Copied into PlayingMedia.sessionId; playNextEpisode and playMovieRecommendation refuse a
     * caller whose expected id no longer matches.
     */
    private var playbackSessionGeneration = 0L
    /**
     * Id of the source most recently passed to runLoad. deleteSource prefers it to the displayed
     * source, so deleting a source that is still loading counts as affecting the screen.
     * invalidateSourceWork clears it.
     */
    internal var activeLoadSourceId: String? = null

    init {
        viewModelScope.launch {
            // collectLatest cancels handling of a previous source list as soon as a newer one is
            // emitted.
            repository.sources.collectLatest(SavedSourcesCollector(this@NtPlayerViewModel))
        }
    }

    fun showAddSource() {
        mutableState.value = mutableState.value.copy(showAddSource = true, error = null)
    }

    fun closeAddSource() {
        mutableState.value = mutableState.value.copy(showAddSource = false, error = null)
    }

    fun addM3u(name: String, url: String, allowInsecureHttp: Boolean) {
        // The blank check runs before trimming, and the trimmed values are stored.
        if (name.isBlank() || url.isBlank()) {
            showValidationError()
            return
        }
        addAndLoad(
            PlaylistSource.M3u(
                name = name.trim(),
                url = url.trim(),
                allowInsecureHttp = allowInsecureHttp,
            ),
        )
    }

    fun addXtream(
        name: String,
        server: String,
        username: String,
        password: String,
        allowInsecureHttp: Boolean,
        useLegacyGet: Boolean,
    ) {
        // All four fields must be non-blank. Only name and server are trimmed; username and
        // password are passed on exactly as typed.
        if (listOf(name, server, username, password).any(String::isBlank)) {
            showValidationError()
            return
        }
        addAndLoad(
            PlaylistSource.Xtream(
                name = name.trim(),
                server = server.trim(),
                username = username,
                password = password,
                allowInsecureHttp = allowInsecureHttp,
                connectionMode = if (useLegacyGet) {
                    // The legacy flag chooses between the two connection modes; unchecked gives
                    // PROTECTED_POST.
                    XtreamConnectionMode.NATIVE_LEGACY_GET
                } else {
                    XtreamConnectionMode.PROTECTED_POST
                },
            ),
        )
    }

    fun load(source: PlaylistSource) {
        // Loads an already saved source; runLoad ignores the call while another load is running.
        runLoad(source.id) { repository.load(source) }
    }

    fun refresh() {
        // Without a loaded source there is nothing to refresh, so the call does nothing.
        val source = mutableState.value.loaded?.source ?: return
        load(source)
    }

    fun selectKind(kind: ContentKind) {
        mutableState.value = mutableState.value.copy(selectedKind = kind)
    }

    fun search(query: String) {
        mutableState.value = mutableState.value.copy(searchQuery = query)
    }

    fun open(entry: MediaEntry) {
        // Live entries have no details panel and go straight to playback.
        if (entry.kind == ContentKind.LIVE) {
            play(entry)
            return
        }
        val source = mutableState.value.loaded?.source ?: return
        // Also bumping the series counter makes a pending series result stale, since the series
        // panel is cleared below.
        val generation = ++detailsRequestGeneration
        seriesDetailsRequestGeneration++
        mutableState.value = mutableState.value.copy(
            selectedEntry = entry,
            detailsLoading = true,
            detailsMessage = null,
            seriesContent = null,
            selectedSeries = null,
            seriesDetailsLoading = false,
            seriesMessage = null,
            selectedSeasonKey = null,
            error = null,
        )
        viewModelScope.launch {
            try {
                val enriched = repository.loadDetails(source, entry)
                val current = mutableState.value
                // Example: opening A (generation 1) and then B (generation 2) leaves A's late
                // result with 1 ≠ 2, so it is dropped. The entry id and kind, and the source id,
                // must also still match.
                if (generation == detailsRequestGeneration &&
                    current.selectedEntry.matchesIdentity(entry) &&
                    current.loaded?.source?.id == source.id
                ) {
                    // The enriched entry replaces its old copy inside the loaded catalogue, so
                    // lists show the same data as the panel.
                    mutableState.value = current.copy(
                        loaded = current.loaded?.withUpdatedEntry(enriched),
                        selectedEntry = enriched,
                        detailsLoading = false,
                        detailsMessage = null,
                    )
                }
            } catch (cancellation: CancellationException) {
                // Coroutine cancellation is rethrown so the general catch below does not swallow
                // it.
                throw cancellation
            } catch (_: Exception) {
                // Any other failure keeps the selection, stops the spinner and shows a message,
                // again only if the request is still current.
                val current = mutableState.value
                if (generation == detailsRequestGeneration &&
                    current.selectedEntry.matchesIdentity(entry) &&
                    current.loaded?.source?.id == source.id
                ) {
                    mutableState.value = current.copy(
                        detailsLoading = false,
                        detailsMessage = UiText(R.string.message_details_load_failed),
                    )
                }
            }
        }
    }

    fun closeDetails() {
        // Makes any details request still in flight stale.
        detailsRequestGeneration++
        mutableState.value = mutableState.value.copy(
            selectedEntry = null,
            detailsLoading = false,
            detailsMessage = null,
        )
    }

    fun openSeries(entry: SeriesEntry) {
        // Series details exist only for Xtream sources; with any other source, or none, the call
        // does nothing.
        val source = mutableState.value.loaded?.source as? PlaylistSource.Xtream ?: return
        val generation = ++seriesDetailsRequestGeneration
        // The details panel is cleared here, so a pending details result is made stale.
        detailsRequestGeneration++
        mutableState.value = mutableState.value.copy(
            selectedEntry = null,
            detailsLoading = false,
            detailsMessage = null,
            selectedSeries = entry,
            seriesContent = null,
            selectedSeasonKey = null,
            seriesDetailsLoading = true,
            seriesMessage = null,
            error = null,
        )
        viewModelScope.launch {
            try {
                val content = repository.loadSeriesContent(source, entry)
                val current = mutableState.value
                if (generation == seriesDetailsRequestGeneration &&
                    current.selectedSeries.matchesIdentity(entry) &&
                    current.loaded?.source?.id == source.id
                ) {
                    // A null result from the repository means the provider returned no seasons.
                    if (content == null) {
                        mutableState.value = current.copy(
                            seriesDetailsLoading = false,
                            seriesMessage = UiText(R.string.message_provider_no_seasons),
                        )
                    } else {
                        // The first season is selected; with an empty season list the key stays
                        // null.
                        val initialSeason = content.seasons.firstOrNull()
                        // selectedSeries is replaced by the series object from the fetched
                        // content, not the tapped entry.
                        mutableState.value = current.copy(
                            selectedSeries = content.series,
                            seriesContent = content,
                            selectedSeasonKey = initialSeason?.key,
                            seriesDetailsLoading = false,
                            seriesMessage = if (content.episodes.isEmpty()) {
                                UiText(R.string.message_provider_no_episodes)
                            } else {
                                null
                            },
                        )
                    }
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                val current = mutableState.value
                if (generation == seriesDetailsRequestGeneration &&
                    current.selectedSeries.matchesIdentity(entry) &&
                    current.loaded?.source?.id == source.id
                ) {
                    mutableState.value = current.copy(
                        seriesDetailsLoading = false,
                        seriesMessage = UiText(R.string.message_series_load_failed),
                    )
                }
            }
        }
    }

    fun selectSeriesSeason(key: String) {
        val content = mutableState.value.seriesContent ?: return
        // A key that is not among the loaded seasons is ignored.
        if (content.seasons.none { it.key == key }) return
        mutableState.value = mutableState.value.copy(selectedSeasonKey = key)
    }

    fun playSeriesEpisode(episode: SeriesEpisode) {
        val current = mutableState.value
        val source = current.loaded?.source as? PlaylistSource.Xtream ?: return
        val selectedSeries = current.selectedSeries ?: return
        // The episode must name the selected series by both ids and appear in the loaded episode
        // list with the same ids. An episode tapped from a list drawn before the user switched
        // series fails this check and shows the stale-episode error. If seriesContent is null, the
        // list is empty and the check fails.
        val isFromCurrentSeries =
            episode.parentSeriesId == selectedSeries.id &&
                episode.parentProviderSeriesId == selectedSeries.providerSeriesId &&
                current.seriesContent?.episodes.orEmpty().any {
                    it.id == episode.id &&
                        it.providerEpisodeId == episode.providerEpisodeId &&
                        it.parentSeriesId == episode.parentSeriesId
                }
        if (!isFromCurrentSeries) {
            setError(UiText(R.string.error_stale_episode))
            return
        }
        val content = current.seriesContent ?: return
        startSeriesEpisode(source = source, content = content, episode = episode)
    }

    /**
     * Returns true only if a new episode started. The next episode is computed again from the
     * current series content and must match the one stored when playback began, so a changed
     * episode list cannot start an episode other than the one offered.
     */
    fun playNextEpisode(expectedSessionId: Long): Boolean {
        val current = mutableState.value
        val playing = current.playing ?: return false
        if (playing.sessionId != expectedSessionId) return false
        val currentEpisode = playing.seriesEpisode ?: return false
        val advertisedNext = playing.nextEpisode ?: return false
        val content = current.seriesContent ?: return false
        val freshNext = VodCompletionPolicy.nextEpisode(currentEpisode, content) ?: return false
        if (!VodCompletionPolicy.sameEpisodeIdentity(freshNext, advertisedNext)) return false
        val source = current.loaded?.source as? PlaylistSource.Xtream ?: return false
        return startSeriesEpisode(source = source, content = content, episode = freshNext)
    }

    /**
     * Works only while a movie plays in the expected session. The entry id must be among
     * recommendations computed again from the current movie list, so an id that has since left the
     * catalogue gives false.
     */
    fun playMovieRecommendation(expectedSessionId: Long, entryId: String): Boolean {
        val current = mutableState.value
        val playing = current.playing ?: return false
        if (playing.sessionId != expectedSessionId || playing.entry.kind != ContentKind.MOVIE) {
            return false
        }
        val catalogue = current.loaded?.catalog?.movies.orEmpty()
        val recommendation = VodCompletionPolicy
            .movieRecommendations(playing.entry, catalogue)
            .firstOrNull { it.id == entryId }
            ?: return false
        return startPlayback(recommendation)
    }

    fun closeSeriesDetails() {
        // Makes a pending series result stale.
        seriesDetailsRequestGeneration++
        mutableState.value = mutableState.value.copy(
            selectedSeries = null,
            seriesContent = null,
            selectedSeasonKey = null,
            seriesDetailsLoading = false,
            seriesMessage = null,
        )
    }

    fun play(entry: MediaEntry) {
        startPlayback(entry)
    }

    /**
     * The repository turns the episode into a playable entry; null is reported as unplayable.
     * After a successful start, the season that contains the episode is selected, so season view
     * follows playback. Example: going from the last episode of one season to the first of the
     * next switches selectedSeasonKey.
     */
    private fun startSeriesEpisode(
        source: PlaylistSource.Xtream,
        content: SeriesContent,
        episode: SeriesEpisode,
    ): Boolean {
        val playable = repository.playableSeriesEpisode(source, episode)
            ?: return setErrorAndFail(UiText(R.string.error_episode_unplayable))
        val started = startPlayback(
            entry = playable,
            seriesEpisode = episode,
            nextEpisode = VodCompletionPolicy.nextEpisode(episode, content),
        )
        if (started) {
            val ownerSeasonKey = content.seasons
                .firstOrNull { season ->
                    season.episodes.any { VodCompletionPolicy.sameEpisodeIdentity(it, episode) }
                }
                ?.key
            if (ownerSeasonKey != null) {
                mutableState.value = mutableState.value.copy(selectedSeasonKey = ownerSeasonKey)
            }
        }
        return started
    }

    private fun startPlayback(
        entry: MediaEntry,
        seriesEpisode: SeriesEpisode? = null,
        nextEpisode: SeriesEpisode? = null,
    ): Boolean {
        // Checks run in order: playback URL present, source loaded, cleartext consent, then
        // address parsing. Every failure except a missing source also sets an error.
        val rawUrl = entry.playbackUrl
            ?: return setErrorAndFail(UiText(R.string.error_item_unplayable))
        val source = mutableState.value.loaded?.source ?: return false
        // The insecure-HTTP consent comes from the loaded source, not from the entry.
        val allowInsecureHttp = when (source) {
            is PlaylistSource.M3u -> source.allowInsecureHttp
            is PlaylistSource.Xtream -> source.allowInsecureHttp
        }
        // A cleartext URL is refused unless the source was saved with insecure HTTP allowed.
        if (rawUrl.usesCleartextHttp() && !allowInsecureHttp) {
            return setErrorAndFail(NtPlayerFailure.InsecureTransportConsentRequired.uiText())
        }
        val address = ProtectedMediaAddress.from(rawUrl, allowInsecureHttp)
            ?: return setErrorAndFail(UiText(R.string.error_invalid_video_address))
        // Incremented before being stored, so each started session gets a new id, which makes
        // callbacks from the previous session fail their id check.
        playbackSessionGeneration++
        mutableState.value = mutableState.value.copy(
            playing = PlayingMedia(
                entry = entry,
                address = address,
                allowInsecureHttp = allowInsecureHttp,
                sessionId = playbackSessionGeneration,
                seriesEpisode = seriesEpisode,
                nextEpisode = nextEpisode,
            ),
            error = null,
        )
        return true
    }

    fun stopPlayback() {
        mutableState.value = mutableState.value.copy(playing = null)
    }

    /**
     * The deletion policy first decides whether removal may go ahead and which source, if any,
     * should be loaded next. A repository exception shows an error. A result that reports nothing
     * removed leaves the state unchanged.
     */
    fun deleteSource(id: String) {
        val current = mutableState.value
        val activeSourceId = activeLoadSourceId ?: current.loaded?.source?.id
        val removalDecision = PlaylistDeletionPolicy.resolve(
            sources = repository.sources.value,
            deletedId = id,
            activeSourceId = activeSourceId,
        )
        if (!removalDecision.removed) return
        val result = try {
            repository.remove(id)
        } catch (_: Exception) {
            setError(UiText(R.string.error_delete_source_failed))
            return
        }
        if (!result.removed) return

        // Deleting a source that is neither displayed nor loading only refreshes the source list.
        val affectsDisplayedSource =
            id == current.loaded?.source?.id || id == activeLoadSourceId
        if (!affectsDisplayedSource) {
            // Read again: the source collector has already run and may have opened the add-source
            // form.
            mutableState.value = mutableState.value.copy(sources = result.remaining)
            return
        }
        // All work is invalidated before the reset, so results from the deleted source cannot
        // reach the new state. With no sources left, the add-source form opens.
        invalidateSourceWork()
        mutableState.value = NtPlayerUiState(
            sources = result.remaining,
            showAddSource = result.remaining.isEmpty(),
        )
        // The policy's choice is kept only if the repository still lists that id.
        val replacement = removalDecision.sourceToLoad
            ?.takeIf { source -> result.remaining.any { it.id == source.id } }
        if (replacement != null) {
            // Only reload the replacement if it is still among the remaining sources.
            load(replacement)
        }
    }

    fun clearAllLocalData() {
        // Work is invalidated before the repository is cleared, so even if clearing fails, pending
        // loads are already cancelled and loading is turned off.
        invalidateSourceWork()
        try {
            repository.clear()
        } catch (_: Exception) {
            mutableState.value = mutableState.value.copy(
                loading = false,
                error = UiText(R.string.error_delete_all_failed),
            )
            return
        }
        // On success the screen resets to an empty state with the add-source form open.
        mutableState.value = NtPlayerUiState(showAddSource = true)
    }

    fun clearError() {
        mutableState.value = mutableState.value.copy(error = null)
    }

    private fun addAndLoad(source: PlaylistSource) {
        runLoad(source.id) { repository.addAndLoad(source) }
    }

    private fun runLoad(sourceId: String, operation: suspend () -> LoadedPlaylist) {
        // A request made while a load is running is dropped, not queued.
        if (mutableState.value.loading) return
        // The new load generation, together with this view model, goes to the launched load task.
        val generation = ++loadRequestGeneration
        activeLoadSourceId = sourceId
        // Any open details or series request becomes stale, because the fields below clear both
        // panels.
        detailsRequestGeneration++
        seriesDetailsRequestGeneration++
        mutableState.value = mutableState.value.copy(
            loading = true,
            error = null,
            selectedEntry = null,
            detailsLoading = false,
            detailsMessage = null,
            selectedSeries = null,
            seriesContent = null,
            selectedSeasonKey = null,
            seriesCatalogLoading = false,
            seriesDetailsLoading = false,
            seriesMessage = null,
        )
        // The task object is used as the coroutine body, and its job is kept for cancellation.
        loadJob = viewModelScope.launch(
            block = PlaylistLoadTask(operation, generation, this),
        )
    }

    /**
     * Cancels the load job and bumps all four counters, so any result still in flight fails its
     * generation check. The UI state itself is not changed here; callers reset it.
     */
    private fun invalidateSourceWork() {
        loadJob?.cancel()
        loadJob = null
        loadRequestGeneration++
        detailsRequestGeneration++
        seriesDetailsRequestGeneration++
        playbackSessionGeneration++
        activeLoadSourceId = null
    }

    /**
     * Fetches the native series list for an Xtream source and stores it as nativeSeries in the
     * loaded catalogue. It is applied only while this load generation is current and the same
     * source is loaded. An empty list sets the no-series message; a failure sets the load-failed
     * message.
     */
    internal suspend fun loadNativeSeriesCatalogue(
        source: PlaylistSource.Xtream,
        generation: Long,
    ) {
        try {
            val series = repository.loadSeriesCatalog(source)
            val current = mutableState.value
            if (generation == loadRequestGeneration &&
                current.loaded?.source?.id == source.id
            ) {
                // checkNotNull cannot throw here, because the source id comparison above already
                // required loaded to be non-null.
                val updated = checkNotNull(current.loaded).copy(
                    catalog = checkNotNull(current.loaded).catalog.copy(nativeSeries = series),
                )
                mutableState.value = current.copy(
                    loaded = updated,
                    seriesCatalogLoading = false,
                    seriesMessage = UiText(R.string.message_provider_no_series_catalog)
                        .takeIf { series.isEmpty() },
                )
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            val current = mutableState.value
            if (generation == loadRequestGeneration &&
                current.loaded?.source?.id == source.id
            ) {
                mutableState.value = current.copy(
                    seriesCatalogLoading = false,
                    seriesMessage = UiText(R.string.message_series_catalog_load_failed),
                )
            }
        }
    }

    /**
     * Preference order is live, then movies, then series. Example: no live channels and three
     * movies gives MOVIE. An entirely empty catalogue still gives SERIES.
     */
    internal fun firstAvailableKind(catalog: Catalog): ContentKind = when {
        catalog.live.isNotEmpty() -> ContentKind.LIVE
        catalog.movies.isNotEmpty() -> ContentKind.MOVIE
        else -> ContentKind.SERIES
    }

    private fun showValidationError() = setError(UiText(R.string.error_complete_fields))

    private fun setError(message: UiText) {
        mutableState.value = mutableState.value.copy(error = message)
    }

    /**
     * Returning false lets Boolean functions report failure and stop in one expression through an
     * elvis or return.
     */
    private fun setErrorAndFail(message: UiText): Boolean {
        setError(message)
        return false
    }

    private fun LoadedPlaylist.withUpdatedEntry(updated: MediaEntry): LoadedPlaylist =
        copy(catalog = catalog.replacing(updated))

    /**
     * Identity is the id plus the kind; a null selection never matches.
     */
    private fun MediaEntry?.matchesIdentity(other: MediaEntry): Boolean =
        this?.id == other.id && this.kind == other.kind

    /**
     * Series identity is the local id plus the provider series id.
     */
    private fun SeriesEntry?.matchesIdentity(other: SeriesEntry): Boolean =
        this?.id == other.id && this.providerSeriesId == other.providerSeriesId

    /**
     * Builds this view model with the given repository, whatever class is requested; the cast is
     * unchecked.
     */
    class Factory(private val repository: PlaylistRepository) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return NtPlayerViewModel(repository) as T
        }
    }
}
