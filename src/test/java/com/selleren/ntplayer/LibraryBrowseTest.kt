package com.selleren.ntplayer

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selleren.ntplayer.core.model.PlaylistSource
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class LibraryBrowseTest {
    @get:Rule(order = 0)
    val start = ProviderRule { base ->
        listOf(PlaylistSource.M3u(name = "Lista", url = "$base/playlist.m3u", allowInsecureHttp = true))
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun pickerLoadsTheSavedSourceAndRefreshFetchesItAgain() {
        rule.onNodeWithText(string(R.string.choose_playlist)).assertIsDisplayed()
        rule.onNodeWithText("Lista").performClick()
        rule.awaitText("Noticias Uno")
        rule.onNodeWithText(string(R.string.action_update)).performClick()
        // A second playlist request shows that refresh fetched the list again instead of reusing
        // the loaded one.
        rule.waitUntil(10_000) { start.hits("/playlist.m3u") == 2 }
        rule.awaitText("Noticias Uno")
    }

    @Test
    fun tabsAndTitleSearchFilterTheLibraryAndAnEmptyResultSaysSo() {
        rule.onNodeWithText("Lista").performClick()
        rule.awaitText("Noticias Uno")
        // The movies tab hides the live channel, so the search below filters movies only.
        rule.onNodeWithText(string(R.string.nav_movies)).performClick()
        rule.onNodeWithText("El faro").assertIsDisplayed()
        rule.onNodeWithText("Noticias Uno").assertDoesNotExist()
        rule.field(R.string.search).performTextInput("ruta")
        rule.onNodeWithText("Ruta norte").assertIsDisplayed()
        rule.onNodeWithText("El faro").assertDoesNotExist()
        // Replacement swaps out the previous query instead of appending to it. No title matches,
        // so the empty-section text shows.
        rule.field(R.string.search).performTextReplacement("zzz")
        rule.onNodeWithText(string(R.string.empty_section)).assertIsDisplayed()
    }
}
