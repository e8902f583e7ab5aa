/*
 * Builds the app's shell. It reads the saved language, derives a context for that locale, provides
 * it as LocalContext and LocalConfiguration, and wraps everything in a dark Material theme. The
 * screens and dialogs are delegated to NtPlayerAppContent, which receives the view model's state
 * and the dialog flags held here. Language changes come back through onLanguageChange, which
 * updates the remembered language and records whether the store's write failed.
 */
package com.selleren.ntplayer.ui

import android.content.res.Configuration
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.media3.datasource.DataSource
import com.selleren.ntplayer.core.localization.LanguagePreferenceStore
import com.selleren.ntplayer.core.localization.SupportedLanguage
import com.selleren.ntplayer.core.network.ProviderArtworkLoader

/**
 * The chosen language is applied through a localised context rather than the activity's, so a
 * change redraws the texts at once without recreating the activity.
 */
@Composable
fun NtPlayerApp(
    vm: NtPlayerViewModel,
    createMediaDataSourceFactory: (Boolean) -> DataSource.Factory,
    artworkLoader: ProviderArtworkLoader,
) {
    val context = LocalContext.current
    // Keyed on context, so a new base context builds a new store.
    val languageStore = remember(context) { LanguagePreferenceStore(context) }
    // The stored language is read only on the first composition; after that this state is what the
    // UI follows.
    var selectedLanguage by remember { mutableStateOf(languageStore.read()) }
    // Stays true until the failure dialog is dismissed or a later write succeeds.
    var languageSaveFailed by remember { mutableStateOf(false) }
    // Recomputed only when the base context or the language changes. The configuration is a copy,
    // so setLocale alone leaves the base resources untouched.
    val localizedContext = remember(context, selectedLanguage) {
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(selectedLanguage.locale())
        // Dialog windows draw with the activity's own resources, so those follow the choice too.
        @Suppress("DEPRECATION")
        context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
        // This context carries the chosen locale and is what the providers below hand to every
        // composable inside.
        context.createConfigurationContext(configuration)
    }
    // The State object itself is handed down, so its value is read inside the content rather than
    // here.
    val state = vm.state.collectAsState()
    // Both dialog flags are held here, above the content, and are changed only by the content's
    // callbacks.
    val showDataManagement = remember { mutableStateOf(false) }
    val deletionRequest = remember { mutableStateOf<LocalDeletionRequest?>(null) }
    // LocalConfiguration is replaced as well, so code that reads the configuration sees the chosen
    // locale rather than the activity's.
    CompositionLocalProvider(
        LocalContext provides localizedContext,
        LocalConfiguration provides localizedContext.resources.configuration,
    ) {
        // The dark scheme is used whatever the system setting.
        MaterialTheme(colorScheme = darkColorScheme()) {
            Surface(modifier = Modifier.fillMaxSize()) {
                // The content object is built and invoked at once on each recomposition, with the
                // latest values.
                NtPlayerAppContent(
                    mediaDataSourceFactory = createMediaDataSourceFactory,
                    viewModel = vm,
                    artworkLoader = artworkLoader,
                    selectedLanguage = selectedLanguage,
                    onLanguageChange = { language: SupportedLanguage ->
                        // Applied even when the save fails; the failure dialog says so.
                        selectedLanguage = language
                        languageSaveFailed = !languageStore.write(language)
                    },
                    languageSaveFailed = languageSaveFailed,
                    onDismissLanguageSaveFailure = { languageSaveFailed = false },
                    state = state,
                    showDataManagement = showDataManagement,
                    deletionRequest = deletionRequest,
                ).invoke()
            }
        }
    }
}
