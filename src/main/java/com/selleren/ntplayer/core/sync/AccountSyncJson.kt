/*
 * Converts an AccountSyncVault to JSON text and back using org.json. There are two encodings. The
 * exact encoding writes every non-null field. The worker-canonical encoding trims titles, fills
 * empty defaults, and keeps only the fields that match a profile's type or a record's kind. Both
 * encodings go through the same generic group encoder and are used for the push body and for UTF-8
 * size checks. Decoding is strict: every accessor throws on a missing or mistyped value, and
 * decodeVault turns any throw into null, so one bad record rejects the whole vault.
 */
package com.selleren.ntplayer.core.sync

import org.json.JSONArray
import org.json.JSONObject

/**
 * The object holds no state, so its functions can be called in any order and from any caller.
 */
internal object AccountSyncJson {
    fun encodeVault(vault: AccountSyncVault): String =
        toJson(vault).toString()

    /**
     * A missing expectedUpdatedAt is written as JSON null rather than omitted, so the key is
     * always present, e.g. {"vault":{...},"expectedUpdatedAt":null}.
     */
    fun encodePushBody(
        vault: AccountSyncVault,
        expectedUpdatedAt: Long?,
    ): String =
        JSONObject()
            .put("vault", toJson(vault))
            .put("expectedUpdatedAt", expectedUpdatedAt ?: JSONObject.NULL)
            .toString()

    /**
     * Counts encoded bytes, not characters, so a title containing "é" adds 2 bytes, not 1.
     */
    fun vaultUtf8Bytes(vault: AccountSyncVault): Int =
        encodeVault(vault).toByteArray(Charsets.UTF_8).size

    /**
     * Measures only the bare canonical vault object, without the push envelope around it.
     */
    fun workerCanonicalVaultUtf8Bytes(vault: AccountSyncVault): Int =
        toWorkerCanonicalJson(vault).toString().toByteArray(Charsets.UTF_8).size

    // Size of the push envelope: the larger of the exact and the worker-canonical encodings.
    fun pushEnvelopeUtf8Bytes(vault: AccountSyncVault): Int {
        // Only the "vault" key goes into this measured envelope. The expectedUpdatedAt key that
        // encodePushBody adds is not counted.
        val exactEnvelopeBytes = JSONObject()
            .put("vault", toJson(vault))
            .toString()
            .toByteArray(Charsets.UTF_8)
            .size
        val workerCanonicalEnvelopeBytes = JSONObject()
            .put("vault", toWorkerCanonicalJson(vault))
            .toString()
            .toByteArray(Charsets.UTF_8)
            .size
        // Either form can be the longer one. The canonical form adds "" titles and a default name,
        // while the exact form keeps fields that the canonical form drops for a type or kind. The
        // maximum bounds both.
        return maxOf(exactEnvelopeBytes, workerCanonicalEnvelopeBytes)
    }

    /**
     * runCatching catches JSONException from parsing and the IllegalArgumentException thrown by
     * every accessor below. The caller gets either a fully built vault or null, never a partial
     * one.
     */
    fun decodeVault(raw: String): AccountSyncVault? =
        runCatching {
            // Throws if raw is not JSON text whose top level is an object, for example an array or
            // an empty string.
            val json = JSONObject(raw)
            AccountSyncVault(
                version = json.requiredInt("version"),
                activeId = json.optionalString("activeId"),
                profiles = json.requiredArray("profiles").mapObjects(::profile),
                favorites = json.requiredArray("favorites").mapObjects(::favoriteGroup),
                watchProgress = json.requiredArray("watchProgress").mapObjects(::watchGroup),
                language = json.requiredString("language"),
                clientUpdatedAt = json.requiredLong("clientUpdatedAt"),
            )
        }.getOrNull()

    /**
     * Exact form: optional record fields are left out when null, but activeId is always written
     * and becomes JSON null when absent.
     */
    private fun toJson(vault: AccountSyncVault): JSONObject =
        JSONObject()
            .put("version", vault.version)
            .put("activeId", vault.activeId ?: JSONObject.NULL)
            .put("profiles", JSONArray().apply { vault.profiles.forEach { put(toJson(it)) } })
            .put("favorites", JSONArray().apply { vault.favorites.forEach { put(toJson(it, ::toJson)) } })
            .put("watchProgress", JSONArray().apply { vault.watchProgress.forEach { put(toJson(it, ::toJson)) } })
            .put("language", vault.language)
            .put("clientUpdatedAt", vault.clientUpdatedAt)

