/*
 * Loads M3U playlists and Xtream-style provider data over HTTP: full catalogs, the series list,
 * per-item details and playable series episodes. The public entry points run on the IO dispatcher
 * and build requests either directly or through xtreamRequest. They then pass those requests to
 * executePlaylist or executeMetadata, which use executeCancellable to turn OkHttp's callback into
 * a cancellable suspension, cap body sizes and map failures to NtPlayerException. Every server
 * address goes through validHttpUrl and serverBase first, so plain http needs explicit consent.
 * Provider text then passes sanitizeProviderText, which drops any value that echoes the account
 * credentials, looks like a key/value secret or contains a URL.
 */
package com.selleren.ntplayer.core.network

import com.selleren.ntplayer.core.model.Catalog
import com.selleren.ntplayer.core.model.ContentKind
import com.selleren.ntplayer.core.model.MediaEntry
import com.selleren.ntplayer.core.model.NtPlayerException
import com.selleren.ntplayer.core.model.NtPlayerFailure
import com.selleren.ntplayer.core.model.PlaylistSource
import com.selleren.ntplayer.core.model.PrivateMediaUrl
import com.selleren.ntplayer.core.model.ProviderMediaDetails
import com.selleren.ntplayer.core.model.SeriesContent
import com.selleren.ntplayer.core.model.SeriesEntry
import com.selleren.ntplayer.core.model.SeriesEpisode
import com.selleren.ntplayer.core.model.StreamFormat
import com.selleren.ntplayer.core.model.XtreamConnectionMode
import com.selleren.ntplayer.core.parser.M3uParser
import com.selleren.ntplayer.core.parser.XtreamMetadataParser
import com.selleren.ntplayer.core.parser.XtreamSeriesParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.Locale

/**
 * clientFor receives the source's allowInsecureHttp flag and returns the OkHttpClient used for
 * that source's requests.
 */
