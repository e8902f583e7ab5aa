/*
 * The native series view is used only for Xtream series selections while their catalogue loads or
 * has entries.
 */
package com.selleren.ntplayer.ui

object SeriesSurfacePolicy {
    fun useNative(
        seriesSelected: Boolean,
        xtreamSource: Boolean,
        nativeCatalogLoading: Boolean,
        nativeSeriesCount: Int,
    ): Boolean = seriesSelected && xtreamSource && (nativeCatalogLoading || nativeSeriesCount > 0)
}
