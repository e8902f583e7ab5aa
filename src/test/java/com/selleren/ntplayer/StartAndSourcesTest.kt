package com.selleren.ntplayer

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selleren.ntplayer.core.model.PlaylistSource
import com.selleren.ntplayer.core.security.SecurePlaylistStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class StartAndSourcesTest {
    /**
     * Order 0 makes this the outer rule, applied before the activity rule at order 1.
     */
    @get:Rule(order = 0)
    val start = ProviderRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startWithNothingSavedShowsTheAddSourceForm() {
        rule.onNodeWithText(string(R.string.add_playlist)).assertIsDisplayed()
        rule.onNodeWithText(string(R.string.add_and_load)).assertIsDisplayed()
        rule.onNodeWithText(string(R.string.action_back)).assertDoesNotExist()
    }

    @Test
    fun addM3uRefusesBlankFieldsAndHttpWithoutConsentThenLoadsAndSavesEncrypted() {
        rule.onNodeWithText(string(R.string.source_m3u_link)).performClick()
        rule.onNodeWithText(string(R.string.add_and_load)).performClick()
        // An empty form is refused with the complete-fields message before anything is loaded.
        rule.acknowledge(R.string.error_complete_fields)
        val url = "${start.provider.baseUrl}/playlist.m3u"
        rule.field(R.string.field_name).performTextInput("Lista")
        rule.field(R.string.field_m3u_url).performTextInput(url)
        rule.onNodeWithText(string(R.string.add_and_load)).performClick()
        rule.acknowledge(R.string.error_insecure_transport)
        // The last toggleable node on the form is the one clicked to give cleartext consent.
        rule.onAllNodes(isToggleable()).onLast().performClick()
        rule.onNodeWithText(string(R.string.add_and_load)).performClick()
        rule.awaitText("Noticias Uno")
        // The stored id is generated, so the expected value borrows it from the saved entry and
        // compares every other field; single() also asserts that exactly one source was stored.
        val saved = SecurePlaylistStore(rule.activity).read().single()
        assertEquals(PlaylistSource.M3u(id = saved.id, name = "Lista", url = url, allowInsecureHttp = true), saved)
    }

    @Test
    fun addXtreamRejectsAWrongPasswordThenShowsMoviesAndNativeSeries() {
        // No source-type click here: the form that opens first takes the server, username and
        // password fields.
        rule.field(R.string.field_name).performTextInput("Proveedor")
        rule.field(R.string.field_server).performTextInput(start.provider.baseUrl)
        rule.field(R.string.field_username).performTextInput("user")
        rule.field(R.string.field_password).performTextInput("wrong")
        rule.onAllNodes(isToggleable()).onLast().performClick()
        rule.onNodeWithText(string(R.string.add_and_load)).performClick()
        rule.acknowledge(R.string.error_access_rejected)
        // The wrong password is replaced, not appended to, before the second attempt.
        rule.field(R.string.field_password).performTextReplacement("pass")
        rule.onNodeWithText(string(R.string.add_and_load)).performClick()
        rule.awaitText(string(R.string.nav_movies))
        rule.onNodeWithText(string(R.string.nav_movies)).performClick()
        rule.awaitText("El faro")
        rule.onNodeWithText(string(R.string.nav_series)).performClick()
        rule.awaitText("La costa")
    }
}
