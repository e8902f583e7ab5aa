/*
 * Shows the Compose UI, handing NtPlayerApp one view model built from the container's repository,
 * the shared artwork loader, and a function that creates media data source factories.
 */
package com.selleren.ntplayer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.remember
import com.selleren.ntplayer.ui.NtPlayerApp
import com.selleren.ntplayer.ui.NtPlayerViewModel

class MainActivity : ComponentActivity() {
    private val viewModel: NtPlayerViewModel by viewModels {
        val repository = (application as NtPlayerApplication).container.repository
        NtPlayerViewModel.Factory(repository)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val container = (application as NtPlayerApplication).container
            NtPlayerApp(
                vm = viewModel,
                createMediaDataSourceFactory = remember(container.network) {
                    container.network::mediaDataSourceFactory
                },
                artworkLoader = container.artworkLoader,
            )
        }
    }
}
