package com.selleren.ntplayer

import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.selleren.ntplayer.core.model.PlaylistSource
import com.selleren.ntplayer.core.security.SecurePlaylistStore
import com.selleren.ntplayer.stubs.host.AndroidKeyStoreStandIn
import com.selleren.ntplayer.stubs.provider.ProviderStandIn
import org.junit.rules.ExternalResource

/**
 * Runs before the activity rule. The application has already read an empty store by then, so
 * saved sources are written first and the application is started again, as a later start finds
 * them.
 */
class ProviderRule(
    private val saved: (String) -> List<PlaylistSource> = { emptyList() },
) : ExternalResource() {
    // Replaced in every before(), so each test gets a fresh provider.
    lateinit var provider: ProviderStandIn
        private set

    override fun before() {
        AndroidKeyStoreStandIn.install()
        provider = ProviderStandIn()
        val sources = saved(provider.baseUrl)
        // With nothing to save, the empty store the application already read is correct, so there
        // is no restart.
        if (sources.isNotEmpty()) {
            val application = ApplicationProvider.getApplicationContext<NtPlayerApplication>()
            SecurePlaylistStore(application).write(sources)
            application.onCreate()
        }
    }

    override fun after() = provider.close()

    // Counts requests recorded under exactly this path string.
    fun hits(path: String): Int = provider.requests.count { it == path }
}

fun string(@StringRes id: Int): String = ApplicationProvider.getApplicationContext<Context>().getString(id)

/** Network work runs on real threads, so texts it brings are waited for. */
fun ComposeTestRule.awaitText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/**
 * Matches editable nodes only, so a label that also appears on a heading or button is not picked.
 */
fun ComposeTestRule.field(@StringRes label: Int) = onNode(hasSetTextAction() and hasText(string(label)))

/**
 * Waits for the message, then dismisses it so the form takes input again.
 */
fun ComposeTestRule.acknowledge(@StringRes message: Int) {
    awaitText(string(message))
    onNodeWithText(string(R.string.action_understood)).performClick()
}
