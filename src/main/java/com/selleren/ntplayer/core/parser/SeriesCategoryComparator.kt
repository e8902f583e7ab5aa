package com.selleren.ntplayer.core.parser

import com.selleren.ntplayer.core.model.SeriesEntry
import java.util.Locale

/**
 * Orders series entries by case-insensitive category name.
 */
class SeriesCategoryComparator : Comparator<SeriesEntry> {
    /**
     * Lowercasing with Locale.ROOT keeps the ordering the same on every device locale.
     */
    override fun compare(a: SeriesEntry, b: SeriesEntry): Int =
        compareValues(
            a.categoryName.lowercase(Locale.ROOT),
            b.categoryName.lowercase(Locale.ROOT),
        )
}
