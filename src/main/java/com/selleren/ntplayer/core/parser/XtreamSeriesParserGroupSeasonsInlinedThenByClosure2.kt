package com.selleren.ntplayer.core.parser

import com.selleren.ntplayer.core.model.SeriesSeason

/**
 * Orders seasons by [comparator], falling back to the season key.
 */
class XtreamSeriesParserGroupSeasonsInlinedThenByClosure2<T>(
    val comparator: Comparator<T>,
) : Comparator<T> {
    /**
     * Casts to SeriesSeason. Used as a final tie-break after title, so seasons with equal titles
     * still sort in a stable order by key.
     */
    override fun compare(a: T, b: T): Int {
        val previousCompare = comparator.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            compareValues((a as SeriesSeason).key, (b as SeriesSeason).key)
        }
    }
}
