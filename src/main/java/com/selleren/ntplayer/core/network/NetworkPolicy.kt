/*
 * Header values shared by requests; playback sends the first user agent, and identity encoding
 * asks servers not to compress bodies.
 */
package com.selleren.ntplayer.core.network

object NetworkPolicy {
    val USER_AGENTS = listOf(
        "VLC/3.0.21 LibVLC/3.0.21",
        "IPTVSmartersPlayer/1.1 NTPlayer/0.1",
        "Mozilla/5.0 (Linux; Android 15; Mobile) AppleWebKit/537.36 Chrome/138.0.0.0 Mobile Safari/537.36 NTPlayer/0.1",
    )

    val MEDIA_HEADERS = mapOf(
        "Accept" to "*/*",
        "Accept-Encoding" to "identity",
    )
}
