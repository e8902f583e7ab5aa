/*
 * Parses raw JSON into VOD details through `XtreamMetadataParser`, returning null whenever that
 * parser does.
 */
package com.selleren.ntplayer.core.network

import com.selleren.ntplayer.core.model.ProviderMediaDetails
import com.selleren.ntplayer.core.parser.XtreamMetadataParser

internal class VodDetailsParser(
    private val parser: XtreamMetadataParser,
) : (String) -> ProviderMediaDetails? {
    override fun invoke(rawJson: String): ProviderMediaDetails? = parser.parseVodDetails(rawJson)
}
