// Stand-in for Firebase ML Kit's FirebaseTranslator: no model is shipped, so "translating" marks the
// text with the target language's code.
package com.google.firebase.ml.naturallanguage.translate

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.ml.common.modeldownload.FirebaseModelManager
import com.google.firebase.ml.naturallanguage.completeOnMainThread

class FirebaseTranslator internal constructor(private val options: FirebaseTranslatorOptions) {

    /** The text marked with the target language, e.g. "[fr] " + text. */
    fun translate(text: String): Task<String> = completeOnMainThread {
        "[" + FirebaseTranslateLanguage.languageCodeForLanguage(options.targetLanguage) + "] " + text
    }

    /** Records the target language's model as downloaded. */
    fun downloadModelIfNeeded(): Task<Void> {
        val manager = FirebaseModelManager.getInstance()
        val source = TaskCompletionSource<Void>()
        Handler(Looper.getMainLooper()).post {
            manager.markDownloaded(options.targetLanguage)
            source.setResult(null)
        }
        return source.task
    }
}
