/*
 * Fetches a series' content from an Xtream provider's `player_api.php` with the `get_series_info`
 * action and parses it into `SeriesContent`. A series id that fails validation returns null before
 * any request is built. A payload the parser cannot read raises `MalformedResponse`, so a null
 * result only ever means a rejected id.
 */
package com.selleren.ntplayer.core.network

import com.selleren.ntplayer.core.model.NtPlayerException
import com.selleren.ntplayer.core.model.NtPlayerFailure
import com.selleren.ntplayer.core.model.PlaylistSource
import com.selleren.ntplayer.core.model.SeriesContent
import com.selleren.ntplayer.core.model.SeriesEntry
import com.selleren.ntplayer.core.parser.XtreamSeriesParser
import kotlinx.coroutines.CoroutineScope

internal class LoadSeriesContentTask(
    private val entry: SeriesEntry,
    private val client: ProviderClient,
    private val source: PlaylistSource.Xtream,
) : suspend (CoroutineScope) -> SeriesContent? {
    override suspend fun invoke(scope: CoroutineScope): SeriesContent? {
        // A series id that fails validation yields no content instead of a request.
        val seriesId = entry.providerSeriesId
            .trim()
            .takeIf(ProviderClient.VALID_PROVIDER_ID::matches)
            ?: return null
        // Picks the client matching this source's insecure-HTTP setting, then takes its
        // single-attempt authentication variant for this request.
        val authenticationClient = client.clientFor(source.allowInsecureHttp).forSingleAttemptAuthentication()
        val request = client.xtreamRequest(
            source,
            "player_api.php",
            listOf(
                "username" to source.username,
                "password" to source.password,
                "action" to "get_series_info",
                "series_id" to seriesId,
            ),
        )
        val payload = client.executeMetadata(authenticationClient, request)
        // The source's username and password go to the parser along with the payload and artwork
        // base URL.
        return XtreamSeriesParser.parseContent(
            payload,
            entry,
            client.artworkBaseUrl(source),
            listOf(source.username, source.password),
        ) ?: throw NtPlayerException(NtPlayerFailure.MalformedResponse)
    }
}
