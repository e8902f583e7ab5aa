/*
 * Models the two kinds of playlist source, an M3u address and an Xtream server login, behind one
 * sealed interface that exposes a shared id and name.
 */
package com.selleren.ntplayer.core.model

import java.util.UUID

sealed interface PlaylistSource {
    val id: String
    val name: String

    /**
     * A random UUID string becomes the id unless one is given; cleartext HTTP stays off by
     * default.
     */
    data class M3u(
        override val id: String = UUID.randomUUID().toString(),
        override val name: String,
        val url: String,
        val allowInsecureHttp: Boolean = false,
    ) : PlaylistSource {
        override fun toString(): String = "M3u(id=$id, name=$name, url=<redacted>)"
    }

    data class Xtream(
        override val id: String = UUID.randomUUID().toString(),
        override val name: String,
        val server: String,
        val username: String,
        val password: String,
        val allowInsecureHttp: Boolean = false,
        val connectionMode: XtreamConnectionMode = XtreamConnectionMode.PROTECTED_POST,
    ) : PlaylistSource {
        /**
         * Replaces the generated toString so the server, username and password stay out of string
         * output.
         */
        override fun toString(): String =
            "Xtream(id=$id, name=$name, server=<redacted>, credentials=<redacted>)"
    }
}
