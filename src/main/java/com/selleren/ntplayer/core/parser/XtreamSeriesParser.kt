/*
 * Turns raw JSON from an Xtream-style series API into series values, and rechecks series values
 * that were stored earlier. parseCategories builds an id-to-name map. parseCatalog takes that map
 * and returns sorted SeriesEntry rows. parseContent combines one catalog entry with its info
 * payload and returns the entry with its grouped seasons. Every text field passes through safeText
 * and every artwork address through safeArtworkUrl. These reject caller-supplied secrets,
 * credential markers, URLs inside text, non-HTTP schemes, user info and local or private hosts.
 * The object holds no mutable state, and each public call trims excludedSecrets once and passes
 * the set down.
 */
package com.selleren.ntplayer.core.parser

import com.selleren.ntplayer.core.model.PrivateArtworkUrl
import com.selleren.ntplayer.core.model.ProviderMediaDetails
import com.selleren.ntplayer.core.model.SeriesArtwork
import com.selleren.ntplayer.core.model.SeriesArtworkRole
import com.selleren.ntplayer.core.model.SeriesContent
import com.selleren.ntplayer.core.model.SeriesEntry
import com.selleren.ntplayer.core.model.SeriesEpisode
import com.selleren.ntplayer.core.model.SeriesSeason

import java.math.BigDecimal
import java.net.InetAddress
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses raw Xtream series responses into the series domain and sanitizes
 * series domain values.
 */
object XtreamSeriesParser {
    /**
     * Placeholder values used when text is missing or rejected. parseContent treats a catalog
     * title or category equal to these as absent and looks in the info payload instead.
     */
    private const val DEFAULT_CATEGORY = "Otros"
    private const val DEFAULT_SERIES_TITLE = "Serie"
    private const val DEFAULT_EPISODE_TITLE = "Episodio"
    private const val DEFAULT_CONTAINER_EXTENSION = "mp4"
    private const val DEFAULT_SEASON_LABEL = "Temporada"
    /**
     * The limit is compared against the UTF-8 byte count from toByteArray, not the character
     * count.
     */
    private const val MAX_TEXT_BYTES = 4096
    private const val MAX_URL_LENGTH = 2048
    /**
     * With three roles capped at MAX_ARTWORK_PER_ROLE each, a list never exceeds 12 items even
     * before take(MAX_ARTWORK_ITEMS).
     */
    private const val MAX_ARTWORK_ITEMS = 12
    private const val MAX_ARTWORK_PER_ROLE = 4
    /**
     * Inclusive range for season and episode numbers, and for any string key that
     * SEASON_KEY_COMPARATOR treats as numeric.
     */
    private const val MIN_ORDINAL = 0
    private const val MAX_ORDINAL = 100_000
    /**
     * Secrets shorter than this only match text that equals them exactly; in addresses they only
     * match when bounded by non-alphanumeric characters (see containsSecretInText and
     * containsSecretInAddress).
     */
    private const val DELIMITED_SECRET_MIN_LENGTH = 8

    /**
     * List order sets priority: parseArtwork visits keys in this order, so earlier keys fill the
     * per-role cap first.
     */
    private val POSTER_KEYS = listOf(
        "cover",
        "cover_big",
        "movie_image",
        "poster",
        "poster_path",
        "poster_url",
        "image",
        "image_url",
        "cover_url",
        "stream_icon",
        "logo",
        "logo_url",
        "icon",
    )
    private val BACKDROP_KEYS = listOf(
        "backdrop_path",
        "backdrop",
        "backdrops",
        "backdrop_url",
    )
    private val EPISODE_STILL_KEYS = listOf(
        "still_path",
        "still",
        "thumbnail",
        "thumbnail_url",
        "thumb",
        "episode_image",
        "still_url",
        "screenshot",
    )
    private val HTTP_SCHEMES = setOf("http", "https")
    /**
     * At most 18 digits, so every accepted id fits in a signed 64-bit value.
     */
    private val VALID_PROVIDER_ID = Regex("^[0-9]{1,18}$")
    /**
     * Applied after lowercasing, so "MKV" passes as "mkv" but ".mkv" fails.
     */
    private val VALID_EXTENSION = Regex("^[a-z0-9]{1,8}$")

    /** Returns an empty map when the payload is malformed. */
    fun parseCategories(
        rawJson: String,
        excludedSecrets: Collection<String> = emptyList(),
    ): Map<String, String> {
        // Non-JSON text, or text not starting with '[' or '{', gives null and therefore an empty
        // map.
        val root = parseJsonValue(rawJson) ?: return emptyMap()
        // Accepts a bare array, or an object wrapping the array under the first of these keys that
        // holds an array; elements that are not objects are skipped.
        val rows = when (root) {
            is JSONArray -> root.objects()
            is JSONObject -> root.firstArray("categories", "results", "items")?.objects().orEmpty()
            else -> emptyList()
        }
        val secrets = excludedSecrets.normalizedSecrets()

        // Rows lacking a valid id or any safe name are dropped, and distinctBy keeps the first row
        // for each id. For example, rows ("5","Drama") and ("5","Other") give {"5"="Drama"}.
        return rows.mapNotNull { row ->
            val id = row.firstIdentifier("category_id", "id") ?: return@mapNotNull null
            val name = sequenceOf("category_name", "name", "title")
                .mapNotNull { key -> row.opt(key).safeText(secrets) }
                .firstOrNull()
                ?: return@mapNotNull null
            id to name
        }.distinctBy { it.first }.toMap()
    }

