/*
 * Draws the app's header mark: a 40 dp crystal image and the short brand name in bold title type,
 * centred vertically in one row with 10 dp between them.
 */
package com.selleren.ntplayer.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selleren.ntplayer.R

/**
 * The mark is decorative next to the name, so it has no content description of its own.
 */
@Composable
fun Brand() {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.ntplayer_crystal_mark),
            contentDescription = null,
            modifier = Modifier.size(40.dp),
        )
        // The text carries the name, so it is the part that accessibility services read for the
        // brand.
        Text(
            text = stringResource(R.string.brand_short),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}
