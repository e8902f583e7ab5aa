package com.selleren.ntplayer.core.parser

import com.selleren.ntplayer.core.model.SeriesEntry
import java.util.Locale

/**
 * Orders series entries by [comparator], falling back to the case-insensitive title.
 */
class XtreamSeriesParserParseCatalogInlinedThenByClosure<T>(
    val comparator: Comparator<T>,
) : Comparator<T> {
    /**
     * Casts to SeriesEntry; title is compared only when the wrapped comparator reports a tie.
     */
    override fun compare(a: T, b: T): Int {
        val previousCompare = comparator.compare(a, b)
        if (previousCompare != 0) {
            return previousCompare
        }
        return compareValues(
            (a as SeriesEntry).title.lowercase(Locale.ROOT),
            (b as SeriesEntry).title.lowercase(Locale.ROOT),
        )
    }
}
