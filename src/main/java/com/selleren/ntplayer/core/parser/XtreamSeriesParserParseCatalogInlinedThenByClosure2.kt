package com.selleren.ntplayer.core.parser

import com.selleren.ntplayer.core.model.SeriesEntry

/**
 * Orders series entries by [comparator], falling back to the provider series id.
 */
class XtreamSeriesParserParseCatalogInlinedThenByClosure2<T>(
    val comparator: Comparator<T>,
) : Comparator<T> {
    /**
     * Casts to SeriesEntry. The provider id breaks any remaining tie once category and title are
     * equal.
     */
    override fun compare(a: T, b: T): Int {
        val previousCompare = comparator.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            compareValues((a as SeriesEntry).providerSeriesId, (b as SeriesEntry).providerSeriesId)
        }
    }
}
