/*
 * Saves the chosen app language in private shared preferences and reads it back, falling back to
 * the device locale through SupportedLanguage.resolve.
 */
package com.selleren.ntplayer.core.localization

import android.content.Context
import java.util.Locale

class LanguagePreferenceStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun read(): SupportedLanguage = SupportedLanguage.resolve(
        persistedCode = preferences.getString(LANGUAGE_CODE, null),
        deviceLanguageCode = Locale.getDefault().toLanguageTag()
    )

    /**
     * commit writes synchronously and returns whether the save succeeded.
     */
    fun write(language: SupportedLanguage): Boolean =
        preferences.edit()
            .putString(LANGUAGE_CODE, language.code)
            .commit()

    private companion object {
        const val PREFERENCES = "ntplayer.language"
        const val LANGUAGE_CODE = "language_code"
    }
}
