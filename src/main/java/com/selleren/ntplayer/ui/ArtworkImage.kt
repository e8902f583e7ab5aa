/*
 * Shows one poster at a fixed size, fetching it through ProviderArtworkLoader with that size
 * converted to pixels. The bitmap and the failure flag are remembered per url, so a new address
 * starts blank. The effect then fills one of them, and the box shows the image, the timeout text
 * or the title placeholder, checked in that order.
 */
package com.selleren.ntplayer.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import com.selleren.ntplayer.R
import com.selleren.ntplayer.core.model.PrivateArtworkUrl
import com.selleren.ntplayer.core.network.ProviderArtworkLoader

/**
 * The loader runs in an effect keyed by the address and the source's consent, so a recomposition
 * never refetches; the text stands in until a bitmap arrives and says so when the loader gives up.
 */
@Composable
internal fun ArtworkImage(
    url: PrivateArtworkUrl?,
    title: String,
    sourceId: String,
    allowInsecureHttp: Boolean,
    artworkLoader: ProviderArtworkLoader,
    size: Dp,
) {
    // The pixel size depends on screen density; for example 72.dp at density 2 gives 144 px, which
    // the loader uses both for sampling and in its cache key.
    val targetSizePx = with(LocalDensity.current) { size.roundToPx() }
    // These are keyed by url only. A change of sourceId or consent relaunches the effect but keeps
    // the previous bitmap until the new result replaces it.
    var bitmap by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(url) { mutableStateOf(false) }
    LaunchedEffect(url, sourceId, allowInsecureHttp) {
        // A null url never starts a load, so failed stays false and the title placeholder remains.
        if (url != null) {
            val loaded = artworkLoader.load(url, sourceId, allowInsecureHttp, targetSizePx)
            bitmap = loaded?.asImageBitmap()
            failed = loaded == null
        }
    }
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        val image = bitmap
        if (image != null) {
            Image(
                bitmap = image,
                contentDescription = stringResource(R.string.artwork_of, title),
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(size),
            )
        } else if (failed) {
            Text(stringResource(R.string.no_image_timeout), style = MaterialTheme.typography.labelSmall)
        } else {
            Text(stringResource(R.string.image_of, title), style = MaterialTheme.typography.labelSmall)
        }
    }
}
