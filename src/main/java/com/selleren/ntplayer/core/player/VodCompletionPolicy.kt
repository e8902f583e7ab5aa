/*
 * Decides, without touching the player, whether to offer or choose the next episode of a series
 * and which other movies to recommend. Episodes match only when both parent series ids agree and
 * they share a non-empty id or provider episode id. Movies match on id, provider stream id or
 * primary address. Recommendations drop duplicates using those same keys.
 */
package com.selleren.ntplayer.core.player

import com.selleren.ntplayer.core.model.ContentKind
import com.selleren.ntplayer.core.model.MediaEntry
import com.selleren.ntplayer.core.model.SeriesContent
import com.selleren.ntplayer.core.model.SeriesEpisode
import java.text.Normalizer
import java.util.Locale

/**
 * Player-free content decisions for VOD completion.
 */
internal object VodCompletionPolicy {
    const val NEXT_EPISODE_WINDOW_MILLIS = 15_000L
    const val DEFAULT_RECOMMENDATION_LIMIT = 6

    private val COMBINING_MARKS = Regex("\\p{M}+")

    /** A natural end is published only for non-live content that has rendered a frame. */
    fun shouldPublishNaturalEnd(kind: ContentKind, hasRenderedFrame: Boolean): Boolean =
        kind != ContentKind.LIVE && hasRenderedFrame

    /**
     * True when a next episode exists and the remaining time of a known-length
     * asset is within the window.
     */
    fun shouldOfferNextEpisode(
        positionMillis: Long,
        durationMillis: Long,
        hasNextEpisode: Boolean,
        windowMillis: Long = NEXT_EPISODE_WINDOW_MILLIS
    ): Boolean {
        // A negative position, an unknown or zero duration, or a non-positive window all mean no
        // offer.
        if (!hasNextEpisode || positionMillis < 0L || durationMillis <= 0L || windowMillis <= 0L) {
            return false
        }
        val remaining = durationMillis - positionMillis
        // With a duration of 600000 and a position of 590000, 10000 remains, which is inside the
        // default window. A position at or past the end leaves 0 or less and gives false.
        return remaining in 1..windowMillis
    }

    /**
     * Returns the next episode of the same identified series after [after],
     * crossing season boundaries.
     */
    fun nextEpisode(after: SeriesEpisode, inContent: SeriesContent): SeriesEpisode? {
        if (!belongsToSeries(after, inContent)) return null
        // The order of seasons and episodes as stored defines what counts as next, so the last
        // episode of one season is followed by the first of the following season.
        val ordered = inContent.seasons.flatMap { season -> season.episodes }
        val currentIndex = ordered.indexOfFirst { episode -> sameEpisodeIdentity(episode, after) }
        if (currentIndex < 0) return null
        // Later episodes whose parent ids do not match the series are skipped, not returned.
        return ordered.drop(currentIndex + 1).firstOrNull { next ->
            sameSeriesIdentity(next, after) && belongsToSeries(next, inContent)
        }
    }

    /**
     * Recommends playable movies from [candidates]. Candidates are deduped,
     * the current title is excluded and same-category entries come first.
     */
    fun movieRecommendations(
        after: MediaEntry,
        candidates: List<MediaEntry>,
        limit: Int = DEFAULT_RECOMMENDATION_LIMIT
    ): List<MediaEntry> {
        if (after.kind != ContentKind.MOVIE || limit <= 0) return emptyList()
        val readyMovies = mutableListOf<MediaEntry>()
        // What sameMovieIdentity compares (id, stream id, primary address) for every kept movie,
        // looked up at once: comparing each candidate with each kept movie stalls large catalogues.
        val keptIdentities = HashSet<String>()
        // Candidates are kept in input order, so the first entry with a given key wins.
        for (entry in candidates) {
            // The prefixes keep an id from colliding with an equal stream id or address.
            val identities = listOfNotNull(
                entry.id.trim().takeIf(String::isNotEmpty)?.let { "id:$it" },
                entry.providerStreamId?.trim()?.takeIf(String::isNotEmpty)?.let { "stream:$it" },
                entry.playbackUrl?.let { "url:${it.revealForNetworkOnly()}" },
            )
            if (entry.kind == ContentKind.MOVIE &&
                entry.playbackUrl != null &&
                !sameMovieIdentity(entry, after) &&
                identities.none(keptIdentities::contains)
            ) {
                readyMovies += entry
                keptIdentities += identities
            }
        }
        // A group that is blank after normalization gives null, so no grouping is done and every
        // ready movie stays in input order.
        val currentCategory = normalizedCategory(after.group)
        val sameCategory = currentCategory?.let { category ->
            readyMovies.filter { entry -> normalizedCategory(entry.group) == category }
        }.orEmpty()
        val remainder = currentCategory?.let { category ->
            readyMovies.filter { entry -> normalizedCategory(entry.group) != category }
        } ?: readyMovies
        // Same-category movies keep their relative order and come first, and the list is then cut
        // to the limit.
        return (sameCategory + remainder).take(limit)
    }

    fun sameEpisodeIdentity(left: SeriesEpisode, right: SeriesEpisode): Boolean =
        sameSeriesIdentity(left, right) &&
            (sameNonEmptyIdentifier(left.id, right.id) ||
                sameNonEmptyIdentifier(left.providerEpisodeId, right.providerEpisodeId))

    /**
     * Both parent ids must be equal, and two nulls count as equal.
     */
    private fun belongsToSeries(episode: SeriesEpisode, content: SeriesContent): Boolean =
        episode.parentSeriesId == content.series.id &&
            episode.parentProviderSeriesId == content.series.providerSeriesId

    private fun sameSeriesIdentity(left: SeriesEpisode, right: SeriesEpisode): Boolean =
        left.parentSeriesId == right.parentSeriesId &&
            left.parentProviderSeriesId == right.parentProviderSeriesId

    private fun sameMovieIdentity(left: MediaEntry, right: MediaEntry): Boolean {
        if (sameNonEmptyIdentifier(left.id, right.id)) return true
        if (sameNonEmptyIdentifier(left.providerStreamId, right.providerStreamId)) return true
        val leftUrl = left.playbackUrl ?: return false
        val rightUrl = right.playbackUrl ?: return false
        return leftUrl.hasSamePrimaryResourceAs(rightUrl)
    }

    /**
     * Blank or null values never match, not even each other.
     */
    private fun sameNonEmptyIdentifier(left: String?, right: String?): Boolean {
        val normalizedLeft = left?.trim()?.takeIf(String::isNotEmpty) ?: return false
        val normalizedRight = right?.trim()?.takeIf(String::isNotEmpty) ?: return false
        return normalizedLeft == normalizedRight
    }

    /**
     * Decomposes the text and strips combining marks, so "Comédie " and "comedie" both normalize
     * to "comedie".
     */
    private fun normalizedCategory(value: String): String? =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(COMBINING_MARKS, "")
            .trim()
            .lowercase(Locale.ROOT)
            .takeIf(String::isNotEmpty)
}