    /**
     * The top-level fields are the same as in the exact form. Only the per-record encoders differ.
     */
    private fun toWorkerCanonicalJson(vault: AccountSyncVault): JSONObject =
        JSONObject()
            .put("version", vault.version)
            .put("activeId", vault.activeId ?: JSONObject.NULL)
            .put(
                "profiles",
                JSONArray().apply {
                    vault.profiles.forEach { put(toWorkerCanonicalJson(it)) }
                },
            )
            .put(
                "favorites",
                JSONArray().apply {
                    // Reuses the generic group encoder and swaps in the canonical record encoder
                    // through the lambda.
                    vault.favorites.forEach { put(toJson(it) { favorite -> toWorkerCanonicalJson(favorite) }) }
                },
            )
            .put(
                "watchProgress",
                JSONArray().apply {
                    vault.watchProgress.forEach { put(toJson(it) { watch -> toWorkerCanonicalJson(watch) }) }
                },
            )
            .put("language", vault.language)
            .put("clientUpdatedAt", vault.clientUpdatedAt)

    /**
     * Writes every non-null optional field whatever the profile type, so an m3u profile with a
     * server keeps it here.
     */
    private fun toJson(profile: AccountSyncProfile): JSONObject =
        JSONObject()
            .put("id", profile.id)
            .put("type", profile.type)
            .put("name", profile.name)
            .put("allowHTTP", profile.allowHTTP)
            .putOptional("address", profile.address)
            .putOptional("server", profile.server)
            .putOptional("username", profile.username)
            .putOptional("password", profile.password)
            .putOptional("expiresAt", profile.expiresAt)

    private fun toJson(favorite: AccountSyncFavorite): JSONObject =
        JSONObject()
            .put("ref", favorite.ref)
            .put("kind", favorite.kind)
            .putOptional("title", favorite.title)
            .putOptional("category", favorite.category)
            .putOptional("parentRef", favorite.parentRef)
            .putOptional("showTitle", favorite.showTitle)
            .putOptional("season", favorite.season)
            .putOptional("episode", favorite.episode)

    private fun toJson(watch: AccountSyncWatch): JSONObject =
        JSONObject()
            .put("ref", watch.ref)
            .put("kind", watch.kind)
            .put("position", watch.position)
            .putOptional("duration", watch.duration)
            .put("updatedAt", watch.updatedAt)
            .putOptional("parentRef", watch.parentRef)
            .putOptional("title", watch.title)
            .putOptional("completedAt", watch.completedAt)
            .putOptional("showTitle", watch.showTitle)
            .putOptional("season", watch.season)
            .putOptional("episode", watch.episode)

    /**
     * Canonical profile: the name is normalized and the fields are chosen by type.
     */
    private fun toWorkerCanonicalJson(profile: AccountSyncProfile): JSONObject {
        val json = JSONObject()
            .put("id", profile.id)
            .put("type", profile.type)
            .put("name", profile.name.trim().ifEmpty { "Mi TV" })
            .put("allowHTTP", profile.allowHTTP)

        // M3U profiles carry only an address; other types carry server credentials.
        if (profile.type == "m3u") {
            // For m3u profiles, server, username, password and expiresAt are dropped even when
            // set.
            json.putOptional("address", profile.address)
        } else {
            json.putOptional("server", profile.server)
            json.putOptional("username", profile.username)
            json.putOptional("password", profile.password)
            json.putOptional("expiresAt", profile.expiresAt)
        }

        return json
    }