class ProviderClient(
    internal val clientFor: (Boolean) -> OkHttpClient,
    private val m3uParser: M3uParser = M3uParser(),
) : PlaylistProvider {
    /**
     * LoadCatalogTask runs as the IO-dispatcher block and is handed this instance.
     */
    override suspend fun load(source: PlaylistSource): Catalog =
        withContext(Dispatchers.IO, LoadCatalogTask(source, this))

    override suspend fun loadDetails(
        source: PlaylistSource,
        entry: MediaEntry,
    ): MediaEntry = withContext(Dispatchers.IO, LoadDetailsTask(source, entry, this))

    override suspend fun loadSeriesCatalog(source: PlaylistSource.Xtream): List<SeriesEntry> = withContext(Dispatchers.IO) {
        // The series calls carry credentials, so both share a client switched to single-attempt
        // authentication.
        val client = clientFor(source.allowInsecureHttp).forSingleAttemptAuthentication()
        // Missing categories are not fatal: any NtPlayerException here leaves an empty map, while
        // a failure of the series list below still propagates.
        val categories = try {
            val categoriesRaw = executeMetadata(client, xtreamRequest(source, "player_api.php", listOf("username" to source.username, "password" to source.password, "action" to "get_series_categories")))
            XtreamSeriesParser.parseCategories(categoriesRaw, listOf(source.username, source.password))
        } catch (error: NtPlayerException) {
            emptyMap()
        }
        val raw = executeMetadata(client, xtreamRequest(source, "player_api.php", listOf("username" to source.username, "password" to source.password, "action" to "get_series")))
        // The artwork base lets relative artwork paths resolve inside the server's directory.
        XtreamSeriesParser.parseCatalog(raw, artworkBaseUrl(source), categories, listOf(source.username, source.password))
    }

    override suspend fun loadSeriesContent(
        source: PlaylistSource.Xtream,
        entry: SeriesEntry,
    ): SeriesContent? = withContext(Dispatchers.IO, LoadSeriesContentTask(entry, this, source))

    /**
     * Returns null instead of throwing in three cases: a credential is blank, longer than 1024
     * characters or contains a control character; the sanitizer rejects the episode; or the server
     * address is refused.
     */
    override fun playableSeriesEpisode(source: PlaylistSource.Xtream, episode: SeriesEpisode): MediaEntry? {
        if (!validCredentialComponent(source.username) || !validCredentialComponent(source.password)) return null
        val safeEpisode = XtreamSeriesParser.sanitizeEpisode(
            episode,
            excludedSecrets = listOf(source.username, source.password),
        ) ?: return null
        val episodeId = safeEpisode.providerEpisodeId
        val parentSeriesId = safeEpisode.parentProviderSeriesId
        val containerExtension = safeEpisode.containerExtension
        val streamUrl = try {
            val base = serverBase(source.server, source.allowInsecureHttp)
            // Candidate order is the episode's own extension, then mp4, then m3u8, deduplicated.
            // For example, "mkv" with id 77 gives .../series/user/pass/77.mkv, 77.mp4 and 77.m3u8,
            // while "mp4" gives only 77.mp4 and 77.m3u8.
            val candidates = listOf(containerExtension, "mp4", "m3u8")
                .distinct()
                .take(MAX_EPISODE_SOURCE_CANDIDATES)
                .map { extension ->
                    base.newBuilder()
                        .addPathSegment("series")
                        .addPathSegment(source.username)
                        .addPathSegment(source.password)
                        .addPathSegment("$episodeId.$extension")
                        .build()
                        .toString()
                }
            // The first candidate is the primary URL, and the rest are kept as ordered fallbacks.
            PrivateMediaUrl(candidates.first(), fallbackValues = candidates.drop(1))
        } catch (error: NtPlayerException) {
            // serverBase throws for an invalid address or for http without consent, and that
            // becomes null here.
            return null
        }
        // The format follows only the container extension, so an "mkv" episode gets AUTO even
        // though its fallbacks are mp4 and m3u8.
        return MediaEntry(
            id = "episode-$episodeId",
            title = safeEpisode.title,
            group = (safeEpisode.seasonNumber?.let { "Temporada $it" } ?: safeEpisode.seasonLabel),
            kind = ContentKind.SERIES,
            playbackUrl = streamUrl,
            format = streamFormat(containerExtension),
            description = safeEpisode.details?.summary,
            providerStreamId = episodeId,
            seriesId = parentSeriesId,
            providerDetails = safeEpisode.details,
        )
    }

    internal suspend fun loadM3u(source: PlaylistSource.M3u): Catalog {
        // Any URL query string, even a harmless one, marks the request as carrying credentials.
        val url = validHttpUrl(source.url, source.allowInsecureHttp)
        // A query string may carry credentials, so such requests get a single authentication attempt.
        val containsCredentials = url.encodedQuery != null
        val request = Request.Builder()
            .url(url)
            .apply {
                if (containsCredentials) tag(SingleAttemptSensitiveRequest::class.java, SingleAttemptSensitiveRequest)
            }
            .get()
            .build()
        val client = clientFor(source.allowInsecureHttp).let {
            if (containsCredentials) it.forSingleAttemptAuthentication() else it
        }
        return executePlaylist(client, request)
    }

    // Relative artwork resolves inside the server's directory, so it ends with a slash.
    internal fun artworkBaseUrl(source: PlaylistSource.Xtream): String =
        serverBase(source.server, source.allowInsecureHttp).newBuilder().addPathSegment("").build().toString()

    private fun validCredentialComponent(value: String): Boolean =
        value.isNotBlank() &&
            value.length <= MAX_CREDENTIAL_COMPONENT_LENGTH &&
            value.none(Char::isISOControl)

    private fun streamFormat(extension: String): StreamFormat = when (extension) {
        "m3u8" -> StreamFormat.HLS
        "ts", "mpegts" -> StreamFormat.MPEG_TS
        "mp4", "m4v" -> StreamFormat.MP4
        else -> StreamFormat.AUTO
    }

    /**
     * The playlist comes from get.php in m3u_plus form and is parsed like any M3U playlist.
     */
    internal suspend fun loadXtream(source: PlaylistSource.Xtream): Catalog {
        val request = xtreamRequest(
            source = source,
            endpointFile = "get.php",
            parameters = listOf(
                "username" to source.username,
                "password" to source.password,
                "type" to "m3u_plus",
                "output" to "m3u8",
            ),
        )
        val client = clientFor(source.allowInsecureHttp).forSingleAttemptAuthentication()
        return executePlaylist(client, request)
    }

    internal suspend fun loadXtreamDetails(
        source: PlaylistSource.Xtream,
        entry: MediaEntry,
    ): MediaEntry {
        // Movies are looked up by providerStreamId and series by seriesId. Live entries never
        // trigger a request.
        val detailRequest = when (entry.kind) {
            ContentKind.MOVIE -> DetailRequest(
                action = "get_vod_info",
                idField = "vod_id",
                id = entry.providerStreamId,
                parser = VodDetailsParser(XtreamMetadataParser),
            )
            ContentKind.SERIES -> DetailRequest(
                action = "get_series_info",
                idField = "series_id",
                id = entry.seriesId,
                parser = SeriesDetailsParser(XtreamMetadataParser),
            )
            ContentKind.LIVE -> return entry
        }
        // After trimming, the id must be 1 to 18 digits. " 0042" becomes "0042", while "42a" or a
        // missing id returns the entry unchanged without a request.
        val providerId = detailRequest.id
            ?.trim()
            ?.takeIf { it.matches(VALID_PROVIDER_ID) }
            ?: return entry
        val client = clientFor(source.allowInsecureHttp).forSingleAttemptAuthentication()
        val request = xtreamRequest(
            source = source,
            endpointFile = "player_api.php",
            parameters = listOf(
                "username" to source.username,
                "password" to source.password,
                "action" to detailRequest.action,
                detailRequest.idField to providerId,
            ),
        )
        // A parser result of null keeps the entry unchanged.
        val fetched = detailRequest.parser(executeMetadata(client, request)) ?: return entry
        // Freshly fetched fields win and the entry's existing details fill the gaps. The merged
        // result is sanitized and becomes null if every field is removed.
        val details = sanitizeProviderDetails(
            mergeProviderDetails(fetched, entry.providerDetails),
            sensitiveValues = listOf(source.username, source.password),
        )
        // The description prefers the sanitized summary and falls back to the sanitized existing
        // description. If both are rejected, the description is cleared.
        val description = details?.summary
            ?: sanitizeProviderText(
                candidate = entry.description,
                sensitiveValues = listOf(source.username, source.password),
            )
        return entry.copy(
            description = description,
            providerDetails = details,
        )
    }

    private suspend fun executePlaylist(
        client: OkHttpClient,
        request: Request,
    ): Catalog = try {
        executeCancellable(client, request) { response ->
            validateResponse(response)
            val body = response.body ?: throw NtPlayerException(NtPlayerFailure.MalformedResponse)
            // contentLength is -1 when the length is unknown, so this only rejects bodies whose
            // declared size is too big. LimitedInputStream caps the bytes actually read.
            if (body.contentLength() > MAX_PLAYLIST_BYTES) {
                throw NtPlayerException(NtPlayerFailure.ResponseTooLarge)
            }
            m3uParser.parse(
                BufferedReader(
                    InputStreamReader(
                        LimitedInputStream(body.byteStream(), MAX_PLAYLIST_BYTES),
                        Charsets.UTF_8,
                    ),
                ),
                response.request.url,
            )
        }
    } catch (error: BodyLimitException) {
        // Going over the streamed cap becomes ResponseTooLarge. NtPlayerException passes through
        // unchanged, and any other IOException is reported as NetworkUnavailable.
        throw NtPlayerException(NtPlayerFailure.ResponseTooLarge)
    } catch (error: NtPlayerException) {
        throw error
    } catch (error: IOException) {
        throw NtPlayerException(NtPlayerFailure.NetworkUnavailable)
    }

    /**
     * Reads the whole body into one string under the 4 MiB cap and maps errors the same way as
     * executePlaylist.
     */
    internal suspend fun executeMetadata(
        client: OkHttpClient,
        request: Request,
    ): String = try {
        executeCancellable(client, request) { response ->
            validateResponse(response)
            val body = response.body ?: throw NtPlayerException(NtPlayerFailure.MalformedResponse)
            if (body.contentLength() > MAX_METADATA_BYTES) {
                throw NtPlayerException(NtPlayerFailure.ResponseTooLarge)
            }
            LimitedInputStream(body.byteStream(), MAX_METADATA_BYTES)
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
        }
    } catch (error: BodyLimitException) {
        throw NtPlayerException(NtPlayerFailure.ResponseTooLarge)
    } catch (error: NtPlayerException) {
        throw error
    } catch (error: IOException) {
        throw NtPlayerException(NtPlayerFailure.NetworkUnavailable)
    }

    /**
     * consume is passed to ContinuationCallback together with the continuation, so the response is
     * consumed on OkHttp's callback rather than in the caller.
     */
    internal suspend fun <T> executeCancellable(
        client: OkHttpClient,
        request: Request,
        consume: (Response) -> T,
    ): T = suspendCancellableCoroutine { continuation ->
        val call = client.newCall(request)
        // Registered before enqueue, so cancelling the coroutine at any point reaches the call.
        continuation.invokeOnCancellation(CallCancellationHandler(call))
        call.enqueue(ContinuationCallback(continuation, consume))
    }

    internal fun xtreamRequest(
        source: PlaylistSource.Xtream,
        endpointFile: String,
        parameters: List<Pair<String, String>>,
    ): Request {
        val endpoint = serverBase(source.server, source.allowInsecureHttp)
            .newBuilder()
            .addPathSegment(endpointFile)
            .build()
        return when (source.connectionMode) {
            // In POST mode the parameters, credentials included, go in a form body and stay out of
            // the URL.
            XtreamConnectionMode.PROTECTED_POST -> {
                val body = FormBody.Builder().also { builder ->
                    parameters.forEach { (name, value) -> builder.add(name, value) }
                }.build()
                Request.Builder().url(endpoint).post(body).build()
            }
            // In legacy GET mode the credentials end up in the query string, so the request is
            // tagged as sensitive, just as loadM3u does.
            XtreamConnectionMode.NATIVE_LEGACY_GET -> {
                val builder = endpoint.newBuilder()
                parameters.forEach { (name, value) -> builder.addQueryParameter(name, value) }
                Request.Builder()
                    .url(builder.build())
                    .tag(SingleAttemptSensitiveRequest::class.java, SingleAttemptSensitiveRequest)
                    .get()
                    .build()
            }
        }
    }

    /**
     * Works field by field: a null in preferred takes fallback's value, and a null fallback leaves
     * that field null.
     */
    private fun mergeProviderDetails(
        preferred: ProviderMediaDetails,
        fallback: ProviderMediaDetails?,
    ): ProviderMediaDetails =
        ProviderMediaDetails(
            originalTitle = preferred.originalTitle ?: fallback?.originalTitle,
            genre = preferred.genre ?: fallback?.genre,
            ageRating = preferred.ageRating ?: fallback?.ageRating,
            releaseDate = preferred.releaseDate ?: fallback?.releaseDate,
            duration = preferred.duration ?: fallback?.duration,
            rating = preferred.rating ?: fallback?.rating,
            cast = preferred.cast ?: fallback?.cast,
            director = preferred.director ?: fallback?.director,
            summary = preferred.summary ?: fallback?.summary,
            seasonCount = preferred.seasonCount ?: fallback?.seasonCount,
            episodeCount = preferred.episodeCount ?: fallback?.episodeCount,
        )

    /**
     * The counts are kept unchecked. Only the summary may keep line breaks and tabs, and a result
     * with every field empty becomes null.
     */
    private fun sanitizeProviderDetails(
        details: ProviderMediaDetails,
        sensitiveValues: List<String>,
    ): ProviderMediaDetails? = ProviderMediaDetails(
        originalTitle = sanitizeProviderText(details.originalTitle, sensitiveValues),
        genre = sanitizeProviderText(details.genre, sensitiveValues),
        ageRating = sanitizeProviderText(details.ageRating, sensitiveValues),
        releaseDate = sanitizeProviderText(details.releaseDate, sensitiveValues),
        duration = sanitizeProviderText(details.duration, sensitiveValues),
        rating = sanitizeProviderText(details.rating, sensitiveValues),
        cast = sanitizeProviderText(details.cast, sensitiveValues),
        director = sanitizeProviderText(details.director, sensitiveValues),
        summary = sanitizeProviderText(
            details.summary,
            sensitiveValues,
            allowLayoutWhitespace = true,
        ),
        seasonCount = details.seasonCount,
        episodeCount = details.episodeCount,
    ).takeUnless(ProviderMediaDetails::isEmpty)

    private fun sanitizeProviderText(
        candidate: String?,
        sensitiveValues: List<String>,
        allowLayoutWhitespace: Boolean = false,
    ): String? {
        val value = candidate?.trim()?.takeIf(String::isNotEmpty) ?: return null
        // The limit counts UTF-8 bytes, not characters. For example, 2,000 three-byte characters
        // make 6,000 bytes and are rejected.
        if (value.toByteArray(Charsets.UTF_8).size > MAX_METADATA_TEXT_BYTES) return null
        // Reject control characters; only the summary may keep line breaks and tabs.
        if (value.any {
                it.isISOControl() && (!allowLayoutWhitespace || (it != '\n' && it != '\t'))
            }
        ) return null
        // Credentials are trimmed before comparison, and blank ones never match.
        val noSensitiveValue = sensitiveValues.none { sensitive ->
            isSensitiveMetadataValue(value, sensitive.trim())
        }
        // A failing value is dropped entirely rather than redacted.
        return value.takeIf {
            noSensitiveValue &&
                !SENSITIVE_METADATA_MARKER.containsMatchIn(it) &&
                !METADATA_URL.containsMatchIn(it)
        }
    }

    /**
     * An exact match of the whole value always counts. Shorter secrets only match exactly, because
     * a short password like "abc" would otherwise hit ordinary words.
     */
    private fun isSensitiveMetadataValue(value: String, sensitive: String): Boolean =
        when {
            sensitive.isEmpty() -> false
            value == sensitive -> true
            sensitive.length < DELIMITED_METADATA_SECRET_MIN_LENGTH -> false
            else -> {
                // A match must be bounded on both sides by a string edge or a non-alphanumeric
                // character. For example, "hunter22x" is found in "code hunter22x." but not in
                // "xhunter22x".
                var start = value.indexOf(sensitive)
                var matched = false
                while (start >= 0) {
                    val end = start + sensitive.length
                    val leftBounded = start == 0 || !value[start - 1].isLetterOrDigit()
                    val rightBounded = end == value.length || !value[end].isLetterOrDigit()
                    if (leftBounded && rightBounded) {
                        matched = true
                        break
                    }
                    // Searching again from start + 1 also finds overlapping occurrences after a
                    // rejected one.
                    start = value.indexOf(sensitive, start + 1)
                }
                matched
            }
        }

    /**
     * Bundles the player_api action, the id parameter name, the raw id and the parser for that
     * content kind.
     */
    private data class DetailRequest(
        val action: String,
        val idField: String,
        val id: String?,
        val parser: (String) -> ProviderMediaDetails?,
    )

    private fun serverBase(value: String, allowInsecureHttp: Boolean): HttpUrl {
        val parsed = validHttpUrl(value, allowInsecureHttp)
        /**
         * Query and fragment are dropped so that credentials or parameters pasted with the address
         * do not carry over.
         */
        val builder = parsed.newBuilder().query(null).fragment(null)
        val segments = parsed.pathSegments
        val lastMeaningful = segments.indexOfLast { it.isNotBlank() }
        if (lastMeaningful >= 0 && segments[lastMeaningful].lowercase(Locale.ROOT) in SERVER_FILES) {
            // Removing from the end keeps the lower indices valid while the loop runs.
            for (index in segments.lastIndex downTo lastMeaningful) {
                builder.removePathSegment(index)
            }
        }
        return builder.build()
    }

    private fun validHttpUrl(value: String, allowInsecureHttp: Boolean): HttpUrl {
        // An address that OkHttp cannot parse, including a non-http scheme, fails as
        // InvalidAddress.
        val parsed = value.trim().toHttpUrlOrNull() ?: throw NtPlayerException(NtPlayerFailure.InvalidAddress)
        if (parsed.scheme != "http" && parsed.scheme != "https") {
            throw NtPlayerException(NtPlayerFailure.InvalidAddress)
        }
        // Credentials embedded in the URL's user-info are refused outright.
        if (parsed.username.isNotEmpty() || parsed.password.isNotEmpty()) {
            throw NtPlayerException(NtPlayerFailure.InvalidAddress)
        }
        // http is refused with its own failure so that callers can ask for consent.
        if (parsed.scheme == "http" && !allowInsecureHttp) {
            throw NtPlayerException(NtPlayerFailure.InsecureTransportConsentRequired)
        }
        return parsed
    }

    /**
     * Only 401 and 403 count as rejected access. Every other code outside 2xx is treated as a
     * network failure.
     */
    private fun validateResponse(response: Response) {
        when (response.code) {
            401, 403 -> throw NtPlayerException(NtPlayerFailure.AccessRejected)
            !in 200..299 -> throw NtPlayerException(NtPlayerFailure.NetworkUnavailable)
        }
    }

    internal companion object {
        const val MAX_CREDENTIAL_COMPONENT_LENGTH = 1024
        const val MAX_EPISODE_SOURCE_CANDIDATES = 3
        val SERVER_FILES = setOf("player_api.php", "get.php", "xmltv.php")
        /**
         * Leading zeros are allowed, and at most 18 digits are accepted.
         */
        val VALID_PROVIDER_ID = Regex("^[0-9]{1,18}$")
        const val DELIMITED_METADATA_SECRET_MIN_LENGTH = 8
        /**
         * Matches a keyword followed by "=" or ":", such as "Password: x", or "bearer" followed by
         * at least four token characters. Case is ignored.
         */
        val SENSITIVE_METADATA_MARKER = Regex(
            """(?:(?:username|user|password|pass|token|secret|auth|api[_-]?key)\s*(?:=|:)|\bbearer\s+[a-z0-9._~+/-]{4,})""",
            setOf(RegexOption.IGNORE_CASE),
        )
        val METADATA_URL = Regex("""(?:[a-z][a-z0-9+.-]*://|www\.)""", setOf(RegexOption.IGNORE_CASE))

        // Maximum response body size accepted for a playlist (25 MiB).
        const val MAX_PLAYLIST_BYTES: Long = 25 * 1024 * 1024L

        // Maximum total response body size accepted for bounded Xtream metadata documents.
        const val MAX_METADATA_BYTES: Long = 4 * 1024 * 1024L

        // Maximum UTF-8 size of a single metadata value.
        const val MAX_METADATA_TEXT_BYTES: Int = 4 * 1024
    }
}
