// Stand-in for Firebase ML Kit's FirebaseTranslatorOptions: the source and target languages of a
// translator.
package com.google.firebase.ml.naturallanguage.translate

class FirebaseTranslatorOptions private constructor(
    internal val sourceLanguage: Int,
    internal val targetLanguage: Int
) {
    class Builder {
        private var sourceLanguage: Int? = null
        private var targetLanguage: Int? = null

        fun setSourceLanguage(language: Int): Builder {
            sourceLanguage = language
            return this
        }

        fun setTargetLanguage(language: Int): Builder {
            targetLanguage = language
            return this
        }

        fun build(): FirebaseTranslatorOptions = FirebaseTranslatorOptions(
            checkNotNull(sourceLanguage) { "Source language not set" },
            checkNotNull(targetLanguage) { "Target language not set" }
        )
    }
}
