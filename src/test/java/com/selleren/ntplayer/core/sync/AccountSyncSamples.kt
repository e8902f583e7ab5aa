/*
 * Builds valid vault parts for the sync tests, with every timestamp counted back from NOW. There
 * is one profile of each type, "home" and "box". There are favourite and watch groups for list
 * "home" that name the same movie m1 and episode e1 of show s1. Each builder has defaults, so a
 * test can change one value and keep the rest.
 */
package com.selleren.ntplayer.core.sync

/** Valid vault pieces for the sync tests, timed against a fixed clock. */
object AccountSyncSamples {
    /**
     * A fixed clock in milliseconds. The default vault's times sit 5,000 to 9,000 before it.
     */
    const val NOW = 1_700_000_000_000L

    /**
     * Its id, "home", is also the default listId and activeId, and it allows no HTTP for its https
     * address.
     */
    fun m3u(id: String = "home", address: String = "https://lists.example/tv.m3u?k=1") =
        AccountSyncProfile(id = id, type = "m3u", name = "Home", allowHTTP = false, address = address)

    /**
     * Unlike the m3u profile, it allows HTTP, has a server and credentials, and has an expiresAt.
     */
    fun xtream(id: String = "box", password: String = "secret-pass", server: String = "http://box.example:8080") =
        AccountSyncProfile(
            id = id,
            type = "xtream",
            name = "Box",
            allowHTTP = true,
            server = server,
            username = "viewer",
            password = password,
            expiresAt = 1_900_000_000L,
        )

    /**
     * Position defaults to 60 with a duration of 5,400. AccountSyncJsonTest rewrites that 60 as
     * 60.0 in the JSON and expects the same vault back.
     */
    fun movie(ref: String, updatedAt: Long, position: Int = 60, completedAt: Long? = null) =
        AccountSyncWatch(
            ref = ref,
            kind = "movie",
            position = position,
            duration = 5_400,
            updatedAt = updatedAt,
            title = "Film $ref",
            completedAt = completedAt,
        )

    /**
     * By default the vault was last changed at NOW - 5,000, after its watch records at NOW - 9,000
     * and NOW - 8,000. AccountSyncVaultJobTest's remote copy at NOW - 2,000 is newer than this
     * vault.
     */
    fun vault(
        profiles: List<AccountSyncProfile> = listOf(m3u(), xtream()),
        favorites: List<AccountSyncRecordGroup<AccountSyncFavorite>> = listOf(
            AccountSyncRecordGroup(
                listId = "home",
                records = listOf(
                    AccountSyncFavorite(ref = "m1", kind = "movie", title = "Film", category = "Drama"),
                    AccountSyncFavorite(
                        ref = "e1",
                        kind = "seriesEpisode",
                        parentRef = "s1",
                        showTitle = "Show",
                        season = 1,
                        episode = 2,
                    ),
                ),
            ),
        ),
        watch: List<AccountSyncRecordGroup<AccountSyncWatch>> = listOf(
            AccountSyncRecordGroup(
                listId = "home",
                records = listOf(
                    movie("m1", NOW - 9_000),
                    AccountSyncWatch(
                        ref = "e1",
                        kind = "seriesEpisode",
                        position = 30,
                        updatedAt = NOW - 8_000,
                        parentRef = "s1",
                        showTitle = "Show",
                        season = 1,
                        episode = 2,
                    ),
                ),
            ),
        ),
        activeId: String? = "home",
        language: String = "en",
        clientUpdatedAt: Long = NOW - 5_000,
    ) = AccountSyncVault(
        activeId = activeId,
        profiles = profiles,
        favorites = favorites,
        watchProgress = watch,
        language = language,
        clientUpdatedAt = clientUpdatedAt,
    )
}
