// Stand-in for Firebase ML Kit natural language: no model is shipped; its services compute answers from their input.
package com.google.firebase.ml.naturallanguage

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.ml.naturallanguage.languageid.FirebaseLanguageIdentification
import com.google.firebase.ml.naturallanguage.smartreply.FirebaseSmartReply
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslator
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslatorOptions

class FirebaseNaturalLanguage private constructor() {

    val languageIdentification = FirebaseLanguageIdentification()

    val smartReply = FirebaseSmartReply()

    fun getTranslator(options: FirebaseTranslatorOptions) = FirebaseTranslator(options)

    companion object {
        fun getInstance() = FirebaseNaturalLanguage()
    }
}

/** A task completed later on the main thread with what [compute] returns (or throws) there. */
internal fun <T> completeOnMainThread(compute: () -> T?): Task<T> {
    val source = TaskCompletionSource<T>()
    Handler(Looper.getMainLooper()).post {
        try {
            source.setResult(compute())
        } catch (e: Exception) {
            source.setException(e)
        }
    }
    return source.task
}
