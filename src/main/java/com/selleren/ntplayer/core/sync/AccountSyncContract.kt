/*
 * Checks a sync vault against fixed limits and formats, merges a remote and a local vault under
 * one of three policies, and shrinks a vault until its serialized push envelope fits a byte
 * budget. validate gathers every issue it finds rather than stopping at the first one. merge and
 * fitForTransport call it through requireStructurallyValid with the transport limit switched off,
 * so a well-formed but oversized vault passes until fitting. mergeAndFit runs merge before
 * fitForTransport because merging can push a vault over budget. Watch records are kept newest
 * first by watchRecordComparator, so trimming from the end always removes the oldest.
 */
package com.selleren.ntplayer.core.sync

import java.net.URI

/**
 * Versioned vault contract: structural validation, deterministic conflict
 * merging and a transport-size fitting policy.
 */
object AccountSyncContract {

    const val VAULT_VERSION = 3
    const val RECORD_GROUP_VERSION = 1
    /**
     * Also caps favorite and watch group counts, because each group must name a distinct known
     * profile id.
     */
    const val MAX_PROFILES = 12
    const val MAX_FAVORITES_PER_PROFILE = 200
    const val MAX_WATCH_PER_PROFILE = 24
    /**
     * Used both as the size check in validate and as the loop condition in fitForTransport, so the
     * two agree on what fits.
     */
    const val TARGET_TRANSPORT_BYTES = 64_512

    val supportedLanguages: Set<String> = setOf("es", "en", "fr", "de", "it", "pt")

    private const val MAX_PROFILE_NAME = 120
    private const val MAX_USERNAME = 512
    private const val MAX_PASSWORD = 2_048
    private const val MAX_ADDRESS = 4_096
    private const val MAX_REFERENCE = 220
    private const val MAX_LABEL = 160
    private const val MAX_SEASON = 10_000
    private const val MAX_EPISODE = 100_000
    /**
     * One week in seconds, 604,800, bounding playback position and duration.
     */
    private const val MAX_PLAYBACK_SECONDS = 7 * 24 * 3_600
    /**
     * Five minutes in milliseconds, 300,000.
     */
    private const val SERVER_CLOCK_SKEW_MILLISECONDS = 5 * 60_000L
    /**
     * Floor for profile expiresAt in seconds; MIN_UNIX_MILLISECONDS applies the same floor to
     * watch timestamps.
     */
    private const val MIN_UNIX_SECONDS = 946_684_800L
    private const val MIN_UNIX_MILLISECONDS = MIN_UNIX_SECONDS * 1_000L
    private const val MAX_EXPIRY_SECONDS = 4_102_444_800L

    /**
     * Anchored so matches() requires the whole id to be 1 to 80 letters, digits, underscores or
     * hyphens.
     */
    private val identifierPattern = Regex("^[A-Za-z0-9_-]{1,80}$")
    /**
     * Same as identifiers but also allows colons, up to MAX_REFERENCE characters.
     */
    private val referencePattern = Regex("^[A-Za-z0-9:_-]{1,$MAX_REFERENCE}$")
    /**
     * Matches C0 control characters and DEL anywhere in a value.
     */
    private val controlPattern = Regex("[\\u0000-\\u001F\\u007F]")
    /**
     * Rejects labels that contain an http or https scheme or a credential keyword followed by a
     * colon or equals sign, ignoring case; "Token = x" matches, while "Tokens" alone does not.
     */
    private val exposedSourcePattern = Regex(
        pattern = "https?://|(?:password|passwd|contrase(?:n|ñ)a|token|secret|username|usuario)\\s*[:=]",
        options = setOf(RegexOption.IGNORE_CASE),
    )

    /**
     * Compares right to left, so larger updatedAt sorts first.
     */
    private val updatedAtComparator = Comparator<AccountSyncWatch> { left, right ->
        right.updatedAt.compareTo(left.updatedAt)
    }
    /**
     * Ties on updatedAt fall back to ascending "kind:ref", so movie:a sorts before movie:b when
     * both have updatedAt 1000, which keeps trimming deterministic.
     */
    private val watchRecordComparator = Comparator<AccountSyncWatch> { left, right ->
        updatedAtComparator.compare(left, right).takeIf { it != 0 }
            ?: "${left.kind}:${left.ref}".compareTo("${right.kind}:${right.ref}")
    }

