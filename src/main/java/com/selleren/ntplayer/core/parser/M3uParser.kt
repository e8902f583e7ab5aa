/*
 * Turns an M3U playlist into a Catalog that keeps live, movie and series entries apart. parse
 * reads the lines in order. Each #EXTINF line becomes pending metadata, and the next line that is
 * not a comment uses it up. That line is resolved against the playlist URL, classified, given a
 * hashed id and added to one of the three lists. Classification checks a declared type attribute
 * first, then URL path segments, then title and group keywords and the file extension. Parsing
 * fails if the entry count goes over the limit or if no entry is found.
 */
package com.selleren.ntplayer.core.parser

import com.selleren.ntplayer.core.model.Catalog
import com.selleren.ntplayer.core.model.ContentKind
import com.selleren.ntplayer.core.model.MediaEntry
import com.selleren.ntplayer.core.model.NtPlayerException
import com.selleren.ntplayer.core.model.NtPlayerFailure
import com.selleren.ntplayer.core.model.PrivateMediaUrl
import com.selleren.ntplayer.core.model.StreamFormat
import okhttp3.HttpUrl
import java.io.BufferedReader
import java.security.MessageDigest
import java.util.Locale

class M3uParser {
    fun parse(
        reader: BufferedReader,
        playlistUrl: HttpUrl,
        maxEntries: Int = 25_000,
    ): Catalog {
        val live = mutableListOf<MediaEntry>()
        val movies = mutableListOf<MediaEntry>()
        val series = mutableListOf<MediaEntry>()
        // Holds the last #EXTINF metadata until a URL line uses it; a second #EXTINF before any
        // URL replaces the first.
        var pending: ExtInfo? = null
        var parsed = 0

        reader.useLines { lines ->
            for (rawLine in lines) {
                // A byte-order mark (a file saved as "UTF-8 with BOM") is not part of the first line.
                val line = rawLine.removePrefix("\uFEFF").trim()
                when {
                    line.startsWith("#EXTINF", ignoreCase = true) -> {
                        pending = parseExtInfo(line)
                    }
                    line.isNotEmpty() && !line.startsWith("#") -> {
                        // A relative line such as "stream/1.ts" resolves against playlistUrl; one
                        // unresolvable line fails the whole parse with MalformedResponse.
                        val rawEntryUrl = playlistUrl.resolve(line) ?: throw NtPlayerException(NtPlayerFailure.MalformedResponse)
                        // parsed counts from zero, so the third entry that has no #EXTINF gets the
                        // title "Canal 3".
                        val info = pending ?: ExtInfo(title = "Canal ${parsed + 1}")
                        val kind = classify(info, rawEntryUrl)
                        val entry = MediaEntry(
                            id = opaqueId(rawEntryUrl.toString()),
                            title = info.title.ifBlank { "Sin título" },
                            group = info.group.ifBlank { defaultGroup(kind) },
                            kind = kind,
                            playbackUrl = PrivateMediaUrl(rawEntryUrl.toString()),
                            format = detectFormat(rawEntryUrl),
                            logoUrl = info.logo,
                            providerStreamId = providerStreamId(rawEntryUrl, kind),
                            seriesId = info.seriesId,
                        )
                        when (kind) {
                            ContentKind.LIVE -> live.add(entry)
                            ContentKind.MOVIE -> movies.add(entry)
                            ContentKind.SERIES -> series.add(entry)
                        }
                        pending = null
                        // The count goes up before the comparison, so with the default limit the
                        // 25,000th entry is kept and the 25,001st throws.
                        if (++parsed > maxEntries) throw NtPlayerException(NtPlayerFailure.ResponseTooLarge)
                    }
                }
            }
        }
        // A playlist that has only comments or #EXTINF lines and no URL lines counts as malformed.
        if (parsed == 0) throw NtPlayerException(NtPlayerFailure.MalformedResponse)
        return Catalog(live, movies, series)
    }

