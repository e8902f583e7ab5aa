package com.selleren.ntplayer.core.parser

import com.selleren.ntplayer.core.model.SeriesSeason
import java.util.Locale

/**
 * Orders seasons by [comparator], falling back to the case-insensitive title.
 */
class XtreamSeriesParserGroupSeasonsInlinedThenByClosure<T>(
    val comparator: Comparator<T>,
) : Comparator<T> {
    /**
     * Casts to SeriesSeason, so using this with any other element type throws ClassCastException.
     * Titles are lowercased with Locale.ROOT so order does not depend on device locale.
     */
    override fun compare(a: T, b: T): Int {
        val previousCompare = comparator.compare(a, b)
        if (previousCompare != 0) {
            return previousCompare
        }
        return compareValues(
            (a as SeriesSeason).title.lowercase(Locale.ROOT),
            (b as SeriesSeason).title.lowercase(Locale.ROOT),
        )
    }
}
