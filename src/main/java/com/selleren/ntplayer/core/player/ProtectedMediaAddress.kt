package com.selleren.ntplayer.core.player

import android.net.Uri
import com.selleren.ntplayer.core.model.PrivateMediaUrl
import com.selleren.ntplayer.core.model.StreamFormat
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.Locale

/**
 * Validated media address handed to the player. Rejects credential bearing
 * URLs, unsupported schemes and insecure HTTP unless it is allowed.
 */
class ProtectedMediaAddress private constructor(
    private val canonicalUrls: List<String>
) {
    internal fun candidateCountForMedia3Only(): Int = canonicalUrls.size

    /**
     * The index must be below candidateCountForMedia3Only(), or the list lookup throws.
     */
    internal fun revealForMedia3Only(index: Int): Uri = Uri.parse(canonicalUrls[index])

    internal fun formatForMedia3Only(index: Int, primaryFormat: StreamFormat): StreamFormat {
        // An explicit primary format applies only to index 0. For example, "/live/Chan.M3U8" gives
        // HLS, and a segment without a dot gives AUTO.
        if (index == 0 && primaryFormat != StreamFormat.AUTO) return primaryFormat
        // Otherwise guess the format from the file extension of the last path segment.
        val extension = canonicalUrls[index].toHttpUrlOrNull()
            ?.pathSegments
            ?.lastOrNull()
            ?.substringAfterLast('.', "")
            ?.lowercase(Locale.ROOT)
        return when (extension) {
            "mpegts", "ts" -> StreamFormat.MPEG_TS
            "m4v", "mp4" -> StreamFormat.MP4
            "m3u8" -> StreamFormat.HLS
            else -> StreamFormat.AUTO
        }
    }

    /**
     * Keeps URLs out of logs and string templates.
     */
    override fun toString(): String = "<redacted-media-address>"

    internal companion object {
        private const val MAX_SOURCE_CANDIDATES = 3

        fun from(
            privateUrl: PrivateMediaUrl,
            allowInsecureHttp: Boolean
        ): ProtectedMediaAddress? {
            val safeUrls = privateUrl.revealCandidatesForNetworkOnly().mapNotNull { raw ->
                // Raw is used only during validation and never retained.
                // A URL with URL-embedded credentials is invalid.
                val httpUrl = raw.toHttpUrlOrNull() ?: return@mapNotNull null
                val supportedScheme = httpUrl.scheme == "https" ||
                    (httpUrl.scheme == "http" && allowInsecureHttp)
                if (!supportedScheme ||
                    httpUrl.username.isNotEmpty() ||
                    httpUrl.password.isNotEmpty()
                ) {
                    null
                } else {
                    httpUrl.toString()
                }
            }.distinct().take(MAX_SOURCE_CANDIDATES)
            if (safeUrls.isEmpty()) return null
            // If the primary address no longer matches the first candidate,
            // fail closed instead of giving the player a different address.
            val primaryCandidate = privateUrl.revealForNetworkOnly()
                .toHttpUrlOrNull()
                ?.toString()
            // If the primary was rejected or does not parse, the first safe candidate cannot equal
            // it. The whole address is then refused rather than starting on a fallback.
            if (safeUrls.first() != primaryCandidate) return null
            return ProtectedMediaAddress(safeUrls)
        }
    }
}