    /** Returns an empty catalog when the payload is malformed. */
    fun parseCatalog(
        rawJson: String,
        artworkBaseUrl: String? = null,
        categoryNamesById: Map<String, String> = emptyMap(),
        excludedSecrets: Collection<String> = emptyList(),
    ): List<SeriesEntry> {
        // Same root handling as parseCategories, but the wrapper keys are series-specific.
        val root = parseJsonValue(rawJson) ?: return emptyList()
        val rows = when (root) {
            is JSONArray -> root.objects()
            is JSONObject -> root.firstArray("series", "results", "items")?.objects().orEmpty()
            else -> emptyList()
        }
        val secrets = excludedSecrets.normalizedSecrets()

        // The sort is by category, then title, both case-insensitive, then id as a plain string,
        // so "series-10" sorts before "series-9" when the other keys tie.
        return rows
            .mapNotNull { row ->
                parseCatalogRow(
                    row = row,
                    artworkBaseUrl = artworkBaseUrl,
                    categoryNamesById = categoryNamesById,
                    secrets = secrets,
                )
            }
            .sortedWith(
                compareBy<SeriesEntry> { it.categoryName.lowercase(Locale.ROOT) }
                    .thenBy { it.title.lowercase(Locale.ROOT) }
                    .thenBy { it.id },
            )
    }

    /**
     * Parses a series info payload into the series entry and its seasons.
     * Returns null when the payload or the provider series id is invalid.
     */
    fun parseContent(
        rawJson: String,
        catalogEntry: SeriesEntry,
        artworkBaseUrl: String? = null,
        excludedSecrets: Collection<String> = emptyList(),
    ): SeriesContent? {
        // Unlike the catalog parsers, only an object root is accepted; an array or malformed text
        // gives null.
        val root = runCatching { JSONObject(rawJson) }.getOrNull() ?: return null
        val secrets = excludedSecrets.normalizedSecrets()
        // The catalog entry may come from storage, so its provider id is normalized again and the
        // derived id rebuilt. For example, "12.0" becomes "12" and the id becomes "series-12".
        val providerSeriesId = catalogEntry.providerSeriesId.normalizeIdentifier() ?: return null
        // Every catalog field is revalidated against the current secrets before being merged with
        // info data.
        val canonicalCatalog = catalogEntry.copy(
            id = "series-$providerSeriesId",
            providerSeriesId = providerSeriesId,
            title = catalogEntry.title.safeText(secrets) ?: DEFAULT_SERIES_TITLE,
            categoryName = catalogEntry.categoryName.safeText(secrets) ?: DEFAULT_CATEGORY,
            artwork = catalogEntry.artwork.sanitizeArtwork(artworkBaseUrl, secrets),
            details = catalogEntry.details.sanitizeDetails(secrets),
        )
        // Nested info objects come before the root, so firstSafeText and parseArtwork prefer their
        // values over same-named root fields.
        val infoRows = listOfNotNull(
            root.optJSONObject("info"),
            root.optJSONObject("series_info"),
            root.optJSONObject("series"),
        ) + root
        // Info details win field by field, and catalog details only fill the gaps.
        val details = parseDetails(infoRows, secrets).mergeDetails(canonicalCatalog.details)
        val infoArtwork = parseArtwork(
            candidates = infoRows,
            artworkBaseUrl = artworkBaseUrl,
            secrets = secrets,
            includeEpisodeStill = false,
        )
        // A real catalog title or category is kept; only the placeholder is replaced by info text.
        // Info artwork comes first, and catalog artwork fills the remaining slots per role.
        val entry = canonicalCatalog.copy(
            title = canonicalCatalog.title.takeUnless { it == DEFAULT_SERIES_TITLE }
                ?: infoRows.firstSafeText(secrets, "name", "title")
                ?: DEFAULT_SERIES_TITLE,
            categoryName = canonicalCatalog.categoryName.takeUnless { it == DEFAULT_CATEGORY }
                ?: infoRows.firstSafeText(secrets, "category_name", "category", "genre")
                ?: DEFAULT_CATEGORY,
            artwork = infoArtwork.mergeArtwork(canonicalCatalog.artwork),
            details = details?.takeUnless { it.isEmpty },
        )
        // One episode listed under several seasons keeps only its first occurrence, in the order
        // parseEpisodeRows produced.
        val episodes = parseEpisodeRows(root.opt("episodes"))
            .mapNotNull { row -> parseEpisode(row, entry, artworkBaseUrl, secrets) }
            .distinctBy { it.id }
        val seasons = episodes.groupSeasons()
        // Counts taken from parsed episodes override declared counts; declared counts remain only
        // when no episodes parsed. For example, 2 seasons with 15 episodes give seasonCount 2 and
        // episodeCount 15 whatever the payload claims.
        val detailsWithCounts = entry.details?.copy(
            seasonCount = seasons.takeIf { it.isNotEmpty() }?.size ?: entry.details.seasonCount,
            episodeCount = episodes.takeIf { it.isNotEmpty() }?.size ?: entry.details.episodeCount,
        ) ?: ProviderMediaDetails(
            seasonCount = seasons.takeIf { it.isNotEmpty() }?.size,
            episodeCount = episodes.takeIf { it.isNotEmpty() }?.size,
        ).takeUnless { it.isEmpty }

        // The returned series carries the merged details, and seasons is empty when no episode row
        // parsed.
        return SeriesContent(
            series = entry.copy(details = detailsWithCounts),
            seasons = seasons,
        )
    }

