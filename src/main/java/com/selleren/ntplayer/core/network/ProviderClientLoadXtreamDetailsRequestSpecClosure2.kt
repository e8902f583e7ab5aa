package com.selleren.ntplayer.core.network

import com.selleren.ntplayer.core.model.ProviderMediaDetails
import com.selleren.ntplayer.core.parser.XtreamMetadataParser

internal class ProviderClientLoadXtreamDetailsRequestSpecClosure2(
    private val parser: XtreamMetadataParser,
) : (String) -> ProviderMediaDetails? {
    /**
     * Same adapter as the VOD one, but parses series details.
     */
    override fun invoke(p1: String): ProviderMediaDetails? = parser.parseSeriesDetails(p1)
}