    fun validate(
        vault: AccountSyncVault,
        nowMillis: Long = System.currentTimeMillis(),
        enforceTransportLimit: Boolean = true,
    ): AccountSyncValidationResult {
        // An insertion-ordered set reports issues in check order, each at most once.
        val issues = linkedSetOf<AccountSyncValidationIssue>()

        if (vault.version != VAULT_VERSION) {
            issues += AccountSyncValidationIssue.INVALID_VERSION
        }
        if (vault.profiles.size > MAX_PROFILES) {
            issues += AccountSyncValidationIssue.TOO_MANY_PROFILES
        }

        val profileIds = vault.profiles.map(AccountSyncProfile::id)
        // A duplicate id makes the set smaller than the list, e.g. [a, b, a] gives a set of 2
        // against a list of 3.
        if (profileIds.toSet().size != profileIds.size) {
            issues += AccountSyncValidationIssue.DUPLICATE_PROFILE_ID
        }
        if (vault.profiles.any { !validProfile(it) }) {
            issues += AccountSyncValidationIssue.INVALID_PROFILE
        }

        val knownProfileIds = profileIds.toSet()
        if (vault.activeId != null && vault.activeId !in knownProfileIds) {
            issues += AccountSyncValidationIssue.INVALID_ACTIVE_ID
        }
        // A vault cannot have more favorite groups than profiles, even when under MAX_PROFILES.
        if (vault.favorites.size > MAX_PROFILES || vault.favorites.size > vault.profiles.size) {
            issues += AccountSyncValidationIssue.TOO_MANY_FAVORITE_GROUPS
        }
        if (!validFavoriteGroups(vault.favorites, knownProfileIds)) {
            issues += AccountSyncValidationIssue.INVALID_FAVORITE_GROUP
        }
        if (vault.watchProgress.size > MAX_PROFILES || vault.watchProgress.size > vault.profiles.size) {
            issues += AccountSyncValidationIssue.TOO_MANY_WATCH_GROUPS
        }
        if (!validWatchGroups(vault.watchProgress, knownProfileIds, nowMillis)) {
            issues += AccountSyncValidationIssue.INVALID_WATCH_GROUP
        }
        if (vault.language !in supportedLanguages) {
            issues += AccountSyncValidationIssue.INVALID_LANGUAGE
        }
        // clientUpdatedAt may be zero, while record timestamps have a higher floor. The upper
        // bound allows SERVER_CLOCK_SKEW_MILLISECONDS, five minutes, past nowMillis.
        if (vault.clientUpdatedAt !in 0L..maximumServerTimestamp(nowMillis)) {
            issues += AccountSyncValidationIssue.INVALID_CLIENT_TIMESTAMP
        }
        // The size is measured only when no other issue was found, so malformed data is never
        // serialized here and TRANSPORT_TOO_LARGE can only appear on its own.
        if (
            enforceTransportLimit &&
            issues.isEmpty() &&
            AccountSyncJson.pushEnvelopeUtf8Bytes(vault) > TARGET_TRANSPORT_BYTES
        ) {
            issues += AccountSyncValidationIssue.TRANSPORT_TOO_LARGE
        }

        return AccountSyncValidationResult(issues)
    }

    fun isValid(
        vault: AccountSyncVault,
        nowMillis: Long = System.currentTimeMillis(),
        enforceTransportLimit: Boolean = true,
    ): Boolean {
        return validate(
            vault = vault,
            nowMillis = nowMillis,
            enforceTransportLimit = enforceTransportLimit,
        ).isValid
    }

