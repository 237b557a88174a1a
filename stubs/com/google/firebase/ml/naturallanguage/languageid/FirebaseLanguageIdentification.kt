// Stand-in for Firebase ML Kit language identification: picks the language whose common words
// appear most in the text.
package com.google.firebase.ml.naturallanguage.languageid

import com.google.android.gms.tasks.Task
import com.google.firebase.ml.naturallanguage.completeOnMainThread

class FirebaseLanguageIdentification internal constructor() {

    /** A language code such as "en", or "und" when no language is recognised. */
    fun identifyLanguage(text: String): Task<String> = completeOnMainThread { identify(text) }

    private fun identify(text: String): String {
        val words = text.lowercase().split(Regex("[^\\p{L}]+")).filter { it.isNotEmpty() }
        var best = "und"
        var bestCount = 0
        for ((code, common) in COMMON_WORDS) {
            val count = words.count { it in common }
            if (count > bestCount) {
                best = code
                bestCount = count
            }
        }
        return best
    }

    private companion object {
        val COMMON_WORDS: List<Pair<String, Set<String>>> = listOf(
            "en" to setOf("the", "and", "is", "you", "are", "what", "this", "hello"),
            "fr" to setOf("le", "les", "est", "et", "je", "vous", "bonjour", "merci"),
            "es" to setOf("el", "los", "y", "es", "hola", "gracias", "por", "usted"),
            "de" to setOf("der", "die", "das", "und", "ist", "ich", "nicht", "danke"),
            "it" to setOf("il", "gli", "che", "sono", "ciao", "grazie", "della", "perché"),
            "pt" to setOf("o", "os", "não", "você", "obrigado", "olá", "uma", "com")
        )
    }
}
