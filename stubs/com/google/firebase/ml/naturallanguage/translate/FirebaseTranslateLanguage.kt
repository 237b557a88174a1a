// Stand-in for Firebase ML Kit's FirebaseTranslateLanguage: the languages the stand-in translator
// knows, as Int constants, and their language codes.
package com.google.firebase.ml.naturallanguage.translate

object FirebaseTranslateLanguage {
    const val DE = 9
    const val EN = 11
    const val ES = 13
    const val FR = 17
    const val IT = 28
    const val PT = 42

    private val CODES = linkedMapOf(DE to "de", EN to "en", ES to "es", FR to "fr", IT to "it", PT to "pt")

    /** The language for a code such as "fr"; null when not supported. */
    @JvmStatic
    fun languageForLanguageCode(code: String): Int? =
        CODES.entries.firstOrNull { it.value == code.lowercase() }?.key

    /** The code of a language, "" when not supported. */
    @JvmStatic
    fun languageCodeForLanguage(language: Int): String = CODES[language] ?: ""

    @JvmStatic
    fun getAllLanguages(): Set<Int> = CODES.keys.toSet()
}
