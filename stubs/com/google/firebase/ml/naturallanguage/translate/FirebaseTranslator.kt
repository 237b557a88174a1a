// Stand-in for Firebase ML Kit translation: no model is shipped, so "translating" marks the text with the target language.
package com.google.firebase.ml.naturallanguage.translate

import com.google.android.gms.tasks.Task
import com.google.firebase.ml.common.modeldownload.FirebaseModelManager
import com.google.firebase.ml.naturallanguage.completeOnMainThread

class FirebaseTranslator internal constructor(private val options: FirebaseTranslatorOptions) {

    /** The text marked with the target language, e.g. "[fr] " + text. */
    fun translate(text: String): Task<String> = completeOnMainThread {
        "[" + FirebaseTranslateLanguage.languageCodeForLanguage(options.targetLanguage) + "] " + text
    }

    /** Records the source and target languages' models as downloaded. */
    fun downloadModelIfNeeded(): Task<Void> {
        val manager = FirebaseModelManager.getInstance()
        return completeOnMainThread {
            manager.languages.add(options.sourceLanguage)
            manager.languages.add(options.targetLanguage)
            null
        }
    }
}

class FirebaseTranslatorOptions private constructor(internal val sourceLanguage: Int, internal val targetLanguage: Int) {
    class Builder {
        private var sourceLanguage = FirebaseTranslateLanguage.EN
        private var targetLanguage = FirebaseTranslateLanguage.EN

        fun setSourceLanguage(language: Int): Builder {
            sourceLanguage = language
            return this
        }

        fun setTargetLanguage(language: Int): Builder {
            targetLanguage = language
            return this
        }

        fun build() = FirebaseTranslatorOptions(sourceLanguage, targetLanguage)
    }
}

class FirebaseTranslateRemoteModel(val language: Int)

/** The languages the stand-in knows, as Int constants, and their codes. */
object FirebaseTranslateLanguage {
    const val EN = 11

    private val CODES = mapOf(9 to "de", EN to "en", 13 to "es", 17 to "fr", 28 to "it", 42 to "pt")

    fun languageForLanguageCode(code: String): Int? = CODES.entries.firstOrNull { it.value == code.lowercase() }?.key

    /** "" when not supported. */
    fun languageCodeForLanguage(language: Int): String = CODES[language] ?: ""

    fun getAllLanguages(): Set<Int> = CODES.keys
}
