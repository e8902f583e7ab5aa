package com.selleren.ntplayer

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selleren.ntplayer.core.localization.LanguagePreferenceStore
import com.selleren.ntplayer.core.localization.SupportedLanguage
import com.selleren.ntplayer.core.model.PlaylistSource
import com.selleren.ntplayer.core.model.PrivateArtworkUrl
import com.selleren.ntplayer.core.security.SecurePlaylistStore
import java.util.Locale
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class DataManagementTest {
    /**
     * Order 0 makes this rule run before the activity rule, which needs the saved sources in
     * place.
     */
    @get:Rule(order = 0)
    val start = ProviderRule { base ->
        listOf("Lista A", "Lista B").map {
            PlaylistSource.M3u(name = it, url = "$base/playlist.m3u", allowInsecureHttp = true)
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun deletingTheCurrentSourceAfterConfirmationLoadsTheNextAndDeleteAllEmptiesTheStore() {
        // Loads the first source so that it is the current one when it is deleted.
        rule.onNodeWithText("Lista A").performClick()
        rule.awaitText("Noticias Uno")
        rule.onNodeWithText(string(R.string.manage_lists_data)).performClick()
        // Index 0 picks the first source's delete button. The dialog that follows needs a second
        // Delete tap to confirm.
        rule.onAllNodesWithText(string(R.string.action_delete))[0].performClick()
        rule.onNodeWithText(string(R.string.delete_source_title)).assertIsDisplayed()
        rule.onNodeWithText(string(R.string.action_delete)).performClick()
        // The update action appearing shows that the next source was loaded after the current one
        // was removed.
        rule.awaitText(string(R.string.action_update))
        rule.onNodeWithText("Lista B").assertIsDisplayed()
        // A new store object is read, so the check covers stored data rather than what the screen
        // shows.
        assertEquals(listOf("Lista B"), SecurePlaylistStore(rule.activity).read().map { it.name })
        rule.onNodeWithText(string(R.string.manage_lists_data)).performClick()
        rule.onNodeWithText(string(R.string.delete_all_local_data)).performClick()
        rule.onNodeWithText(string(R.string.delete_all_title)).assertIsDisplayed()
        rule.onNodeWithText(string(R.string.action_delete)).performClick()
        // Once everything is deleted the app falls back to the add-source form, recognised by its
        // add-and-load button.
        rule.onNodeWithText(string(R.string.add_and_load)).assertIsDisplayed()
        assertEquals(emptyList<PlaylistSource>(), SecurePlaylistStore(rule.activity).read())
    }

    @Test
    fun deletingTheLastSourcesFromThePickerOpensTheAddSourceForm() {
        // No source is loaded first, so each round starts from the picker and deletes whichever
        // source is listed first.
        repeat(2) {
            rule.onNodeWithText(string(R.string.manage_lists_data)).performClick()
            rule.onAllNodesWithText(string(R.string.action_delete))[0].performClick()
            rule.onNodeWithText(string(R.string.action_delete)).performClick()
        }
        rule.onNodeWithText(string(R.string.add_and_load)).assertIsDisplayed()
    }

    @Test
    fun deletingAnotherSourceFromTheAddFormLeavesTheFormOpen() {
        // A name is typed into the add form before management is reopened. Deleting the second
        // source, which is not the current one, must leave the typed text in the form.
        rule.onNodeWithText("Lista A").performClick()
        rule.awaitText("Noticias Uno")
        rule.onNodeWithText(string(R.string.manage_lists_data)).performClick()
        rule.onNodeWithText(string(R.string.add_playlist)).performClick()
        rule.field(R.string.field_name).performTextInput("N")
        rule.onNodeWithText(string(R.string.manage_lists_data)).performClick()
        rule.onAllNodesWithText(string(R.string.action_delete))[1].performClick()
        rule.onNodeWithText(string(R.string.action_delete)).performClick()
        rule.onNodeWithText("N").assertIsDisplayed()
    }

    @Test
    fun aFinishedLoadClosesDetailsOpenedMeanwhileFromThePreviousList() {
        // The latch holds back the mock server's reply, so the new list's load stays pending while
        // details from the previous list are opened.
        val release = CountDownLatch(1)
        val held = MockWebServer()
        held.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // dispatch runs on the server's own thread, so blocking here stalls only this
                // response.
                release.await()
                return MockResponse().setBody("#EXTINF:-1,Canal N\nhttp://provider.test/n.ts\n")
            }
        }
        rule.onNodeWithText("Lista A").performClick()
        rule.awaitText("Noticias Uno")
        rule.onNodeWithText(string(R.string.manage_lists_data)).performClick()
        rule.onNodeWithText(string(R.string.add_playlist)).performClick()
        rule.onNodeWithText(string(R.string.source_m3u_link)).performClick()
        rule.field(R.string.field_name).performTextInput("N")
        rule.field(R.string.field_m3u_url).performTextInput(held.url("/n.m3u").toString())
        rule.onAllNodes(isToggleable()).onLast().performClick()
        rule.onNodeWithText(string(R.string.add_and_load)).performClick()
        // Going back while the load is held returns to the previous list, where a movie's details
        // are then opened.
        rule.onNodeWithText(string(R.string.action_back)).performClick()
        rule.onNodeWithText(string(R.string.nav_movies)).performClick()
        rule.onNodeWithText("El faro").performClick()
        rule.onNodeWithText(string(R.string.action_play)).assertIsDisplayed()
        // Releasing the reply lets the load finish. Its channel showing means the finished load
        // replaced the open details.
        release.countDown()
        rule.awaitText("Canal N")
        held.shutdown()
    }

    @Test
    fun choosingALanguageChangesTheTextsAtOnceAndIsKeptForTheNextStart() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // This context is built only to read the expected French strings.
        val french = context.createConfigurationContext(Configuration().apply { setLocale(Locale.FRENCH) })
        rule.onNodeWithText(string(R.string.manage_lists_data)).performClick()
        rule.onNodeWithText(string(R.string.language_french)).performClick()
        rule.onNodeWithText(french.getString(R.string.lists_and_data)).assertIsDisplayed()
        // assertExists only needs the text in the tree, not on screen.
        rule.onNodeWithText(french.getString(R.string.choose_playlist)).assertExists()
        // Reading the preference store confirms the choice is kept for the next start.
        assertEquals(SupportedLanguage.FRENCH, LanguagePreferenceStore(context).read())
    }

    @Test
    fun trimmingFromRunningLowOnAndLowMemoryDropTheArtworkCache() = runBlocking {
        val application = ApplicationProvider.getApplicationContext<NtPlayerApplication>()
        val path = "/art/movie-101.png"
        val hits = mutableListOf<Int>()
        suspend fun load() {
            assertNotNull(application.container.artworkLoader.load(PrivateArtworkUrl(start.provider.baseUrl + path), "a", true, 128))
            hits += start.hits(path)
        }
        load()
        load()
        application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE)
        load()
        application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        load()
        application.onLowMemory()
        load()
        // Trace: the first load fetches (1), the second is served from cache (1), a moderate trim
        // keeps the cache (1), running low clears it (2), and onLowMemory clears it again (3).
        assertEquals(listOf(1, 1, 1, 2, 3), hits)
    }
}
