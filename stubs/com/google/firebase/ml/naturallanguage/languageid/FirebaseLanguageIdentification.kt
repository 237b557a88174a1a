// Stand-in for Firebase ML Kit language identification: picks the language whose common words the text has most.
package com.google.firebase.ml.naturallanguage.languageid

import com.google.android.gms.tasks.Task
import com.google.firebase.ml.naturallanguage.completeOnMainThread

class FirebaseLanguageIdentification internal constructor() {

    /** A language code such as "en", or "und" when no language is recognised. */
    fun identifyLanguage(text: String): Task<String> = completeOnMainThread {
        val words = text.lowercase().split(Regex("[^\\p{L}]+"))
        val best = COMMON_WORDS.maxBy { (_, common) -> words.count { it in common } }
        if (words.any { it in best.value }) best.key else "und"
    }

    private companion object {
        val COMMON_WORDS = mapOf(
            "en" to setOf("the", "and", "is", "you", "are", "what", "this", "hello"),
            "fr" to setOf("le", "les", "est", "et", "je", "vous", "bonjour", "merci"),
            "es" to setOf("el", "los", "y", "es", "hola", "gracias", "por", "usted"),
            "de" to setOf("der", "die", "das", "und", "ist", "ich", "nicht", "danke"),
            "it" to setOf("il", "gli", "che", "sono", "ciao", "grazie", "della", "perché"),
            "pt" to setOf("o", "os", "não", "você", "obrigado", "olá", "uma", "com")
        )
    }
}