    fun merge(
        remote: AccountSyncVault?,
        local: AccountSyncVault,
        policy: AccountSyncMergePolicy = AccountSyncMergePolicy.AUTHORITATIVE_NEWEST,
        nowMillis: Long = System.currentTimeMillis(),
    ): AccountSyncVault {
        // Local is checked first, so an invalid local throws INVALID_DATA even when remote is
        // null.
        requireStructurallyValid(local, nowMillis)
        // With no remote vault, local is returned unchanged and never trimmed.
        remote ?: return local
        requireStructurallyValid(remote, nowMillis)

        val merged = when (policy) {
            // Remote replaces local wholesale; nothing from local survives.
            AccountSyncMergePolicy.PREFER_REMOTE_ON_FIRST_LINK -> remote
            AccountSyncMergePolicy.PRESERVE_LOCAL_ON_FIRST_LINK -> additiveFirstLinkMerge(remote, local)
            AccountSyncMergePolicy.AUTHORITATIVE_NEWEST -> authoritativeNewestMerge(remote, local)
        }
        // The merged output is held to the same structural rules as the inputs, still without the
        // size limit.
        requireStructurallyValid(merged, nowMillis)
        return merged
    }

    fun mergeAndFit(
        remote: AccountSyncVault?,
        local: AccountSyncVault,
        policy: AccountSyncMergePolicy = AccountSyncMergePolicy.AUTHORITATIVE_NEWEST,
        nowMillis: Long = System.currentTimeMillis(),
    ): AccountSyncVault {
        return fitForTransport(merge(remote, local, policy, nowMillis), nowMillis)
    }

    fun fitForTransport(
        supplied: AccountSyncVault,
        nowMillis: Long = System.currentTimeMillis(),
    ): AccountSyncVault {
        requireStructurallyValid(supplied, nowMillis)
        // Sorting newest first makes dropLast(1) below remove each group's oldest watch record.
        var candidate = supplied.copy(
            watchProgress = supplied.watchProgress.map { group ->
                group.copy(records = group.records.sortedWith(watchRecordComparator))
            },
        )

        // Trim the largest watch group first, then the largest favorite group, until the envelope fits.
        while (AccountSyncJson.pushEnvelopeUtf8Bytes(candidate) > TARGET_TRANSPORT_BYTES) {
            // Watch groups are emptied before any favorite is touched. Ties pick the lowest index,
            // so sizes [5, 5] trim group 0 to 4, then group 1. Every pass re-serializes the whole
            // vault.
            val watchGroupIndex = candidate.watchProgress.indexOfLargestNonEmptyGroup()
            if (watchGroupIndex != null) {
                candidate = candidate.copy(
                    watchProgress = candidate.watchProgress.mapIndexed { index, group ->
                        if (index == watchGroupIndex) {
                            group.copy(records = group.records.dropLast(1))
                        } else {
                            group
                        }
                    },
                )
                continue
            }

            // When neither list holds any records and the envelope is still too large, fitting is
            // impossible.
            val favoriteGroupIndex = candidate.favorites.indexOfLargestNonEmptyGroup()
                ?: throw AccountSyncContractException(AccountSyncContractFailure.TOO_LARGE)
            candidate = candidate.copy(
                favorites = candidate.favorites.mapIndexed { index, group ->
                    if (index == favoriteGroupIndex) {
                        // Favorites are not re-sorted, so this drops whichever record is last in
                        // its current order.
                        group.copy(records = group.records.dropLast(1))
                    } else {
                        group
                    }
                },
            )
        }

        // The trimmed vault is re-validated; a size issue maps to TOO_LARGE and any other issue to
        // INVALID_DATA.
        val validation = validate(
            vault = candidate,
            nowMillis = nowMillis,
            enforceTransportLimit = true,
        )
        if (!validation.isValid) {
            if (AccountSyncValidationIssue.TRANSPORT_TOO_LARGE in validation.issues) {
                throw AccountSyncContractException(AccountSyncContractFailure.TOO_LARGE)
            }
            throw AccountSyncContractException(AccountSyncContractFailure.INVALID_DATA)
        }
        return candidate
    }

    private fun authoritativeNewestMerge(
        remote: AccountSyncVault,
        local: AccountSyncVault,
    ): AccountSyncVault {
        // Local wins only if strictly newer, so equal clientUpdatedAt values pick remote. The
        // winner supplies profiles, favorites, active id and language, while watch progress is
        // merged from both.
        val structuralSource = if (local.clientUpdatedAt > remote.clientUpdatedAt) local else remote
        return AccountSyncVault(
            activeId = structuralSource.activeId,
            profiles = structuralSource.profiles,
            favorites = structuralSource.favorites,
            watchProgress = mergeWatchProgress(
                remote = remote.watchProgress,
                local = local.watchProgress,
                profileIds = structuralSource.profiles.map { it.id }.toSet(),
            ),
            language = structuralSource.language,
            clientUpdatedAt = maxOf(remote.clientUpdatedAt, local.clientUpdatedAt),
        )
    }

