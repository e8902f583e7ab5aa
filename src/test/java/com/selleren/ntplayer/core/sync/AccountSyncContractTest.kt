/*
 * Tests AccountSyncContract on sample vaults. validate reports issues, and merge combines a remote
 * and a local vault under an AccountSyncMergePolicy. fitForTransport trims a vault until its push
 * envelope fits TARGET_TRANSPORT_BYTES. Merging and fitting refuse invalid input with
 * INVALID_DATA, and a result that cannot fit with TOO_LARGE. Every check runs against the fixed
 * NOW from AccountSyncSamples.
 */
package com.selleren.ntplayer.core.sync

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selleren.ntplayer.core.sync.AccountSyncContractFailure.INVALID_DATA
import com.selleren.ntplayer.core.sync.AccountSyncContractFailure.TOO_LARGE
import com.selleren.ntplayer.core.sync.AccountSyncMergePolicy.AUTHORITATIVE_NEWEST
import com.selleren.ntplayer.core.sync.AccountSyncMergePolicy.PREFER_REMOTE_ON_FIRST_LINK
import com.selleren.ntplayer.core.sync.AccountSyncMergePolicy.PRESERVE_LOCAL_ON_FIRST_LINK
import com.selleren.ntplayer.core.sync.AccountSyncSamples.NOW
import com.selleren.ntplayer.core.sync.AccountSyncSamples.m3u
import com.selleren.ntplayer.core.sync.AccountSyncSamples.movie
import com.selleren.ntplayer.core.sync.AccountSyncSamples.vault
import com.selleren.ntplayer.core.sync.AccountSyncSamples.xtream
import com.selleren.ntplayer.core.sync.AccountSyncValidationIssue.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AccountSyncContractTest {
    private fun issues(vault: AccountSyncVault) = AccountSyncContract.validate(vault, NOW).issues

    /**
     * Unwraps the failure code from the thrown AccountSyncContractException.
     */
    private fun failure(block: () -> Unit) = assertThrows(AccountSyncContractException::class.java, block).failure

    private fun <T> group(listId: String, records: List<T>) = AccountSyncRecordGroup(listId = listId, records = records)

    private fun favorite(title: String) = AccountSyncFavorite(ref = "m1", kind = "movie", title = title)

    @Test
    fun validateReportsEachStructuralIssueOnce() {
        // The vault is broken in many ways at once: version 2, two profiles sharing the default
        // id, and a plain-http M3U profile. A favourites group and the active id name no profile,
        // the language is unknown, and both the watch records and the client clock are ten minutes
        // past NOW.
        val broken = vault(
            profiles = listOf(m3u(), m3u(), m3u(id = "web", address = "http://lists.example/tv.m3u")),
            favorites = listOf(group("ghost", emptyList())),
            watch = listOf(group("home", listOf(movie("m1", NOW + 600_000), movie("m2", NOW + 600_000)))),
            activeId = "ghost",
            language = "xx",
            clientUpdatedAt = NOW + 600_000,
        ).copy(version = 2)
        // Two future watch records and two profile faults still yield one entry per issue kind.
        assertEquals(
            setOf(
                INVALID_VERSION, DUPLICATE_PROFILE_ID, INVALID_PROFILE, INVALID_ACTIVE_ID, INVALID_FAVORITE_GROUP,
                INVALID_WATCH_GROUP, INVALID_LANGUAGE, INVALID_CLIENT_TIMESTAMP,
            ),
            issues(broken),
        )
        // Thirteen profiles, each with its own groups, exceed all three limits. The twelve used in
        // the fitting test below are accepted.
        val ids = List(13) { "p$it" }
        val crowded = vault(
            profiles = ids.map { m3u(id = it) },
            favorites = ids.map { group(it, emptyList<AccountSyncFavorite>()) },
            watch = ids.map { group(it, emptyList<AccountSyncWatch>()) },
            activeId = null,
        )
        assertEquals(setOf(TOO_MANY_PROFILES, TOO_MANY_FAVORITE_GROUPS, TOO_MANY_WATCH_GROUPS), issues(crowded))
    }

    @Test
    fun profilesNeedTheirTypeFieldsAndSafeAddresses() {
        // Each profile here is wrong in one way and is checked alone, so it must raise
        // INVALID_PROFILE and nothing else.
        listOf(
            m3u(address = "http://lists.example/tv.m3u"),
            m3u(address = "https://user:pw@lists.example/tv.m3u"),
            m3u(address = "https://lists.example/tv.m3u#top"),
            m3u(address = " https://lists.example/tv.m3u"),
            m3u().copy(password = "pw"),
            m3u().copy(name = " "),
            xtream(server = "https://box.example/?user=a"),
            xtream(password = ""),
            xtream().copy(expiresAt = 1L),
            xtream().copy(type = "portal"),
            xtream().copy(id = "bad id"),
        ).forEach { bad ->
            val alone = vault(profiles = listOf(bad), favorites = emptyList(), watch = emptyList(), activeId = null)
            assertEquals(setOf(INVALID_PROFILE), issues(alone))
        }
    }

    @Test
    fun recordsRefuseLinksCredentialsAndMisplacedFields() {
        // These titles are refused: one with a link, a credential word followed by a separator in
        // English or Spanish with or without the accent, a tab, or 161 characters.
        listOf("see https://x.example", "Password = 1234", "Contraseña: 1234", "contrasena=1", "tab\there", "t".repeat(161))
            .forEach { title ->
                assertEquals(title, setOf(INVALID_FAVORITE_GROUP), issues(vault(favorites = listOf(group("home", listOf(favorite(title)))))))
            }
        // The word "Password" alone in an ordinary title is accepted.
        assertTrue(AccountSyncContract.isValid(vault(favorites = listOf(group("home", listOf(favorite("Password Reset (2019)"))))), NOW))
        // Refused here: duplicate refs in one group, a season on a movie favourite, and a ref
        // containing a space.
        listOf(
            listOf(favorite("A"), favorite("B")),
            listOf(favorite("A").copy(season = 1)),
            listOf(favorite("A").copy(ref = "m 1")),
        ).forEach { records -> assertEquals(setOf(INVALID_FAVORITE_GROUP), issues(vault(favorites = listOf(group("home", records))))) }
        // The sample's second watch record is an episode. Dropping its parentRef, calling it live,
        // giving it a negative position or setting an updatedAt of 900_000_000_000L each
        // invalidate the group.
        val episode = vault().watchProgress[0].records[1]
        listOf(
            episode.copy(parentRef = null),
            episode.copy(kind = "live"),
            episode.copy(position = -1),
            episode.copy(updatedAt = 900_000_000_000L),
        ).forEach { record -> assertEquals(setOf(INVALID_WATCH_GROUP), issues(vault(watch = listOf(group("home", listOf(record)))))) }
    }

    @Test
    fun preferRemoteTakesTheRemoteVaultWhole() {
        val local = vault(clientUpdatedAt = NOW - 1_000)
        val remote = vault(profiles = listOf(m3u()), language = "de", clientUpdatedAt = NOW - 9_000)
        // The remote instance itself is returned even though it is older. With no remote, the
        // local instance is returned.
        assertSame(remote, AccountSyncContract.merge(remote, local, PREFER_REMOTE_ON_FIRST_LINK, NOW))
        assertSame(local, AccountSyncContract.merge(null, local, PREFER_REMOTE_ON_FIRST_LINK, NOW))
    }

    @Test
    fun authoritativeNewestTakesTheNewerStructureAndMergesProgress() {
        val local = vault(clientUpdatedAt = NOW - 1_000)
        val episode = local.watchProgress[0].records[1]
        val remote = vault(
            profiles = listOf(m3u(), m3u(id = "tv")),
            favorites = emptyList(),
            watch = listOf(
                group("home", listOf(movie("m1", NOW - 2_000, 600), episode.copy(completedAt = NOW - 8_000))),
                group("tv", listOf(movie("m7", NOW - 2_000))),
            ),
            activeId = "tv",
            language = "de",
            clientUpdatedAt = NOW - 3_000,
        )

        // Remote is older here (NOW - 3000 against NOW - 1000). Local therefore keeps its
        // profiles, favourites, active id and language, and only watch progress is merged.
        val merged = AccountSyncContract.merge(remote, local, AUTHORITATIVE_NEWEST, NOW)

        // "box" gets an empty progress group because it is a kept local profile. Remote's "tv"
        // group disappears along with the profile that was not kept.
        assertEquals(local.copy(watchProgress = merged.watchProgress), merged)
        // Groups follow the kept profiles in id order; the newer record wins, a completed one wins a tie.
        assertEquals(
            listOf(
                group("box", emptyList<AccountSyncWatch>()),
                group("home", listOf(movie("m1", NOW - 2_000, 600), episode.copy(completedAt = NOW - 8_000))),
            ),
            merged.watchProgress,
        )
        // On equal clocks the remote side is the newer one.
        assertEquals("de", AccountSyncContract.merge(remote, local.copy(clientUpdatedAt = NOW - 3_000), nowMillis = NOW).language)
    }

    @Test
    fun preserveLocalUnitesBothSidesWithTheNewerWinningCollisions() {
        val local = vault(clientUpdatedAt = NOW - 1_000)
        val remote = vault(
            profiles = listOf(xtream(password = "old-pass"), m3u(id = "tv")),
            favorites = listOf(group("box", listOf(favorite("Remote").copy(ref = "m9"))), group("tv", listOf(favorite("Tv")))),
            watch = emptyList(),
            activeId = "tv",
            language = "de",
            clientUpdatedAt = NOW - 3_000,
        )

        // Profiles are united by id, and local's xtream wins over remote's older "old-pass" copy.
        // Remote's "tv" profile is added, while the active id, language and clock stay local.
        val merged = AccountSyncContract.merge(remote, local, PRESERVE_LOCAL_ON_FIRST_LINK, NOW)

        assertEquals(listOf(xtream(), m3u(), m3u(id = "tv")), merged.profiles)
        assertEquals("home", merged.activeId)
        assertEquals("en", merged.language)
        // Favourite groups are united per list id. "box" takes remote's m9, "home" keeps local's
        // records, and the new "tv" group comes from remote.
        assertEquals(
            listOf("box" to listOf("m9"), "home" to listOf("m1", "e1"), "tv" to listOf("m1")),
            merged.favorites.map { it.listId to it.records.map(AccountSyncFavorite::ref) },
        )
        // Neither side has progress for "box" or "tv", yet each still gets an empty group.
        assertEquals(listOf("box" to 0, "home" to 2, "tv" to 0), merged.watchProgress.map { it.listId to it.records.size })
        assertEquals(NOW - 1_000, merged.clientUpdatedAt)
    }

    @Test
    fun invalidOrUnitedTooLargeVaultsAreRefused() {
        val invalid = vault(language = "xx")
        // Invalid data on either side of a merge, or given to fitForTransport, fails as
        // INVALID_DATA.
        assertEquals(INVALID_DATA, failure { AccountSyncContract.merge(null, invalid, nowMillis = NOW) })
        assertEquals(INVALID_DATA, failure { AccountSyncContract.merge(invalid, vault(), nowMillis = NOW) })
        assertEquals(INVALID_DATA, failure { AccountSyncContract.fitForTransport(invalid, NOW) })
        // Each seven-profile vault is valid alone, but the union of fourteen profiles exceeds the
        // limit and fails as TOO_LARGE.
        val seven = { prefix: String ->
            vault(profiles = List(7) { m3u(id = "$prefix$it") }, favorites = emptyList(), watch = emptyList(), activeId = null)
        }
        assertEquals(TOO_LARGE, failure { AccountSyncContract.merge(seven("a"), seven("b"), PRESERVE_LOCAL_ON_FIRST_LINK, NOW) })
    }

    @Test
    fun fittingDropsTheOldestProgressFirstThenFavoritesOfTheLargestGroup() {
        // Twelve profiles each carry 24 watch records with 160-character titles, from w0 (oldest)
        // to w23 (newest), which is too large to send.
        val ids = List(12) { "p$it" }
        val watched = vault(
            profiles = ids.map { m3u(id = it) },
            favorites = emptyList(),
            watch = ids.map { id -> group(id, List(24) { movie("w$it", NOW - (24 - it) * 1_000L).copy(title = "t".repeat(160)) }) },
            activeId = null,
        )
        val fitted = AccountSyncContract.fitForTransport(watched, NOW)
        assertTrue(AccountSyncJson.pushEnvelopeUtf8Bytes(fitted) <= AccountSyncContract.TARGET_TRANSPORT_BYTES)
        assertTrue(fitted.watchProgress.sumOf { it.records.size } < 12 * 24)
        // Each kept group lists its newest records first, so trimming removed only from the oldest
        // end.
        fitted.watchProgress.forEach { kept ->
            assertEquals(List(24) { "w${23 - it}" }.take(kept.records.size), kept.records.map(AccountSyncWatch::ref))
        }

        // Two groups of 200 long favourites, plus a single watch record, exceed the target.
        val favorites = List(200) { AccountSyncFavorite(ref = "f$it", kind = "movie", title = "t".repeat(150)) }
        val starred = vault(
            profiles = listOf(m3u(id = "a"), m3u(id = "b")),
            favorites = listOf(group("a", favorites), group("b", favorites)),
            watch = listOf(group("a", listOf(movie("m1", NOW - 1_000)))),
            activeId = null,
        )
        val trimmed = AccountSyncContract.fitForTransport(starred, NOW)
        // All progress is dropped before any favourite goes.
        assertEquals(emptyList<AccountSyncWatch>(), trimmed.watchProgress.single().records)
        val (a, b) = trimmed.favorites.map { it.records }
        // Trimming takes from the larger group each time, so the two sizes end up at most one
        // apart.
        assertTrue(a.size < 200 && b.size - a.size in 0..1)
        // b keeps a prefix of its original list, so removals came from the tail.
        assertEquals(favorites.take(b.size), b)
    }

    @Test
    fun oversizedVaultsAreTooLargeOnlyWhenOtherwiseValid() {
        // Twelve Xtream profiles with very long passwords and servers are valid in every other way
        // but too large to transport.
        val heavy = vault(
            profiles = List(12) { xtream(id = "p$it", password = "p".repeat(2_048), server = "https://box.example/" + "s".repeat(4_000)) },
            favorites = emptyList(),
            watch = emptyList(),
            activeId = null,
        )
        assertEquals(setOf(TRANSPORT_TOO_LARGE), issues(heavy))
        // Switching off enforceTransportLimit accepts the same vault.
        assertTrue(AccountSyncContract.isValid(heavy, NOW, enforceTransportLimit = false))
        // Another issue replaces TRANSPORT_TOO_LARGE rather than joining it, so the size check
        // counts only for an otherwise valid vault.
        assertEquals(setOf(INVALID_LANGUAGE), issues(heavy.copy(language = "xx")))
        // Profiles are never dropped, so nothing can make this vault fit.
        assertEquals(TOO_LARGE, failure { AccountSyncContract.fitForTransport(heavy, NOW) })
    }
}
