package com.selleren.ntplayer.core.parser

import com.selleren.ntplayer.core.model.SeriesSeason

/**
 * Orders seasons by [comparator], falling back to the season key.
 */
class ThenBySeasonKeyComparator(
    val comparator: Comparator<SeriesSeason>,
) : Comparator<SeriesSeason> {
    /**
     * Used as a final tie-break after title, so seasons with equal titles still sort in a stable
     * order by key.
     */
    override fun compare(a: SeriesSeason, b: SeriesSeason): Int {
        // The wrapped comparator always decides first; the key is consulted only when it returns
        // exactly zero.
        val previousCompare = comparator.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            compareValues(a.key, b.key)
        }
    }
}
