/*
 * Persists the saved playlist sources as one JSON array, encrypted with AES-GCM under a 256-bit
 * Keystore key and kept in private SharedPreferences as two Base64 strings: the IV and the
 * ciphertext. write serialises every source with toJson, creates the key on first use, encrypts,
 * and commits both strings in one edit. read reverses those steps and maps each object back with
 * toSource. The key alias and the two preference entries belong together: clear removes both, and
 * read returns an empty list whenever either entry or the key is absent.
 */
package com.selleren.ntplayer.core.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.selleren.ntplayer.core.model.PlaylistSource
import com.selleren.ntplayer.core.model.XtreamConnectionMode
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sources hold playlist URLs and credentials, so they are only ever stored AES-GCM encrypted
 * under a key that never leaves the Android Keystore.
 */
class SecurePlaylistStore(context: Context) : PlaylistStore {
    /**
     * The application context is held rather than the passed one, so the store does not keep a
     * shorter-lived context such as an activity alive.
     */
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Without the key (for example after a restore onto another device) the ciphertext cannot be
     * read, so nothing is saved as far as the app is concerned.
     */
    override fun read(): List<PlaylistSource> {
        // Each missing piece yields an empty list rather than an error; an IV and data that are
        // present but have no key is the restore case described above.
        val iv = preferences.getString(IV, null) ?: return emptyList()
        val data = preferences.getString(DATA, null) ?: return emptyList()
        val key = existingKey() ?: return emptyList()
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The tag length must match the 128 bits used when encrypting. doFinal then verifies the
        // tag and throws, instead of returning an empty list, if the ciphertext does not match
        // this key and IV.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, Base64.decode(iv, Base64.NO_WRAP)))
        val json = JSONArray(String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)), Charsets.UTF_8))
        // List(size) maps each index to its object, so sources come back in the order they were
        // written.
        return List(json.length()) { index -> json.getJSONObject(index).toSource() }
    }

    /**
     * The keystore chooses a fresh IV for every write; it is stored beside the ciphertext.
     */
    override fun write(sources: List<PlaylistSource>) {
        // The whole list is serialised on every call, so an empty list still stores an encrypted
        // empty array rather than removing the entries.
        val json = JSONArray().apply { sources.forEach { put(it.toJson()) } }.toString()
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed when encrypting, so the provider generates one and cipher.iv reads it
        // back below. The key is generated only on a write that finds no entry under the alias.
        cipher.init(Cipher.ENCRYPT_MODE, existingKey() ?: newKey())
        val encrypted = cipher.doFinal(json.toByteArray(Charsets.UTF_8))
        // commit, not apply: the repository publishes the list only after it is persisted.
        check(
            preferences.edit()
                .putString(IV, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
                .putString(DATA, Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .commit(),
        )
    }

    override fun clear() {
        // Preferences are cleared before the key is deleted. If the commit fails, check throws and
        // the key remains, so the stored data stays readable.
        check(preferences.edit().clear().commit())
        KeyStore.getInstance(KEYSTORE).apply { load(null) }.deleteEntry(KEY_ALIAS)
    }

    /**
     * Loading AndroidKeyStore with null opens it. A missing alias gives null, which read treats as
     * no saved data and write treats as a cue to call newKey.
     */
    private fun existingKey(): SecretKey? =
        KeyStore.getInstance(KEYSTORE).apply { load(null) }.getKey(KEY_ALIAS, null) as SecretKey?

    private fun newKey(): SecretKey =
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE).run {
            // The spec restricts the key to GCM without padding, matching TRANSFORMATION; if the
            // two drift apart, cipher.init in read and write fails.
            init(
                KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(KEY_BITS)
                    .build(),
            )
            generateKey()
        }

    /**
     * The field names here must match the ones toSource reads, and connectionMode is stored by its
     * enum name.
     */
    private fun PlaylistSource.toJson(): JSONObject = when (this) {
        is PlaylistSource.M3u -> JSONObject()
            .put(TYPE, TYPE_M3U)
            .put("id", id)
            .put("name", name)
            .put("url", url)
            .put("allowInsecureHttp", allowInsecureHttp)
        is PlaylistSource.Xtream -> JSONObject()
            .put(TYPE, TYPE_XTREAM)
            .put("id", id)
            .put("name", name)
            .put("server", server)
            .put("username", username)
            .put("password", password)
            .put("allowInsecureHttp", allowInsecureHttp)
            .put("connectionMode", connectionMode.name)
    }

    /**
     * Any type other than m3u is read as Xtream. A missing field or an unknown connectionMode name
     * throws from getString or valueOf, which makes the whole read fail.
     */
    private fun JSONObject.toSource(): PlaylistSource = when (getString(TYPE)) {
        TYPE_M3U -> PlaylistSource.M3u(
            id = getString("id"),
            name = getString("name"),
            url = getString("url"),
            allowInsecureHttp = getBoolean("allowInsecureHttp"),
        )
        else -> PlaylistSource.Xtream(
            id = getString("id"),
            name = getString("name"),
            server = getString("server"),
            username = getString("username"),
            password = getString("password"),
            allowInsecureHttp = getBoolean("allowInsecureHttp"),
            connectionMode = XtreamConnectionMode.valueOf(getString("connectionMode")),
        )
    }

    /**
     * Renaming KEY_ALIAS, PREFERENCES_NAME, IV or DATA orphans data that is already saved, because
     * read would then look under the new names and return an empty list.
     */
    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "ntplayer_playlist_store"
        const val KEY_BITS = 256
        const val TAG_BITS = 128
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val PREFERENCES_NAME = "ntplayer_playlists"
        const val IV = "iv"
        const val DATA = "data"
        const val TYPE = "type"
        const val TYPE_M3U = "m3u"
        const val TYPE_XTREAM = "xtream"
    }
}
