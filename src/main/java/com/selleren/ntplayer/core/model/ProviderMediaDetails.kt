package com.selleren.ntplayer.core.model

/**
 * Provider-sourced metadata about a title.
 *
 * All fields are optional; consumers must be resilient to missing values.
 */
data class ProviderMediaDetails(
    val originalTitle: String? = null,
    val genre: String? = null,
    val ageRating: String? = null,
    val releaseDate: String? = null,
    val duration: String? = null,
    val rating: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val summary: String? = null,
    val seasonCount: Int? = null,
    val episodeCount: Int? = null
) {
    /** True when every field is null. */
    val isEmpty: Boolean
        get() = originalTitle == null &&
            genre == null &&
            ageRating == null &&
            releaseDate == null &&
            duration == null &&
            rating == null &&
            cast == null &&
            director == null &&
            summary == null &&
            seasonCount == null &&
            episodeCount == null
}
