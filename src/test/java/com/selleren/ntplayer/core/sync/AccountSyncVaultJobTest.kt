package com.selleren.ntplayer.core.sync

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selleren.ntplayer.core.sync.AccountSyncSamples.NOW
import com.selleren.ntplayer.core.sync.AccountSyncSamples.m3u
import com.selleren.ntplayer.core.sync.AccountSyncSamples.movie
import com.selleren.ntplayer.core.sync.AccountSyncSamples.vault
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** J13: a caller checks its vault, merges the server's copy, fits it for the push and sends it as JSON. */
@RunWith(AndroidJUnit4::class)
class AccountSyncVaultJobTest {
    @Test
    fun validatesMergesFitsAndRoundTripsAVault() {
        val local = vault()
        // The default sample vault passes validation with no issues.
        assertEquals(emptySet<AccountSyncValidationIssue>(), AccountSyncContract.validate(local, NOW).issues)
        val remote = vault(
            profiles = listOf(m3u()),
            favorites = emptyList(),
            watch = listOf(AccountSyncRecordGroup(listId = "home", records = listOf(movie("m1", NOW - 1_000, 900)))),
            language = "fr",
            clientUpdatedAt = NOW - 2_000,
        )
        assertTrue(AccountSyncContract.isValid(remote, NOW))

        // Remote's clock (NOW - 2_000) is newer than local's (NOW - 5_000), so the default policy
        // takes remote's profiles, favorites and language.
        val merged = AccountSyncContract.mergeAndFit(remote, local, nowMillis = NOW)

        // The newer remote gives the structure; progress of both sides is kept, the newer record per title.
        assertEquals(listOf(m3u()), merged.profiles)
        assertEquals(emptyList<AccountSyncRecordGroup<AccountSyncFavorite>>(), merged.favorites)
        assertEquals("fr", merged.language)
        // m1 comes from remote, since NOW - 1_000 beats NOW - 9_000, with position 900. e1 exists
        // only locally and is still kept.
        assertEquals(listOf("m1" to 900, "e1" to 30), merged.watchProgress.single().records.map { it.ref to it.position })
        assertEquals(NOW - 2_000, merged.clientUpdatedAt)
        // A vault already within the target comes back equal from fitting.
        assertEquals(merged, AccountSyncContract.fitForTransport(merged, NOW))
        // Encoding then decoding gives an equal vault.
        assertEquals(merged, AccountSyncJson.decodeVault(AccountSyncJson.encodeVault(merged)))
    }
}
