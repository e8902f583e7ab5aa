package com.selleren.ntplayer

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selleren.ntplayer.core.model.PlaylistSource
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class DetailsAndSeriesTest {
    @get:Rule(order = 0)
    val start = ProviderRule { base ->
        listOf(PlaylistSource.Xtream(name = "Proveedor", server = base, username = "user", password = "pass", allowInsecureHttp = true))
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Waiting for a channel title makes sure the catalogue has loaded before the tab is tapped.
     */
    private fun openTab(label: Int) {
        rule.onNodeWithText("Proveedor").performClick()
        rule.awaitText("Noticias Uno")
        rule.onNodeWithText(string(label)).performClick()
    }

    @Test
    fun movieDetailsShowProviderMetadataPlayAndSayWhenTheyFailToLoad() {
        openTab(R.string.nav_movies)
        rule.onNodeWithText("El faro").performClick()
        rule.awaitText("Ana Ruiz")
        // Exactly one info request is expected after the movie is opened.
        assertEquals(1, start.hits("/player_api.php?action=get_vod_info"))
        rule.onNodeWithText(string(R.string.metadata_director)).assertIsDisplayed()
        rule.onNodeWithText(string(R.string.synopsis)).assertIsDisplayed()
        rule.onNodeWithText("Un farero solitario recibe una visita inesperada durante el invierno.").assertIsDisplayed()
        rule.onNodeWithText(string(R.string.action_play)).performClick()
        rule.awaitText(string(R.string.information))
        // Playback is confirmed by the provider receiving the movie's stream request, which is
        // waited for up to ten seconds.
        rule.waitUntil(10_000) { start.hits("/movie/*/*/101.ts") > 0 }
        // Two back taps leave the player and then the details. Closing the provider afterwards
        // makes the next details request fail.
        rule.onNodeWithText(string(R.string.action_back)).performClick()
        rule.onNodeWithText(string(R.string.action_back)).performClick()
        start.provider.close()
        rule.onNodeWithText("Ruta norte").performClick()
        // Opening another movie while the provider is down must show the details-failure message.
        rule.awaitText(string(R.string.message_details_load_failed))
    }

    @Test
    fun seriesShowsSeasonsAndEpisodesAndPlaysTheChosenEpisode() {
        openTab(R.string.nav_series)
        rule.awaitText("La costa")
        rule.onNodeWithText("La costa").performClick()
        rule.awaitText("Llegada")
        assertEquals(1, start.hits("/player_api.php?action=get_series_info"))
        // Season 2's episode is absent until its chip is tapped, and season 1's episode disappears
        // after that.
        rule.onNodeWithText("El regreso").assertDoesNotExist()
        rule.onNodeWithText("Temporada 2").performClick()
        rule.onNodeWithText("Llegada").assertDoesNotExist()
        rule.onNodeWithText("El regreso").performClick()
        rule.awaitText(string(R.string.information))
        // The chosen episode's stream must reach the provider, not just the player screen appear.
        rule.waitUntil(10_000) { start.hits("/series/*/*/3003.ts") > 0 }
    }
}
