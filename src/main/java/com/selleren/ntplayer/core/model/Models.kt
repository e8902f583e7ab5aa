/*
 * Swaps an entry into the catalog list for its kind, matched by both id and kind.
 */
package com.selleren.ntplayer.core.model

private fun List<MediaEntry>.replacingSameIdentity(
    entry: MediaEntry
): List<MediaEntry> = map { current ->
    if (current.id == entry.id && current.kind == entry.kind) {
        entry
    } else {
        current
    }
}

fun Catalog.replacing(entry: MediaEntry): Catalog = when (entry.kind) {
    ContentKind.LIVE -> copy(live = live.replacingSameIdentity(entry))
    ContentKind.MOVIE -> copy(movies = movies.replacingSameIdentity(entry))
    ContentKind.SERIES -> copy(series = series.replacingSameIdentity(entry))
}
