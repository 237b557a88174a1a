// Stand-in for Firebase ML Kit's FirebaseModelManager: remembers which translation models were
// "downloaded", per running Application.
package com.google.firebase.ml.common.modeldownload

import android.app.ActivityThread
import android.app.Application
import com.google.android.gms.tasks.Task
import com.google.firebase.ml.naturallanguage.completeOnMainThread
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateRemoteModel

class FirebaseModelManager private constructor(private val app: Application?) {

    private val languages = LinkedHashSet<Int>()

    @Synchronized
    internal fun markDownloaded(language: Int) {
        languages.add(language)
    }

    @Synchronized
    private fun downloadedLanguages(): List<Int> = languages.toList()

    /** The models of [cls] downloaded so far (translation models only). */
    fun <T : Any> getDownloadedModels(cls: Class<T>): Task<Set<T>> = completeOnMainThread {
        downloadedLanguages().map { FirebaseTranslateRemoteModel(it) }
            .filter { cls.isInstance(it) }
            .map { cls.cast(it) }
            .toSet()
    }

    companion object {
        private var instance: FirebaseModelManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseModelManager {
            val app = ActivityThread.currentApplication()
            val current = instance
            if (current != null && current.app === app) return current
            return FirebaseModelManager(app).also { instance = it }
        }
    }
}
