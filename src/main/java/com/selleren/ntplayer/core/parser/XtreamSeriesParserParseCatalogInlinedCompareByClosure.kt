package com.selleren.ntplayer.core.parser

import com.selleren.ntplayer.core.model.SeriesEntry
import java.util.Locale

/**
 * Orders series entries by case-insensitive category name.
 */
class XtreamSeriesParserParseCatalogInlinedCompareByClosure<T> : Comparator<T> {
    /**
     * Casts to SeriesEntry. Lowercasing with Locale.ROOT keeps the ordering the same on every
     * device locale.
     */
    override fun compare(a: T, b: T): Int =
        compareValues(
            (a as SeriesEntry).categoryName.lowercase(Locale.ROOT),
            (b as SeriesEntry).categoryName.lowercase(Locale.ROOT),
        )
}
