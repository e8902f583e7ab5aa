package com.selleren.ntplayer.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The form state lives here, saveable, so typed values survive rotation and the item scrolling
 * out of the list.
 */
@Composable
fun AddSourceScreen(
    hasSources: Boolean,
    onBack: () -> Unit,
    onOpenDataManagement: () -> Unit,
    onAddM3u: (String, String, Boolean) -> Unit,
    onAddXtream: (String, String, String, String, Boolean, Boolean) -> Unit,
) {
    // Xtream is the form shown first, and both insecure HTTP and the legacy request flag start
    // off, so either one needs an explicit choice.
    val xtream = rememberSaveable { mutableStateOf(true) }
    val name = rememberSaveable { mutableStateOf("") }
    val server = rememberSaveable { mutableStateOf("") }
    val username = rememberSaveable { mutableStateOf("") }
    val password = rememberSaveable { mutableStateOf("") }
    val useLegacyGet = rememberSaveable { mutableStateOf(false) }
    val m3uUrl = rememberSaveable { mutableStateOf("") }
    val allowInsecureHttp = rememberSaveable { mutableStateOf(false) }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(24.dp),
    ) {
        // The form is called directly: the Compose compiler gives a class that implements a
        // composable function type no bridge for the generic invoke that item() would use.
        val form = AddSourceForm(
            onXtream = onAddXtream,
            onM3u = onAddM3u,
            hasSavedSources = hasSources,
            onBack = onBack,
            onManage = onOpenDataManagement,
            xtreamState = xtream,
            nameState = name,
            serverState = server,
            usernameState = username,
            passwordState = password,
            useLegacyGetState = useLegacyGet,
            m3uUrlState = m3uUrl,
            allowInsecureHttpState = allowInsecureHttp,
        )
        // The whole form is a single item, so it scrolls as one block inside the 24 dp padded
        // list. The item's scope is handed to the form as its receiver.
        item { form(this) }
    }
}
