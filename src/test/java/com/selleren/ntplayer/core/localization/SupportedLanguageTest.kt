/*
 * Checks the choice order in resolve: a stored code, trimmed and matched regardless of case, beats
 * the device locale, whose language part is read across a hyphen or an underscore, and Spanish
 * remains when neither is supported.
 */
package com.selleren.ntplayer.core.localization

import com.selleren.ntplayer.core.localization.SupportedLanguage.Companion.resolve
import org.junit.Assert.assertEquals
import org.junit.Test

class SupportedLanguageTest {
    @Test
    fun storedChoiceWinsThenDeviceLanguageThenSpanish() {
        assertEquals(SupportedLanguage.GERMAN, resolve(" DE ", "fr-FR"))
        assertEquals(SupportedLanguage.PORTUGUESE, resolve("xx", "pt-BR"))
        assertEquals(SupportedLanguage.ENGLISH, resolve(null, "en_US"))
        assertEquals(SupportedLanguage.SPANISH, resolve("zz", "zh-Hans-CN"))
        assertEquals(SupportedLanguage.SPANISH, resolve(null, null))
    }
}
