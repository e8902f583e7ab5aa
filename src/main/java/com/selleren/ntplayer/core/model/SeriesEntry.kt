/*
 * Identifies a series by internal and provider ids, with title, category, optional artwork and
 * details.
 */
package com.selleren.ntplayer.core.model

data class SeriesEntry(
    val id: String,
    val providerSeriesId: String,
    val title: String,
    val categoryName: String,
    val artwork: List<SeriesArtwork> = emptyList(),
    val details: ProviderMediaDetails? = null
) {
    /**
     * Masks ids and metadata, showing only the artwork count.
     */
    override fun toString(): String =
        "SeriesEntry(id=<opaque>, providerSeriesId=<opaque>, metadata=<redacted>, artwork=${artwork.size})"
}
