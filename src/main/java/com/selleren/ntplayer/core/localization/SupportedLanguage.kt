/*
 * Lists the app's selectable languages with their codes and picks one from a saved code, then the
 * device language, then Spanish.
 */
package com.selleren.ntplayer.core.localization

import java.util.Locale

enum class SupportedLanguage(val code: String) {
    SPANISH("es"),
    ENGLISH("en"),
    FRENCH("fr"),
    GERMAN("de"),
    ITALIAN("it"),
    PORTUGUESE("pt");

    fun locale(): Locale = Locale.forLanguageTag(code)

    companion object {
        val supportedCodes: Set<String> = entries.mapTo(linkedSetOf()) { it.code }

        fun resolve(persistedCode: String?, deviceLanguageCode: String?): SupportedLanguage {
            exact(persistedCode)?.let { return it }
            // A device tag such as "pt-BR" or "fr_CA" is cut to "pt" or "fr" before matching.
            exact(deviceLanguageCode?.substringBefore('-')?.substringBefore('_'))?.let { return it }
            return SPANISH
        }

        fun exact(code: String?): SupportedLanguage? {
            // Trimming and lowercasing let " EN " match ENGLISH.
            val normalized = code?.trim()?.lowercase(Locale.ROOT) ?: return null
            return entries.firstOrNull { it.code == normalized }
        }
    }
}