    /**
     * Revalidates a stored episode. Invalid artwork is dropped without dropping
     * an otherwise valid episode; returns null when its ids or container
     * extension are invalid.
     */
    internal fun sanitizeEpisode(
        episode: SeriesEpisode,
        artworkBaseUrl: String? = null,
        excludedSecrets: Collection<String> = emptyList(),
    ): SeriesEpisode? {
        // Unlike parseEpisode, which falls back to mp4, an invalid stored extension rejects the
        // whole episode here.
        val secrets = excludedSecrets.normalizedSecrets()
        val providerEpisodeId = episode.providerEpisodeId.normalizeIdentifier() ?: return null
        val providerSeriesId = episode.parentProviderSeriesId.normalizeIdentifier() ?: return null
        val extension = episode.containerExtension.trim().lowercase(Locale.ROOT)
            .takeIf(VALID_EXTENSION::matches)
            ?: return null
        // Out-of-range numbers become null instead of rejecting the episode, and the label and
        // title fallbacks below then use the remaining values.
        val seasonNumber = episode.seasonNumber?.takeIf { it in MIN_ORDINAL..MAX_ORDINAL }
        val episodeNumber = episode.episodeNumber?.takeIf { it in MIN_ORDINAL..MAX_ORDINAL }

        // Ids are rebuilt from the normalized provider ids, so a stored id that disagrees with its
        // provider id is overwritten. The label falls back to the season number as text, then to
        // the default label.
        return episode.copy(
            id = "episode-$providerEpisodeId",
            providerEpisodeId = providerEpisodeId,
            parentSeriesId = "series-$providerSeriesId",
            parentProviderSeriesId = providerSeriesId,
            seasonNumber = seasonNumber,
            seasonLabel = episode.seasonLabel.safeText(secrets)
                ?: seasonNumber?.toString()
                ?: DEFAULT_SEASON_LABEL,
            episodeNumber = episodeNumber,
            title = episode.title.safeText(secrets)
                ?: episodeNumber?.let { "$DEFAULT_EPISODE_TITLE $it" }
                ?: DEFAULT_EPISODE_TITLE,
            containerExtension = extension,
            artwork = episode.artwork.sanitizeArtwork(artworkBaseUrl, secrets),
            details = episode.details.sanitizeDetails(secrets),
        )
    }

    /**
     * Builds one catalog entry. Returns null only when neither series_id nor id yields a valid
     * identifier; every other field has a fallback.
     */
    private fun parseCatalogRow(
        row: JSONObject,
        artworkBaseUrl: String?,
        categoryNamesById: Map<String, String>,
        secrets: Set<String>,
    ): SeriesEntry? {
        val providerId = row.firstIdentifier("series_id", "id") ?: return null
        // A nested info object, when present, is searched before the row itself.
        val infoRows = listOfNotNull(row.optJSONObject("info")) + row
        val categoryId = row.firstIdentifier("category_id")
        // A name from the category map wins, but it is still run through safeText. Without a
        // category_id, or when the map has no safe name, the row's own category or genre text is
        // used.
        val categoryName = categoryId
            ?.let(categoryNamesById::get)
            ?.safeText(secrets)
            ?: infoRows.firstSafeText(secrets, "category_name", "category", "genre")
            ?: DEFAULT_CATEGORY

        return SeriesEntry(
            id = "series-$providerId",
            providerSeriesId = providerId,
            title = infoRows.firstSafeText(secrets, "name", "title") ?: DEFAULT_SERIES_TITLE,
            categoryName = categoryName,
            artwork = parseArtwork(
                candidates = infoRows,
                artworkBaseUrl = artworkBaseUrl,
                secrets = secrets,
            ),
            details = parseDetails(infoRows, secrets),
        )
    }

    /**
     * Builds one episode from a row found by parseEpisodeRows. It returns null only when no
     * id-like key yields a valid identifier.
     */
    private fun parseEpisode(
        row: EpisodeRow,
        parent: SeriesEntry,
        artworkBaseUrl: String?,
        secrets: Set<String>,
    ): SeriesEpisode? {
        val providerId = row.episode.firstIdentifier("id", "episode_id", "stream_id") ?: return null
        val infoRows = listOfNotNull(
            row.episode.optJSONObject("info"),
            row.episode.optJSONObject("episode_info"),
        ) + row.episode
        // The container key or array index wins over fields inside the episode. A key such as
        // "Specials" is not numeric, so the season number then comes from the episode's own season
        // fields, and only the root episode object is searched for them.
        val seasonNumber = row.seasonHint.parseOrdinal()
            ?: row.episode.firstOrdinal("season", "season_num", "season_number")
        val episodeNumber = row.episode.firstOrdinal("episode_num", "episode_number", "episode", "number")
        // Only the first non-empty raw value is checked. If it fails VALID_EXTENSION, the default
        // is used rather than the next key, and its text never passes through safeText.
        val extension = row.episode.firstRawText(
            "container_extension",
            "extension",
            "ext",
        )?.lowercase(Locale.ROOT)?.takeIf(VALID_EXTENSION::matches) ?: DEFAULT_CONTAINER_EXTENSION

        // Episode artwork lists stills first, then parent series artwork added as a fallback under
        // the same per-role caps.
        return SeriesEpisode(
            id = "episode-$providerId",
            providerEpisodeId = providerId,
            parentSeriesId = parent.id,
            parentProviderSeriesId = parent.providerSeriesId,
            seasonNumber = seasonNumber,
            seasonLabel = row.seasonHint.safeText(secrets)
                ?: seasonNumber?.toString()
                ?: DEFAULT_SEASON_LABEL,
            episodeNumber = episodeNumber,
            title = infoRows.firstSafeText(secrets, "title", "name")
                ?: episodeNumber?.let { "$DEFAULT_EPISODE_TITLE $it" }
                ?: DEFAULT_EPISODE_TITLE,
            containerExtension = extension,
            artwork = parseArtwork(
                candidates = infoRows,
                artworkBaseUrl = artworkBaseUrl,
                secrets = secrets,
                includeEpisodeStill = true,
            ).mergeArtwork(parent.artwork),
            details = parseDetails(infoRows, secrets),
        )
    }

