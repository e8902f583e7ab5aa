package com.selleren.ntplayer.core.sync

/**
 * One synchronized favorite; the series fields apply only to the "seriesEpisode" kind.
 */
data class AccountSyncFavorite(
    val ref: String,
    val kind: String,
    val title: String? = null,
    val category: String? = null,
    val parentRef: String? = null,
    val showTitle: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
) {
    /**
     * Returns a fixed label so logs never expose titles or refs.
     */
    override fun toString(): String = "[protected synchronized favorite]"
}
