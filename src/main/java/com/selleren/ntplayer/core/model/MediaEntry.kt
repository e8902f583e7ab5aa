/*
 * Describes one item; kind picks its Catalog list, and id together with kind identifies it when
 * Catalog.replacing swaps entries.
 */
package com.selleren.ntplayer.core.model

data class MediaEntry(
    val id: String,
    val title: String,
    val group: String,
    val kind: ContentKind,
    val playbackUrl: PrivateMediaUrl? = null,
    val format: StreamFormat = StreamFormat.AUTO,
    val logoUrl: String? = null,
    val description: String? = null,
    val providerStreamId: String? = null,
    val seriesId: String? = null,
    val providerDetails: ProviderMediaDetails? = null
)
