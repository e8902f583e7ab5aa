/*
 * Round-trips PlaylistSource values through SecurePlaylistStore and inspects the SharedPreferences
 * file it leaves on disk. Fresh store instances do the reading, so the tests prove the data
 * persisted rather than stayed in memory. The clear test also checks that the key alias is gone
 * from the AndroidKeyStore.
 */
package com.selleren.ntplayer.core.security

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selleren.ntplayer.core.model.PlaylistSource
import com.selleren.ntplayer.core.model.XtreamConnectionMode
import com.selleren.ntplayer.stubs.host.AndroidKeyStoreStandIn
import java.io.File
import java.security.KeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SecurePlaylistStoreTest {
    init {
        // Installed in init, so it is in place before any store is built or the KeyStore is
        // queried.
        AndroidKeyStoreStandIn.install()
    }

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The M3U token, the Xtream password and username, and both hosts must never appear in the
     * saved file.
     */
    private val sources = listOf(
        PlaylistSource.M3u(id = "m", name = "Home", url = "http://lists.example/tv.m3u?token=m3u-secret", allowInsecureHttp = true),
        PlaylistSource.Xtream(
            id = "x",
            name = "Box",
            server = "https://box.example:8443",
            username = "viewer",
            password = "xtream-secret",
            connectionMode = XtreamConnectionMode.NATIVE_LEGACY_GET,
        ),
    )

    /** The store's SharedPreferences file as written to disk (commit writes synchronously). */
    private fun savedText(): String =
        File(context.applicationInfo.dataDir, "shared_prefs/ntplayer_playlists.xml").takeIf(File::exists)?.readText().orEmpty()

    @Test
    fun sourcesRoundTripEncrypted() {
        SecurePlaylistStore(context).write(sources)

        // A new instance reads back exactly what another instance wrote.
        assertEquals(sources, SecurePlaylistStore(context).read())
        val saved = savedText()
        // The store writes an entry named "data", and none of the listed values appears in the
        // file text.
        assertTrue(saved.contains("name=\"data\""))
        listOf("m3u-secret", "lists.example", "xtream-secret", "box.example", "viewer").forEach { secret ->
            assertFalse(secret, secret in saved)
        }
    }

    @Test
    fun clearForgetsTheSources() {
        val store = SecurePlaylistStore(context)
        store.write(sources)

        // Clearing removes the "data" entry and the key alias; a new instance then reads an empty
        // list.
        store.clear()

        assertEquals(emptyList<PlaylistSource>(), SecurePlaylistStore(context).read())
        assertFalse(savedText().contains("name=\"data\""))
        assertFalse(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("ntplayer_playlist_store"))
    }
}
