package com.selleren.ntplayer.core.parser

import com.selleren.ntplayer.core.model.SeriesEntry

/**
 * Orders series entries by [comparator], falling back to the provider series id.
 */
class ThenBySeriesProviderIdComparator(
    val comparator: Comparator<SeriesEntry>,
) : Comparator<SeriesEntry> {
    /**
     * The provider id breaks any remaining tie once category and title are equal.
     */
    override fun compare(a: SeriesEntry, b: SeriesEntry): Int {
        val previousCompare = comparator.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            // Ids compare as plain, case-sensitive strings, so "10" sorts before "9".
            compareValues(a.providerSeriesId, b.providerSeriesId)
        }
    }
}