    /**
     * Groups episodes by season number when one exists, otherwise by lowercased label. Each
     * episode keeps its original index so ties sort stably.
     */
    private fun List<SeriesEpisode>.groupSeasons(): List<SeriesSeason> =
        withIndex()
            .groupBy { (_, episode) ->
                episode.seasonNumber?.let { "number:$it" }
                    ?: "label:${episode.seasonLabel.lowercase(Locale.ROOT)}"
            }
            .map { (key, indexedEpisodes) ->
                val first = indexedEpisodes.first().value
                // A numbered season is titled "Temporada N", and an unnumbered one takes the first
                // episode's label. Within a season, numbered episodes come first in ascending
                // order and unnumbered ones follow in input order. For example, input [E2,
                // unnumbered, E1] becomes [E1, E2, unnumbered].
                SeriesSeason(
                    key = key,
                    number = first.seasonNumber,
                    title = first.seasonNumber?.let { "$DEFAULT_SEASON_LABEL $it" } ?: first.seasonLabel,
                    episodes = indexedEpisodes
                        .sortedWith(
                            compareBy<IndexedValue<SeriesEpisode>> { it.value.episodeNumber == null }
                                .thenBy { it.value.episodeNumber ?: Int.MAX_VALUE }
                                .thenBy { it.index },
                        )
                        .map { it.value },
                )
            }
            .sortedWith(
                compareBy<SeriesSeason>({ it.number == null }, { it.number ?: Int.MAX_VALUE })
                    .thenBy { it.title.lowercase(Locale.ROOT) }
                    .thenBy { it.key },
            )

    /**
     * Accepts a flat array of episodes, or an object keyed by season. Each season value may be an
     * array, a single episode object, or an object of episodes keyed by episode id. An object keyed
     * by seasons 0, 1, 2… arrives as an array of season arrays (PHP encodes such keys as a list).
     */
    private fun parseEpisodeRows(value: Any?): List<EpisodeRow> =
        when (value) {
            is JSONArray -> value.values().withIndex().flatMap { (season, item) ->
                (item as? JSONArray)?.objects()?.map { EpisodeRow(it, seasonHint = season.toString()) }
                    ?: listOfNotNull((item as? JSONObject)?.let { EpisodeRow(it, seasonHint = null) })
            }
            is JSONObject -> value.keys().asSequence()
                .sortedWith(SEASON_KEY_COMPARATOR)
                .flatMap { seasonHint ->
                    when (val seasonValue = value.opt(seasonHint)) {
                        is JSONArray -> seasonValue.objects().map { episode ->
                            EpisodeRow(episode, seasonHint)
                        }

                        is JSONObject -> if (seasonValue.looksLikeEpisode()) {
                            // An object holding an id-like key is taken as one episode, even if
                            // that key's value is JSON null.
                            listOf(EpisodeRow(seasonValue, seasonHint))
                        } else {
                            // Episode keys are sorted as plain strings, so "10" precedes "2". This
                            // order only matters for episodes without numbers and for which
                            // duplicate distinctBy keeps.
                            seasonValue.keys().asSequence()
                                .sorted()
                                .mapNotNull { episodeKey -> seasonValue.optJSONObject(episodeKey) }
                                .map { episode -> EpisodeRow(episode, seasonHint) }
                                .toList()
                        }

                        else -> emptyList()
                    }
                }
                .toList()
            else -> emptyList()
        }

    /**
     * The role list decides which roles are filled first: episodes try stills before posters,
     * series try stills last. Inside a role, each candidate object is exhausted, in key order,
     * before the next candidate is visited.
     */
    private fun parseArtwork(
        candidates: List<JSONObject>,
        artworkBaseUrl: String?,
        secrets: Set<String>,
        includeEpisodeStill: Boolean = false,
    ): List<SeriesArtwork> {
        val keysByRole = buildList {
            if (includeEpisodeStill) add(SeriesArtworkRole.EPISODE_STILL to EPISODE_STILL_KEYS)
            add(SeriesArtworkRole.POSTER to POSTER_KEYS)
            add(SeriesArtworkRole.BACKDROP to BACKDROP_KEYS)
            if (!includeEpisodeStill) add(SeriesArtworkRole.EPISODE_STILL to EPISODE_STILL_KEYS)
        }
        val artwork = mutableListOf<SeriesArtwork>()

        fun add(role: SeriesArtworkRole, url: PrivateArtworkUrl) {
            // Once a role holds MAX_ARTWORK_PER_ROLE items, further addresses for it are ignored.
            // An identical address is skipped within a role but may appear under two roles.
            if (artwork.count { it.role == role } >= MAX_ARTWORK_PER_ROLE) return
            val item = SeriesArtwork(role = role, url = url)
            if (artwork.none { it.role == item.role && it.url == item.url }) artwork += item
        }

        keysByRole.forEach { (role, keys) ->
            candidates.forEach { candidate ->
                keys.forEach { key ->
                    candidate.opt(key).expandArtworkValue().forEach { raw ->
                        artworkBaseUrl.safeArtworkUrl(raw, secrets)?.let { add(role, it) }
                    }
                }
            }
        }

        // The per-role caps already keep the list within 12 items, so take only guards the total.
        return artwork.take(MAX_ARTWORK_ITEMS)
    }

    /**
     * Receiver items are added first, and fallback items only fill roles that are still below the
     * cap. For example, with 4 posters in the receiver, every fallback poster is dropped while a
     * fallback backdrop is kept.
     */
    private fun List<SeriesArtwork>.mergeArtwork(
        fallback: List<SeriesArtwork>,
    ): List<SeriesArtwork> {
        val merged = mutableListOf<SeriesArtwork>()

        fun add(item: SeriesArtwork) {
            if (merged.count { it.role == item.role } >= MAX_ARTWORK_PER_ROLE) return
            if (merged.none { it.role == item.role && it.url == item.url }) merged += item
        }

        (this + fallback).forEach(::add)
        return merged.take(MAX_ARTWORK_ITEMS)
    }