    /**
     * Canonical favorite: title and category are always present, with null or whitespace-only
     * values written as "".
     */
    private fun toWorkerCanonicalJson(favorite: AccountSyncFavorite): JSONObject {
        val json = JSONObject()
            .put("ref", favorite.ref)
            .put("kind", favorite.kind)
            .put("title", favorite.title?.trim() ?: "")
            .put("category", favorite.category?.trim() ?: "")
        // Only the "seriesEpisode" kind keeps the series fields. Any other kind drops parentRef,
        // showTitle, season and episode.
        if (favorite.kind == "seriesEpisode") {
            json.putOptional("parentRef", favorite.parentRef)
            // showTitle is always written for episodes, as "" when null, while parentRef, season
            // and episode are still omitted when null.
            json.put("showTitle", favorite.showTitle?.trim() ?: "")
            json.putOptional("season", favorite.season)
            json.putOptional("episode", favorite.episode)
        }
        return json
    }

    /**
     * Canonical watch entry: unlike the exact form, duration is always present and is JSON null
     * when unknown, while completedAt stays optional.
     */
    private fun toWorkerCanonicalJson(watch: AccountSyncWatch): JSONObject {
        val json = JSONObject()
            .put("ref", watch.ref)
            .put("kind", watch.kind)
            .put("position", watch.position)
            .put("duration", watch.duration ?: JSONObject.NULL)
            .put("updatedAt", watch.updatedAt)
            .put("title", watch.title?.trim() ?: "")
            .putOptional("completedAt", watch.completedAt)
        if (watch.kind == "seriesEpisode") {
            json.putOptional("parentRef", watch.parentRef)
            json.put("showTitle", watch.showTitle?.trim() ?: "")
            json.putOptional("season", watch.season)
            json.putOptional("episode", watch.episode)
        }
        return json
    }

    /**
     * Shared group layout. encodeRecord decides whether records use the exact or the canonical
     * form, and records keep their list order.
     */
    private fun <T> toJson(
        group: AccountSyncRecordGroup<T>,
        encodeRecord: (T) -> JSONObject,
    ): JSONObject =
        JSONObject()
            .put("version", group.version)
            .put("listId", group.listId)
            .put("records", JSONArray().apply { group.records.forEach { put(encodeRecord(it)) } })

    /**
     * Each required field throws when absent, null or of the wrong JSON type. The optional fields
     * decode to null only when absent or JSON null.
     */
    private fun profile(json: JSONObject): AccountSyncProfile =
        AccountSyncProfile(
            id = json.requiredString("id"),
            type = json.requiredString("type"),
            name = json.requiredString("name"),
            allowHTTP = json.requiredBoolean("allowHTTP"),
            address = json.optionalString("address"),
            server = json.optionalString("server"),
            username = json.optionalString("username"),
            password = json.optionalString("password"),
            expiresAt = json.optionalLong("expiresAt"),
        )

    private fun favorite(json: JSONObject): AccountSyncFavorite =
        AccountSyncFavorite(
            ref = json.requiredString("ref"),
            kind = json.requiredString("kind"),
            title = json.optionalString("title"),
            category = json.optionalString("category"),
            parentRef = json.optionalString("parentRef"),
            showTitle = json.optionalString("showTitle"),
            season = json.optionalInt("season"),
            episode = json.optionalInt("episode"),
        )

    private fun watch(json: JSONObject): AccountSyncWatch =
        AccountSyncWatch(
            ref = json.requiredString("ref"),
            kind = json.requiredString("kind"),
            position = json.requiredInt("position"),
            duration = json.optionalInt("duration"),
            updatedAt = json.requiredLong("updatedAt"),
            parentRef = json.optionalString("parentRef"),
            title = json.optionalString("title"),
            completedAt = json.optionalLong("completedAt"),
            showTitle = json.optionalString("showTitle"),
            season = json.optionalInt("season"),
            episode = json.optionalInt("episode"),
        )

    /**
     * Favorite and watch groups decode the same way. Only the record decoder passed to mapObjects
     * differs.
     */
    private fun favoriteGroup(json: JSONObject): AccountSyncRecordGroup<AccountSyncFavorite> =
        AccountSyncRecordGroup(
            version = json.requiredInt("version"),
            listId = json.requiredString("listId"),
            records = json.requiredArray("records").mapObjects(::favorite),
        )