    private fun additiveFirstLinkMerge(
        remote: AccountSyncVault,
        local: AccountSyncVault,
    ): AccountSyncVault {
        // Same tie rule as the authoritative merge: equal timestamps make remote preferred.
        val preferred = if (local.clientUpdatedAt > remote.clientUpdatedAt) local else remote
        val secondary = if (preferred === local) remote else local

        // Preferred profiles are inserted last and overwrite shared ids. Secondary [p1, p2] with
        // preferred [p2', p3] gives p1, p2', p3.
        val profilesById = linkedMapOf<String, AccountSyncProfile>()
        (secondary.profiles + preferred.profiles).forEach { profile ->
            profilesById[profile.id] = profile
        }
        // A profile union over the cap throws rather than dropping profiles.
        if (profilesById.size > MAX_PROFILES) {
            throw AccountSyncContractException(AccountSyncContractFailure.TOO_LARGE)
        }

        // Sorting ids makes profile, favorite and watch order independent of input order.
        val profileIds = profilesById.keys.toSortedSet()
        val favorites = linkedMapOf<String, LinkedHashMap<String, AccountSyncFavorite>>()
        (secondary.favorites + preferred.favorites).forEach { group ->
            if (group.listId !in profileIds) return@forEach
            val bucket = favorites.getOrPut(group.listId) { linkedMapOf() }
            // Preferred groups come last, so their record wins for any shared kind:ref key.
            group.records.forEach { record ->
                bucket[recordKey(record.kind, record.ref)] = record
            }
        }
        val mergedFavorites = profileIds.map { profileId ->
            val records = favorites[profileId].orEmpty().toSortedMap().values.toList()
            // The union is not trimmed here; an over-cap profile aborts the merge.
            if (records.size > MAX_FAVORITES_PER_PROFILE) {
                throw AccountSyncContractException(AccountSyncContractFailure.TOO_LARGE)
            }
            AccountSyncRecordGroup(listId = profileId, records = records)
        }

        // Takes the preferred active id if it names a merged profile, otherwise the secondary's,
        // otherwise null.
        val activeId = preferred.activeId?.takeIf { it in profileIds }
            ?: secondary.activeId?.takeIf { it in profileIds }
        return AccountSyncVault(
            activeId = activeId,
            profiles = profileIds.mapNotNull(profilesById::get),
            favorites = mergedFavorites,
            watchProgress = mergeWatchProgress(
                remote = remote.watchProgress,
                local = local.watchProgress,
                profileIds = profileIds,
            ),
            language = preferred.language,
            clientUpdatedAt = maxOf(remote.clientUpdatedAt, local.clientUpdatedAt),
        )
    }

    /**
     * Keeps one record per profile and kind:ref. A newer updatedAt wins, and on equal updatedAt a
     * completed record beats an uncompleted one. A full tie keeps the first one seen, and remote
     * is scanned before local. Remote at 5000 uncompleted against local at 5000 with completedAt
     * set keeps local.
     */
    private fun mergeWatchProgress(
        remote: List<AccountSyncRecordGroup<AccountSyncWatch>>,
        local: List<AccountSyncRecordGroup<AccountSyncWatch>>,
        profileIds: Set<String>,
    ): List<AccountSyncRecordGroup<AccountSyncWatch>> {
        val newestByProfile = linkedMapOf<String, LinkedHashMap<String, AccountSyncWatch>>()
        (remote + local).forEach { group ->
            if (group.listId !in profileIds) return@forEach
            val bucket = newestByProfile.getOrPut(group.listId) { linkedMapOf() }
            group.records.forEach { record ->
                val key = recordKey(record.kind, record.ref)
                val previous = bucket[key]
                if (
                    previous == null ||
                    record.updatedAt > previous.updatedAt ||
                    (
                        record.updatedAt == previous.updatedAt &&
                            record.completedAt != null &&
                            previous.completedAt == null
                        )
                ) {
                    bucket[key] = record
                }
            }
        }
        // Every surviving profile gets a group, possibly empty. Each group is sorted newest first
        // and capped at MAX_WATCH_PER_PROFILE, which drops the oldest.
        return profileIds.sorted().map { profileId ->
            AccountSyncRecordGroup(
                listId = profileId,
                records = newestByProfile[profileId].orEmpty().values
                    .sortedWith(watchRecordComparator)
                    .take(MAX_WATCH_PER_PROFILE),
            )
        }
    }