    /**
     * Each stored address is passed through safeArtworkUrl again, so items that now contain a
     * secret or fail the host checks are dropped. The caps and duplicate rule are the same as in
     * parseArtwork.
     */
    private fun List<SeriesArtwork>.sanitizeArtwork(
        artworkBaseUrl: String?,
        secrets: Set<String>,
    ): List<SeriesArtwork> {
        val sanitized = mutableListOf<SeriesArtwork>()

        fun add(item: SeriesArtwork) {
            if (sanitized.count { it.role == item.role } >= MAX_ARTWORK_PER_ROLE) return
            if (sanitized.none { it.role == item.role && it.url == item.url }) sanitized += item
        }

        forEach { item ->
            artworkBaseUrl.safeArtworkUrl(item.url.revealForArtworkLoadingOnly(), secrets)
                ?.let { add(SeriesArtwork(role = item.role, url = it)) }
        }
        return sanitized.take(MAX_ARTWORK_ITEMS)
    }

    /**
     * The receiver is the optional base address used to resolve relative and protocol-relative
     * artwork paths. Any failed check returns null, and parse errors are caught rather than
     * thrown.
     */
    private fun String?.safeArtworkUrl(
        rawAddress: String,
        secrets: Set<String>,
    ): PrivateArtworkUrl? {
        // The length limit applies both before resolving and again to the canonical result,
        // because resolving against a base can lengthen the address.
        val trimmed = rawAddress.trim().takeIf {
            it.isNotEmpty() && it.length <= MAX_URL_LENGTH
        } ?: return null
        // The raw text is checked for secrets before percent-decoding, and the decoded form is
        // checked again below.
        if (trimmed.any(Char::isISOControl) || trimmed.containsSecretInAddress(secrets)) return null
        if (NAMED_CREDENTIAL_QUERY.containsMatchIn(trimmed)) return null

        // An unparseable or absent base leaves relative addresses unresolvable, which yields null.
        val base = this?.trim()?.let { runCatching { URI(it) }.getOrNull() }
        // Only spaces are escaped; any other character the URI constructor rejects makes the
        // address null.
        val uriReadyAddress = trimmed.replace(" ", "%20")
        // A protocol-relative address borrows the base scheme when it is http or https, and
        // otherwise uses https. An absolute address is used as is, and a relative one is resolved
        // against the base.
        val resolved = when {
            uriReadyAddress.startsWith("//") -> {
                val scheme = base?.scheme?.lowercase(Locale.ROOT)?.takeIf(HTTP_SCHEMES::contains)
                    ?: "https"
                runCatching { URI("$scheme:$uriReadyAddress") }.getOrNull()
            }

            else -> runCatching { URI(uriReadyAddress) }.getOrNull()?.let { parsed ->
                if (parsed.isAbsolute) parsed else base?.resolve(parsed)
            }
        } ?: return null

        // Opaque or hostless forms, such as a mailto address or a relative path left without a
        // base, stop here.
        val scheme = resolved.scheme?.lowercase(Locale.ROOT) ?: return null
        val host = resolved.host?.lowercase(Locale.ROOT)?.takeIf(String::isNotBlank) ?: return null

        // Addresses with embedded user info are refused outright rather than stripped.
        if (scheme !in HTTP_SCHEMES || resolved.userInfo != null || host.isLocalHost()) return null
        // Decoding the percent-encoding exposes escaped secrets or credential parameter names to
        // the same checks used on the raw text.
        val decoded = runCatching {
            URLDecoder.decode(resolved.toASCIIString(), StandardCharsets.UTF_8.name())
        }.getOrNull()
        if (decoded != null && (
                decoded.containsSecretInAddress(secrets) ||
                    NAMED_CREDENTIAL_QUERY.containsMatchIn(decoded)
                )
        ) {
            return null
        }
        // normalize removes dot segments and the fragment is cut off, so the same image reached by
        // different paths stores as one address.
        val canonical = resolved.normalize().toASCIIString().substringBefore('#')
            .takeIf { it.length <= MAX_URL_LENGTH } ?: return null
        return PrivateArtworkUrl(canonical)
    }

    /**
     * Each field takes the first safe value, scanning candidates in order and keys in the listed
     * order within each candidate. Counts must be positive; zero counts as missing. Returns null
     * when nothing was found.
     */
    private fun parseDetails(
        candidates: List<JSONObject>,
        secrets: Set<String>,
    ): ProviderMediaDetails? {
        val details = ProviderMediaDetails(
            originalTitle = candidates.firstSafeText(
                secrets,
                "original_title",
                "originalTitle",
                "original_name",
            ),
            genre = candidates.firstSafeText(secrets, "genre", "genres"),
            ageRating = candidates.firstSafeText(
                secrets,
                "age_rating",
                "ageRating",
                "mpaa_rating",
                "parental_rating",
                "certification",
            ),
            releaseDate = candidates.firstSafeText(
                secrets,
                "releaseDate",
                "releasedate",
                "release_date",
                "air_date",
                "year",
            ),
            duration = candidates.firstSafeText(
                secrets,
                "duration",
                "episode_run_time",
                "runtime",
                "runtime_minutes",
            ),
            rating = candidates.firstSafeText(
                secrets,
                "rating",
                "vote_average",
                "rating_5based",
            ),
            cast = candidates.firstSafeText(
                secrets,
                "cast",
                "actors",
                "starring",
            ),
            director = candidates.firstSafeText(
                secrets,
                "director",
                "directed_by",
            ),
            summary = candidates.firstSafeMultilineText(
                secrets,
                "plot",
                "description",
                "storyline",
                "overview",
                "synopsis",
            ),
            seasonCount = candidates.firstOrdinal(
                "num_seasons",
                "number_of_seasons",
                "season_count",
                "seasons_count",
                "numberOfSeasons",
            )?.takeIf { it > 0 },
            episodeCount = candidates.firstOrdinal(
                "num_episodes",
                "number_of_episodes",
                "episode_count",
                "episodes_count",
                "numberOfEpisodes",
            )?.takeIf { it > 0 },
        )
        return details.takeUnless { it.isEmpty }
    }

