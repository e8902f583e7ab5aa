/*
 * Draws a full-screen translucent scrim with a centred spinner and a loading caption. It takes no
 * parameters and keeps no state, so the caller decides when it shows by composing it or not.
 */
package com.selleren.ntplayer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selleren.ntplayer.R

/**
 * Dims the screen beneath while a playlist loads, since its contents are about to be replaced.
 */
@Composable
fun LoadingOverlay() {
    // fillMaxSize with the scrim background covers whatever is drawn beneath. At alpha 0.6 that
    // content still shows through, dimmed.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.6f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Called without a progress value, so the spinner is indeterminate; no fraction of the
            // load is known here.
            CircularProgressIndicator()
            Text(stringResource(R.string.loading_playlist))
        }
    }
}