    /**
     * Attributes come from the text before the separator and the title from the text after it; a
     * non-blank tvg-name wins over that title. Attribute names are lowercased, and if a name
     * repeats, its last value is kept. seriesId is the first listed candidate made only of digits.
     */
    private fun parseExtInfo(line: String): ExtInfo {
        val separator = metadataSeparator(line)
        val metadata = if (separator == null) line else line.substring(0, separator)
        val title = if (separator == null) "" else line.substring(separator + 1).trim()
        val attributes = ATTRIBUTE.findAll(metadata).associate {
            it.groupValues[1].lowercase(Locale.ROOT) to it.groupValues[2]
        }
        return ExtInfo(
            title = attributes["tvg-name"].orEmpty().ifBlank { title },
            group = attributes["group-title"].orEmpty(),
            logo = attributes["tvg-logo"],
            seriesId = listOf(
                attributes["series-id"],
                attributes["series_id"],
                attributes["seriesid"],
                attributes["tvg-id"],
            ).firstOrNull { !it.isNullOrBlank() && isProviderId(it) },
            declaredKind = declaredKind(attributes),
        )
    }

    /**
     * Returns the first comma outside double quotes, so for `#EXTINF:-1 group-title="A,B",News`
     * the comma inside "A,B" is skipped. If every comma is inside quotes, the first comma seen is
     * returned; with no comma at all, null.
     */
    private fun metadataSeparator(line: String): Int? {
        var quoted = false
        var fallback: Int? = null
        line.forEachIndexed { index, character ->
            when (character) {
                '"' -> quoted = !quoted
                ',' -> {
                    if (fallback == null) fallback = index
                    if (!quoted) return index
                }
            }
        }
        return fallback
    }

    private fun classify(info: ExtInfo, url: HttpUrl): ContentKind {
        info.declaredKind?.let { return it }

        val path = url.encodedPath.lowercase(Locale.ROOT)
        val pathSegments = url.pathSegments.map { it.lowercase(Locale.ROOT) }
        val extension = path.substringAfterLast('.', "")
        val hasVideoExtension = extension in VIDEO_FILE_EXTENSIONS
        val streamDescriptor = "${info.group} ${info.title}".lowercase(Locale.ROOT)

        // The order matters: path segments win over keywords and extensions, so
        // ".../live/u/p/1.mp4" is LIVE even though it has a video extension.
        return when {
            pathSegments.any { it in LIVE_PATH_MARKERS } -> ContentKind.LIVE
            pathSegments.any { it in SERIES_PATH_MARKERS } -> ContentKind.SERIES
            pathSegments.any { it in MOVIE_PATH_MARKERS } -> ContentKind.MOVIE
            // Titles or groups such as "Cine 24/7", "24 horas" or "en directo" count as linear
            // channels.
            LINEAR_MARKER.containsMatchIn(streamDescriptor) -> ContentKind.LIVE
            // Entries without a known video or streaming extension are treated as live channels.
            !hasVideoExtension && extension !in STREAMING_EXTENSIONS -> ContentKind.LIVE
            else -> {
                // This branch runs only for video or streaming extensions, and adds the path to
                // the keywords searched.
                val descriptor = "$streamDescriptor $path"
                val group = info.group.lowercase(Locale.ROOT)
                when {
                    // Matches titles such as "Show S01E02" or "Show s1.e10" as episodes, whatever
                    // the extension.
                    EPISODE.matches(info.title) -> ContentKind.SERIES
                    hasVideoExtension && SERIES_MARKERS.any { it in descriptor } -> ContentKind.SERIES
                    hasVideoExtension -> ContentKind.MOVIE
                    SERIES_GROUP_MARKERS.any { it in group } -> ContentKind.SERIES
                    MOVIE_GROUP_MARKERS.any { it in group } -> ContentKind.MOVIE
                    else -> ContentKind.LIVE
                }
            }
        }
    }

    /**
     * Takes the first non-blank value among these attribute names, in this order. An unknown value
     * gives null, so classify falls back to its heuristics.
     */
    private fun declaredKind(attributes: Map<String, String?>): ContentKind? {
        val value = listOf(
            attributes["media-type"],
            attributes["media_type"],
            attributes["content-type"],
            attributes["content_type"],
            attributes["tvg-type"],
            attributes["type"],
        ).firstNotNullOfOrNull { it?.trim()?.lowercase(Locale.ROOT)?.ifEmpty { null } } ?: return null

        return when (value) {
            "live", "tv", "channel", "linear" -> ContentKind.LIVE
            "vod", "movie", "film" -> ContentKind.MOVIE
            "series", "serie", "tv-series", "episode", "episodio" -> ContentKind.SERIES
            else -> null
        }
    }