    private fun watchGroup(json: JSONObject): AccountSyncRecordGroup<AccountSyncWatch> =
        AccountSyncRecordGroup(
            version = json.requiredInt("version"),
            listId = json.requiredString("listId"),
            records = json.requiredArray("records").mapObjects(::watch),
        )

    /**
     * Returns the receiver in both branches, so it chains like put while leaving the key out
     * entirely for null values.
     */
    private fun JSONObject.putOptional(name: String, value: Any?): JSONObject =
        if (value == null) {
            this
        } else {
            put(name, value)
        }

    /**
     * The value must already be a JSON string. Unlike getString, a number such as 42 is not
     * converted and throws instead.
     */
    private fun JSONObject.requiredString(name: String): String =
        (if (has(name) && !isNull(name)) opt(name) else null) as? String
            ?: throw IllegalArgumentException("Invalid account-sync string")

    /**
     * Absent and JSON null both give null, but a present value of another type, e.g. a number,
     * throws rather than being ignored.
     */
    private fun JSONObject.optionalString(name: String): String? =
        if (!has(name) || isNull(name)) {
            null
        } else {
            opt(name) as? String ?: throw IllegalArgumentException("Invalid account-sync string")
        }

    /**
     * Only a real JSON boolean is accepted. The string "true" or the number 1 throws.
     */
    private fun JSONObject.requiredBoolean(name: String): Boolean =
        (if (has(name) && !isNull(name)) opt(name) else null) as? Boolean
            ?: throw IllegalArgumentException("Invalid account-sync boolean")

    /**
     * exactLong accepts 3 and 3.0 but rejects 2.5. The range check then rejects values that do not
     * fit in an Int, e.g. 2147483648 throws.
     */
    private fun JSONObject.requiredInt(name: String): Int {
        val number = exactLong(if (has(name) && !isNull(name)) opt(name) else null)
            ?.takeIf { it in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong() }
            ?: throw IllegalArgumentException("Invalid account-sync integer")
        return number.toInt()
    }

    /**
     * Same checks as requiredInt, except that absent and JSON null give null instead of throwing.
     */
    private fun JSONObject.optionalInt(name: String): Int? =
        if (!has(name) || isNull(name)) {
            null
        } else {
            exactLong(opt(name))
                ?.takeIf { it in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong() }
                ?.toInt()
                ?: throw IllegalArgumentException("Invalid account-sync integer")
        }

    /**
     * There is no range check beyond exactLong, so a whole-valued double outside the Long range,
     * e.g. 1e19, is clamped by Double.toLong to Long.MAX_VALUE.
     */
    private fun JSONObject.requiredLong(name: String): Long =
        exactLong(if (has(name) && !isNull(name)) opt(name) else null)
            ?: throw IllegalArgumentException("Invalid account-sync integer")

    private fun JSONObject.optionalLong(name: String): Long? =
        if (!has(name) || isNull(name)) {
            null
        } else {
            exactLong(opt(name)) ?: throw IllegalArgumentException("Invalid account-sync integer")
        }

    /**
     * A JSON object or string in place of the array throws. An empty array is accepted and gives
     * an empty list.
     */
    private fun JSONObject.requiredArray(name: String): JSONArray =
        (if (has(name) && !isNull(name)) opt(name) else null) as? JSONArray
            ?: throw IllegalArgumentException("Invalid account-sync array")

    /**
     * Elements are converted in index order. Any element that is not a JSON object, including JSON
     * null, throws. The second check only triggers if transform itself returns null.
     */
    private fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> =
        List(length()) { index ->
            transform(
                opt(index) as? JSONObject
                    ?: throw IllegalArgumentException("Invalid account-sync object"),
            ) ?: throw IllegalArgumentException("Invalid account-sync object")
        }

    // Accepts integral numbers and finite floating-point values without a fractional part.
    private fun exactLong(value: Any?): Long? =
        when (value) {
            is Byte, is Short, is Int, is Long -> (value as Number).toLong()
            is Float -> value.takeIf { it.isFinite() && it % 1f == 0f }?.toLong()
            is Double -> value.takeIf { it.isFinite() && it % 1.0 == 0.0 }?.toLong()
            else -> null
        }
}
