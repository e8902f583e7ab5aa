package com.selleren.ntplayer.core.parser

import com.selleren.ntplayer.core.model.SeriesEntry
import java.util.Locale

/**
 * Orders series entries by [comparator], falling back to the case-insensitive title.
 */
class ThenBySeriesTitleComparator(
    val comparator: Comparator<SeriesEntry>,
) : Comparator<SeriesEntry> {
    /**
     * Title is compared only when the wrapped comparator reports a tie.
     */
    override fun compare(a: SeriesEntry, b: SeriesEntry): Int {
        val previousCompare = comparator.compare(a, b)
        if (previousCompare != 0) {
            return previousCompare
        }
        // Lowercasing with Locale.ROOT keeps the order the same on every device locale. Titles
        // that differ only in case still tie.
        return compareValues(
            a.title.lowercase(Locale.ROOT),
            b.title.lowercase(Locale.ROOT),
        )
    }
}