    /**
     * Only the path suffix is checked; the query string does not affect the format.
     */
    private fun detectFormat(url: HttpUrl): StreamFormat {
        val path = url.encodedPath.lowercase(Locale.ROOT)
        return when {
            path.endsWith(".m3u8") -> StreamFormat.HLS
            path.endsWith(".mp4") || path.endsWith(".m4v") -> StreamFormat.MP4
            path.endsWith(".ts") || path.endsWith(".mpegts") -> StreamFormat.MPEG_TS
            else -> StreamFormat.AUTO
        }
    }

    private fun defaultGroup(kind: ContentKind): String =
        when (kind) {
            ContentKind.LIVE -> "TV"
            ContentKind.MOVIE -> "Películas"
            ContentKind.SERIES -> "Series"
        }

    /**
     * Needs a movie or series marker segment before the last segment. For "/movie/u/p/12345.mkv"
     * the extension is stripped and "12345" is returned; a non-numeric last segment gives null.
     */
    private fun providerStreamId(url: HttpUrl, kind: ContentKind): String? {
        val markers = when (kind) {
            ContentKind.LIVE -> return null
            ContentKind.MOVIE -> MOVIE_PATH_MARKERS
            ContentKind.SERIES -> SERIES_PATH_MARKERS
        }
        val segments = url.pathSegments
        // If a marker appears more than once, the last occurrence is used.
        val markerIndex = segments.indexOfLast { segment -> markers.any { segment.equals(it, ignoreCase = true) } }
        if (markerIndex < 0 || markerIndex >= segments.lastIndex) return null
        val candidate = segments.last().substringBeforeLast('.')
        return candidate.takeIf(::isProviderId)
    }

    /**
     * Accepts 1 to 18 digits once the value is trimmed.
     */
    private fun isProviderId(value: String): Boolean = PROVIDER_ID.matches(value.trim())

    /**
     * Hex-encodes the first 12 bytes of the SHA-256 of the resolved URL, which gives 24
     * characters. The same URL always yields the same id, so duplicate URLs in one playlist share
     * an id.
     */
    private fun opaqueId(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        return digest.take(12).joinToString("") { "%02x".format(it) }
    }

    private data class ExtInfo(
        val title: String,
        val group: String = "",
        val logo: String? = null,
        val seriesId: String? = null,
        val declaredKind: ContentKind? = null,
    )

    private companion object {
        /**
         * Only name="value" pairs in double quotes are captured; unquoted values are ignored.
         */
        val ATTRIBUTE = Regex("([A-Za-z0-9_-]+)=\"([^\"]*)\"")
        val PROVIDER_ID = Regex("^[0-9]{1,18}$")
        val EPISODE = Regex(".*\\bS\\d{1,2}[ ._-]?E\\d{1,3}\\b.*", RegexOption.IGNORE_CASE)
        val SERIES_MARKERS = listOf("series", "serie", "season", "temporada", "episodio")
        /**
         * Differs from SERIES_MARKERS in using "episodios", and is checked only against the group.
         */
        val SERIES_GROUP_MARKERS = listOf("series", "serie", "season", "temporada", "episodios")
        val MOVIE_GROUP_MARKERS = listOf("películas", "peliculas", "movies", "movie", "films", "cine", "vod")
        val VIDEO_FILE_EXTENSIONS = setOf("mp4", "mkv", "avi", "mov", "m4v", "webm")
        val STREAMING_EXTENSIONS = setOf("m3u8", "ts", "mpegts")
        val LIVE_PATH_MARKERS = setOf("live")
        val MOVIE_PATH_MARKERS = setOf("movie", "movies", "vod")
        val SERIES_PATH_MARKERS = setOf("series", "episode", "episodes")
        /**
         * Word boundaries stop matches inside longer tokens, for example "124/7" does not match.
         */
        val LINEAR_MARKER = Regex(
            "(?:\\b24\\s*/\\s*7\\b|\\b24\\s*h(?:oras)?\\b|\\ben\\s+directo\\b|\\bcanal\\s+lineal\\b)",
            RegexOption.IGNORE_CASE,
        )
    }
}
