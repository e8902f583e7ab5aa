/*
 * The kinds a media entry can have; each selects a Catalog list.
 */
package com.selleren.ntplayer.core.model

enum class ContentKind {
    LIVE,
    MOVIE,
    SERIES
}