    /**
     * Field-by-field merge in which the receiver wins. A null side returns the other side
     * unchanged, and an all-empty result becomes null.
     */
    private fun ProviderMediaDetails?.mergeDetails(
        fallback: ProviderMediaDetails?,
    ): ProviderMediaDetails? {
        if (this == null) return fallback
        if (fallback == null) return this
        return ProviderMediaDetails(
            originalTitle = originalTitle ?: fallback.originalTitle,
            genre = genre ?: fallback.genre,
            ageRating = ageRating ?: fallback.ageRating,
            releaseDate = releaseDate ?: fallback.releaseDate,
            duration = duration ?: fallback.duration,
            rating = rating ?: fallback.rating,
            cast = cast ?: fallback.cast,
            director = director ?: fallback.director,
            summary = summary ?: fallback.summary,
            seasonCount = seasonCount ?: fallback.seasonCount,
            episodeCount = episodeCount ?: fallback.episodeCount,
        ).takeUnless { it.isEmpty }
    }

    /**
     * Stored details are rechecked against the current secrets. Only the summary keeps newlines
     * and tabs, and non-positive counts are dropped.
     */
    private fun ProviderMediaDetails?.sanitizeDetails(
        secrets: Set<String>,
    ): ProviderMediaDetails? {
        if (this == null) return null
        return ProviderMediaDetails(
            originalTitle = originalTitle.safeText(secrets),
            genre = genre.safeText(secrets),
            ageRating = ageRating.safeText(secrets),
            releaseDate = releaseDate.safeText(secrets),
            duration = duration.safeText(secrets),
            rating = rating.safeText(secrets),
            cast = cast.safeText(secrets),
            director = director.safeText(secrets),
            summary = summary.safeText(secrets, allowLayoutWhitespace = true),
            seasonCount = seasonCount?.takeIf { it > 0 },
            episodeCount = episodeCount?.takeIf { it > 0 },
        ).takeUnless { it.isEmpty }
    }

    /**
     * Single-line variant, in which any control character rejects the value.
     */
    private fun List<JSONObject>.firstSafeText(
        secrets: Set<String>,
        vararg keys: String,
    ): String? = firstSafeText(secrets, allowLayoutWhitespace = false, keys = keys)

    /**
     * Multiline variant for summaries, which allows newline and tab.
     */
    private fun List<JSONObject>.firstSafeMultilineText(
        secrets: Set<String>,
        vararg keys: String,
    ): String? = firstSafeText(secrets, allowLayoutWhitespace = true, keys = keys)

    /**
     * The scan goes row by row. An earlier row's later key beats a later row's first key; with
     * rows [info, root] and keys ("name", "title"), info.title wins over root.name.
     */
    private fun List<JSONObject>.firstSafeText(
        secrets: Set<String>,
        allowLayoutWhitespace: Boolean,
        keys: Array<out String>,
    ): String? {
        forEach { row ->
            keys.forEach { key ->
                row.opt(key).safeText(secrets, allowLayoutWhitespace)?.let { return it }
            }
        }
        return null
    }

    /**
     * Any JSON value is turned into text with toString, so the number 8.5 becomes "8.5". Returns
     * null rather than a trimmed or partial value whenever a check fails.
     */
    private fun Any?.safeText(
        secrets: Set<String>,
        allowLayoutWhitespace: Boolean = false,
    ): String? {
        if (this == null || this === JSONObject.NULL) return null
        val text = toString().trim()
        // For example, 2000 two-byte characters (4000 bytes) pass, while 2100 of them (4200 bytes)
        // are rejected.
        if (text.isEmpty() || text.toByteArray().size > MAX_TEXT_BYTES) return null
        // In multiline mode only newline and tab are allowed, so a carriage return still rejects
        // the whole text.
        if (
            text.any { character ->
                character.isISOControl() &&
                    (!allowLayoutWhitespace || (character != '\n' && character != '\t'))
            }
        ) {
            return null
        }
        // SENSITIVE_TEXT_MARKER rejects text with credential-style "name:" or "name=" pairs, or a
        // bearer token.
        if (text.containsSecretInText(secrets) || SENSITIVE_TEXT_MARKER.containsMatchIn(text)) {
            return null
        }
        if (CREDENTIAL_USER_INFO.containsMatchIn(text)) return null
        // Descriptive text may not contain any URL; artwork URLs are
        // validated separately by safeArtworkUrl.
        if (GENERAL_URL.containsMatchIn(text)) return null
        return text
    }

    /**
     * Trims each secret, drops blank ones and removes duplicates. hasDelimitedValue depends on
     * never receiving an empty secret.
     */
    private fun Collection<String>.normalizedSecrets(): Set<String> =
        mapTo(mutableSetOf()) { it.trim() }
            .filterTo(mutableSetOf(), String::isNotEmpty)