    private fun validProfile(profile: AccountSyncProfile): Boolean {
        if (!identifierPattern.matches(profile.id)) return false
        if (!validRequiredText(profile.name, MAX_PROFILE_NAME)) return false
        // The range is checked before the type, so an m3u profile with an out-of-range expiresAt
        // fails here.
        if (
            profile.expiresAt != null &&
            profile.expiresAt !in MIN_UNIX_SECONDS..MAX_EXPIRY_SECONDS
        ) {
            return false
        }

        // m3u needs an address that may carry a query and no xtream fields. xtream needs a
        // query-free server and a username and password, and no address. Any other type is
        // invalid.
        return when (profile.type) {
            "m3u" ->
                validWebUrl(profile.address, profile.allowHTTP, allowsQuery = true) &&
                    profile.server == null &&
                    profile.username == null &&
                    profile.password == null &&
                    profile.expiresAt == null
            "xtream" ->
                validWebUrl(profile.server, profile.allowHTTP, allowsQuery = false) &&
                    validCredential(profile.username, MAX_USERNAME) &&
                    validCredential(profile.password, MAX_PASSWORD) &&
                    profile.address == null
            else -> false
        }
    }

    private fun validFavoriteGroups(
        groups: List<AccountSyncRecordGroup<AccountSyncFavorite>>,
        profileIds: Set<String>,
    ): Boolean {
        // Two groups with the same listId make the whole list invalid.
        if (groups.map(AccountSyncRecordGroup<*>::listId).toSet().size != groups.size) {
            return false
        }
        return groups.all { group ->
            group.version == RECORD_GROUP_VERSION &&
                group.listId in profileIds &&
                group.records.size <= MAX_FAVORITES_PER_PROFILE &&
                group.records.map { recordKey(it.kind, it.ref) }.toSet().size == group.records.size &&
                group.records.all(::validFavorite)
        }
    }

    private fun validFavorite(record: AccountSyncFavorite): Boolean {
        if (!referencePattern.matches(record.ref)) return false
        if (record.kind !in setOf("live", "movie", "series", "seriesEpisode")) return false
        if (!validLabel(record.title) || !validLabel(record.category)) return false
        // A seriesEpisode favorite may omit parentRef, but one that is present must match the
        // pattern. Other kinds must leave all series fields null.
        return if (record.kind == "seriesEpisode") {
            // A null parentRef gives null, which is not false, so it passes.
            record.parentRef?.let(referencePattern::matches) != false &&
                validLabel(record.showTitle) &&
                validSeason(record.season) &&
                validEpisode(record.episode)
        } else {
            record.parentRef == null &&
                record.showTitle == null &&
                record.season == null &&
                record.episode == null
        }
    }

    private fun validWatchGroups(
        groups: List<AccountSyncRecordGroup<AccountSyncWatch>>,
        profileIds: Set<String>,
        nowMillis: Long,
    ): Boolean {
        if (groups.map(AccountSyncRecordGroup<*>::listId).toSet().size != groups.size) {
            return false
        }
        return groups.all { group ->
            group.version == RECORD_GROUP_VERSION &&
                group.listId in profileIds &&
                group.records.size <= MAX_WATCH_PER_PROFILE &&
                group.records.map { recordKey(it.kind, it.ref) }.toSet().size == group.records.size &&
                group.records.all { validWatch(it, nowMillis) }
        }
    }

