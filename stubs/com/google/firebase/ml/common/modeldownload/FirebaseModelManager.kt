// Stand-in for Firebase ML Kit's FirebaseModelManager: the translation models "downloaded" in the running Application.
package com.google.firebase.ml.common.modeldownload

import android.app.ActivityThread
import android.app.Application
import com.google.android.gms.tasks.Task
import com.google.firebase.ml.naturallanguage.completeOnMainThread
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateRemoteModel

class FirebaseModelManager private constructor(private val app: Application) {

    /** Only read and written on the main thread. */
    internal val languages = LinkedHashSet<Int>()

    fun getDownloadedModels(cls: Class<FirebaseTranslateRemoteModel>): Task<Set<FirebaseTranslateRemoteModel>> =
        completeOnMainThread { languages.map(::FirebaseTranslateRemoteModel).toSet() }

    companion object {
        private var instance: FirebaseModelManager? = null

        @Synchronized
        fun getInstance(): FirebaseModelManager {
            val app = ActivityThread.currentApplication()
            if (instance?.app !== app) instance = FirebaseModelManager(app)
            return instance!!
        }
    }
}