    /**
     * A short secret only matches text equal to it. A secret of 8 or more characters also matches
     * when bounded by non-alphanumeric characters. For example, with secret "abcdefgh", "id
     * abcdefgh." is rejected but "xabcdefghx" is kept.
     */
    private fun String.containsSecretInText(secrets: Set<String>): Boolean =
        secrets.any { secret ->
            this == secret ||
                (secret.length >= DELIMITED_SECRET_MIN_LENGTH && hasDelimitedValue(secret))
        }

    /**
     * Stricter than the text check. A long secret matches anywhere as a substring, and any secret,
     * however short, matches when it forms a delimited segment such as a path part or query value.
     */
    private fun String.containsSecretInAddress(secrets: Set<String>): Boolean =
        secrets.any { secret ->
            (secret.length >= DELIMITED_SECRET_MIN_LENGTH && contains(secret)) ||
                hasDelimitedValue(secret)
        }

    /**
     * Tests every occurrence, not just the first, so a later bounded occurrence is found even when
     * an earlier one sits inside a longer word.
     */
    private fun String.hasDelimitedValue(secret: String): Boolean {
        var start = indexOf(secret)
        while (start >= 0) {
            val end = start + secret.length
            val startDelimited = start == 0 || !this[start - 1].isLetterOrDigit()
            val endDelimited = end == length || !this[end].isLetterOrDigit()
            if (startDelimited && endDelimited) return true
            start = indexOf(secret, start + 1)
        }
        return false
    }

    /**
     * The first key giving a valid identifier wins; invalid values fall through to the next key.
     */
    private fun JSONObject.firstIdentifier(vararg keys: String): String? =
        keys.firstNotNullOfOrNull { key -> opt(key).normalizeIdentifier() }

    /**
     * Plain digit strings are returned untouched, leading zeros included. Other numeric forms are
     * canonicalized: "12.0" and 12.0 give "12", and "1E+3" gives "1000". Fractions, negatives and
     * values over 18 digits give null.
     */
    private fun Any?.normalizeIdentifier(): String? {
        if (this == null || this === JSONObject.NULL) return null
        val raw = toString().trim()
        if (raw.matches(VALID_PROVIDER_ID)) return raw
        return runCatching {
            BigDecimal(raw).stripTrailingZeros()
                .takeIf { it.scale() <= 0 && it.signum() >= 0 }
                ?.toPlainString()
        }.getOrNull()?.takeIf(VALID_PROVIDER_ID::matches)
    }

    /**
     * Keys are tried in order, and the first value that parses as an in-range ordinal wins.
     */
    private fun JSONObject.firstOrdinal(vararg keys: String): Int? =
        keys.firstNotNullOfOrNull { key -> opt(key).parseOrdinal() }

    /**
     * Row-major, like firstSafeText: the first row holding any listed key with a valid ordinal
     * wins.
     */
    private fun List<JSONObject>.firstOrdinal(vararg keys: String): Int? =
        firstNotNullOfOrNull { row -> row.firstOrdinal(*keys) }

    /**
     * Accepts integral values in any numeric notation, so "3", 3 and "3.0" all give 3. Values such
     * as "3.5", text like "Season 1", and anything outside 0..100000 give null.
     */
    private fun Any?.parseOrdinal(): Int? {
        if (this == null || this === JSONObject.NULL) return null
        val decimal = runCatching {
            BigDecimal(toString().trim()).stripTrailingZeros()
        }.getOrNull() ?: return null
        if (decimal.scale() > 0) return null
        return runCatching { decimal.intValueExact() }
            .getOrNull()
            ?.takeIf { it in MIN_ORDINAL..MAX_ORDINAL }
    }

    /**
     * Applies no safety checks; its only caller validates the result against VALID_EXTENSION.
     */
    private fun JSONObject.firstRawText(vararg keys: String): String? {
        keys.forEach { key ->
            opt(key).takeUnless { it == null || it === JSONObject.NULL }
                ?.toString()
                ?.trim()
                ?.takeIf(String::isNotEmpty)
                ?.let { return it }
        }
        return null
    }

    /**
     * Flattens nested arrays, including a string holding a JSON array. A string that looks like an
     * array but fails to parse is kept whole. Other values, such as numbers, become their toString
     * form.
     */
    private fun Any?.expandArtworkValue(): List<String> {
        if (this == null || this === JSONObject.NULL) return emptyList()
        return when (this) {
            is JSONArray -> values().flatMap { it.expandArtworkValue() }

            is String -> trim().let { text ->
                if (text.startsWith("[") && text.endsWith("]")) {
                    runCatching {
                        JSONArray(text).values().flatMap { it.expandArtworkValue() }
                    }.getOrDefault(listOf(text))
                } else {
                    listOf(text)
                }
            }

            else -> listOf(toString())
        }
    }

    /**
     * Leading whitespace is allowed. Parse errors and other top-level values become null rather
     * than throwing.
     */
    private fun parseJsonValue(rawJson: String): Any? =
        runCatching {
            val trimmed = rawJson.trim()
            when {
                trimmed.startsWith("[") -> JSONArray(trimmed)
                trimmed.startsWith("{") -> JSONObject(trimmed)
                else -> null
            }
        }.getOrNull()

    /**
     * A key present with a non-array value is skipped in favour of the next key.
     */
    private fun JSONObject.firstArray(vararg keys: String): JSONArray? =
        keys.firstNotNullOfOrNull { key -> optJSONArray(key) }

    /**
     * Non-object elements are dropped, so mixed arrays yield only their objects.
     */
    private fun JSONArray.objects(): List<JSONObject> =
        (0 until length()).mapNotNull(::optJSONObject)

    private fun JSONArray.values(): List<Any?> =
        (0 until length()).map(::opt)

    /**
     * Checks key presence only; the values are not validated here.
     */
    private fun JSONObject.looksLikeEpisode(): Boolean =
        listOf("id", "episode_id", "stream_id").any(::has)

