/*
 * Shows a text button that folds and unfolds two short privacy notes beneath it. The open or
 * closed state is kept with rememberSaveable, so it survives recomposition and saved-state
 * restoration such as rotation.
 */
package com.selleren.ntplayer.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.selleren.ntplayer.R

/**
 * The privacy notes stay folded under their link so the form keeps its focus on the fields.
 */
@Composable
fun PrivacyPolicyLink() {
    // Starts folded. Plain remember would reset the choice when the activity is recreated.
    var expanded by rememberSaveable { mutableStateOf(false) }
    TextButton(onClick = { expanded = !expanded }) {
        Text(stringResource(R.string.privacy))
    }
    // Both notes appear only while unfolded, directly after the button in whatever layout calls
    // this.
    if (expanded) {
        Text(
            text = stringResource(R.string.data_encrypted_on_device),
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            text = stringResource(R.string.only_names_visible),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
