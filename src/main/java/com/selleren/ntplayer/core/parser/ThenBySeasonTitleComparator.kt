package com.selleren.ntplayer.core.parser

import com.selleren.ntplayer.core.model.SeriesSeason
import java.util.Locale

/**
 * Orders seasons by [comparator], falling back to the case-insensitive title.
 */
class ThenBySeasonTitleComparator(
    val comparator: Comparator<SeriesSeason>,
) : Comparator<SeriesSeason> {
    /**
     * Titles are lowercased with Locale.ROOT so order does not depend on device locale.
     */
    override fun compare(a: SeriesSeason, b: SeriesSeason): Int {
        val previousCompare = comparator.compare(a, b)
        if (previousCompare != 0) {
            return previousCompare
        }
        // Titles differing only in case still tie here, so an outer tie-break such as the season
        // key decides their order.
        return compareValues(
            a.title.lowercase(Locale.ROOT),
            b.title.lowercase(Locale.ROOT),
        )
    }
}