    /**
     * Expects the lowercased host from URI. Brackets are removed so IPv6 literals can be
     * inspected. Names other than localhost and .local forms are not resolved and count as public.
     */
    private fun String.isLocalHost(): Boolean {
        val host = removePrefix("[").removeSuffix("]")
        if (host == "localhost" || host.endsWith(".localhost") || host.endsWith(".local")) return true
        // Decimal IPv4 forms, including shorthand, go to the range table. An all-digit host that
        // does not parse, such as a number too large for 32 bits, is still treated as local.
        val numericIpv4 = parseNumericIpv4(host)
        if (numericIpv4 != null) return numericIpv4.isNonPublicIpv4()
        if (!host.contains(':')) return host.all(Char::isDigit)

        // The first IPv6 group masked with 0xfe00 equals 0xfc00 for fc00 through fdff, the
        // unique-local block.
        val firstSegment = host.substringBefore(':').toIntOrNull(radix = 16)
        if (firstSegment != null && firstSegment and 0xfe00 == 0xfc00) return true
        // A literal that InetAddress cannot parse counts as local, so the address is refused.
        val address = runCatching { InetAddress.getByName(host) }.getOrNull() ?: return true
        return address.isAnyLocalAddress ||
            address.isLoopbackAddress ||
            address.isLinkLocalAddress ||
            address.isSiteLocalAddress ||
            address.isMulticastAddress
    }

    private fun parseNumericIpv4(value: String): IntArray? {
        val segments = value.split('.')
        if (segments.isEmpty() || segments.size > 4) return null
        if (segments.any { segment ->
                segment.isEmpty() || !segment.all(Char::isDigit)
            }
        ) {
            return null
        }
        // Digit runs too long for Long fail toLongOrNull, and the non-local return exits the whole
        // function with null.
        val parsed = segments.map { segment -> segment.toLongOrNull() ?: return null }
        val value32 = when (parsed.size) {
            1 -> parsed[0].takeIf { it <= 0xffff_ffffL }

            2 -> {
                if (parsed[0] > 255 || parsed[1] > 0x00ff_ffff) null
                else (parsed[0] shl 24) or parsed[1]
            }

            3 -> {
                if (parsed[0] > 255 || parsed[1] > 255 || parsed[2] > 0xffff) null
                else (parsed[0] shl 24) or (parsed[1] shl 16) or parsed[2]
            }

            4 -> {
                if (parsed.any { it > 255 }) null
                else (parsed[0] shl 24) or (parsed[1] shl 16) or (parsed[2] shl 8) or parsed[3]
            }

            else -> null
        } ?: return null
        return intArrayOf(
            ((value32 shr 24) and 0xff).toInt(),
            ((value32 shr 16) and 0xff).toInt(),
            ((value32 shr 8) and 0xff).toInt(),
            (value32 and 0xff).toInt(),
        )
    }

    /**
     * Covers 0/8, 10/8, 127/8, 169.254/16, 172.16/12, 192.168/16, 100.64/10 and 198.18/15, plus
     * every first octet from 224 upward (multicast and reserved).
     */
    private fun IntArray.isNonPublicIpv4(): Boolean =
        this[0] == 10 ||
            this[0] == 127 ||
            this[0] == 0 ||
            (this[0] == 169 && this[1] == 254) ||
            (this[0] == 172 && this[1] in 16..31) ||
            (this[0] == 192 && this[1] == 168) ||
            (this[0] == 100 && this[1] in 64..127) ||
            (this[0] == 198 && this[1] in 18..19) ||
            this[0] >= 224

    /**
     * Pairs an episode object with the season key or array index it was found under; the hint is
     * null for episodes in a flat array.
     */
    private data class EpisodeRow(
        val episode: JSONObject,
        val seasonHint: String?,
    )

    /**
     * Matches a credential-style parameter name followed by '=' at the start of the text or after
     * '?' or '&'. For example, "?token=" matches but "?tokens=" does not.
     */
    private val NAMED_CREDENTIAL_QUERY =
        Regex(
            """(?:^|[?&])(?:username|user|password|pass|token|access_token|secret|auth|authorization|api[_-]?key)=""",
            RegexOption.IGNORE_CASE,
        )
    /**
     * Has no word boundary before the names, so "superuser:" also matches. "Bearer" must be
     * followed by at least four token characters.
     */
    private val SENSITIVE_TEXT_MARKER =
        Regex(
            """(?:(?:username|user|password|pass|token|secret|auth|api[_-]?key)\s*(?:=|:)|\bbearer\s+[a-z0-9._~+/-]{4,})""",
            RegexOption.IGNORE_CASE,
        )
    /**
     * An http or https address carrying "user:password@" before its host.
     */
    private val CREDENTIAL_USER_INFO =
        Regex(
            """https?://[^/\s:@]+:[^/\s@]+@""",
            RegexOption.IGNORE_CASE,
        )
    private val GENERAL_URL =
        Regex(
            """(?:[a-z][a-z0-9+.-]*://|www\.)""",
            RegexOption.IGNORE_CASE,
        )

    /**
     * Numeric keys within the ordinal range sort ascending before other keys, and the rest compare
     * case-insensitively. Keys "1" and "01" compare equal, so the stable sort keeps their original
     * order.
     */
    private val SEASON_KEY_COMPARATOR = Comparator<String> { left, right ->
        val leftNumber = left.parseOrdinal()
        val rightNumber = right.parseOrdinal()
        when {
            leftNumber != null && rightNumber != null -> leftNumber.compareTo(rightNumber)
            leftNumber != null -> -1
            rightNumber != null -> 1
            else -> left.lowercase(Locale.ROOT).compareTo(right.lowercase(Locale.ROOT))
        }
    }
}