    /**
     * Unlike favorites, watch records allow only movie and seriesEpisode, and a seriesEpisode must
     * carry a parentRef.
     */
    private fun validWatch(record: AccountSyncWatch, nowMillis: Long): Boolean {
        if (!referencePattern.matches(record.ref)) return false
        if (record.kind !in setOf("movie", "seriesEpisode")) return false
        if (record.position !in 0..MAX_PLAYBACK_SECONDS) return false
        if (record.duration != null && record.duration !in 0..MAX_PLAYBACK_SECONDS) return false
        // Accepts timestamps from MIN_UNIX_MILLISECONDS up to five minutes past nowMillis.
        val timestampWindow = MIN_UNIX_MILLISECONDS..maximumServerTimestamp(nowMillis)
        if (record.updatedAt !in timestampWindow) return false
        if (record.completedAt != null && record.completedAt !in timestampWindow) return false
        if (!validLabel(record.title)) return false
        return if (record.kind == "seriesEpisode") {
            record.parentRef != null &&
                referencePattern.matches(record.parentRef) &&
                validLabel(record.showTitle) &&
                validSeason(record.season) &&
                validEpisode(record.episode)
        } else {
            record.parentRef == null &&
                record.showTitle == null &&
                record.season == null &&
                record.episode == null
        }
    }

    private fun validWebUrl(
        value: String?,
        allowHTTP: Boolean,
        allowsQuery: Boolean,
    ): Boolean {
        // Leading or trailing whitespace rejects the value instead of being trimmed.
        if (value == null || value.isEmpty() || value.length > MAX_ADDRESS || value != value.trim()) {
            return false
        }
        // Any URI parse exception becomes false rather than propagating.
        return runCatching {
            val uri = URI(value)
            val scheme = uri.scheme?.lowercase()
            uri.isAbsolute &&
                uri.host.isNullOrEmpty().not() &&
                uri.rawUserInfo == null &&
                uri.rawFragment == null &&
                (allowsQuery || uri.rawQuery == null) &&
                (scheme == "https" || (allowHTTP && scheme == "http"))
        }.getOrDefault(false)
    }

    private fun validRequiredText(value: String, maximumLength: Int): Boolean {
        // Required text must be non-blank; credentials below need only be non-empty, so a password
        // of spaces passes.
        return value.isNotBlank() && value.length <= maximumLength && !controlPattern.containsMatchIn(value)
    }

    private fun validCredential(value: String?, maximumLength: Int): Boolean {
        return value != null &&
            value.isNotEmpty() &&
            value.length <= maximumLength &&
            !controlPattern.containsMatchIn(value)
    }

    private fun validLabel(value: String?): Boolean {
        // Null and empty labels are both valid.
        return value == null ||
            (
                value.length <= MAX_LABEL &&
                    !controlPattern.containsMatchIn(value) &&
                    !exposedSourcePattern.containsMatchIn(value)
                )
    }

    private fun validSeason(value: Int?): Boolean = value == null || value in 0..MAX_SEASON

    private fun validEpisode(value: Int?): Boolean = value == null || value in 0..MAX_EPISODE

    private fun maximumServerTimestamp(nowMillis: Long): Long {
        // A negative nowMillis makes the bound just the skew, and values near Long.MAX_VALUE
        // saturate instead of overflowing; nowMillis 1_000 gives 301_000.
        if (nowMillis < 0L) return SERVER_CLOCK_SKEW_MILLISECONDS
        if (nowMillis > Long.MAX_VALUE - SERVER_CLOCK_SKEW_MILLISECONDS) return Long.MAX_VALUE
        return nowMillis + SERVER_CLOCK_SKEW_MILLISECONDS
    }

    private fun requireStructurallyValid(vault: AccountSyncVault, nowMillis: Long) {
        if (
            !validate(
                vault = vault,
                nowMillis = nowMillis,
                enforceTransportLimit = false,
            ).isValid
        ) {
            throw AccountSyncContractException(AccountSyncContractFailure.INVALID_DATA)
        }
    }

    private fun recordKey(kind: String, ref: String): String = "$kind:$ref"

    private fun <T> List<AccountSyncRecordGroup<T>>.indexOfLargestNonEmptyGroup(): Int? {
        var bestIndex: Int? = null
        var bestSize = 0
        forEachIndexed { index, group ->
            if (group.records.size > bestSize) {
                bestIndex = index
                bestSize = group.records.size
            }
        }
        return bestIndex
    }
}
