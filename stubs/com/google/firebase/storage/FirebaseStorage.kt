// Stand-in for Firebase Storage: the bucket is a local folder, the application's filesDir/"storage",
// one per running Application.
package com.google.firebase.storage

import android.app.ActivityThread
import android.app.Application
import android.net.Uri
import java.io.File

class FirebaseStorage private constructor(internal val app: Application) {

    internal val root: File = File(app.filesDir, "storage")

    @get:JvmName("getRootReference")
    val reference: StorageReference
        get() = StorageReference(this, "")

    fun getReference(): StorageReference = reference

    /** Accepts a download URL given by [StorageReference.downloadUrl]. */
    fun getReferenceFromUrl(url: String): StorageReference {
        val uri = Uri.parse(url)
        val path = uri.path
        require(uri.scheme == "file" && path != null) { "Not a storage URL: $url" }
        val rootPath = root.canonicalPath
        val filePath = File(path).canonicalPath
        require(filePath.startsWith(rootPath + File.separator)) { "Not a storage URL: $url" }
        return StorageReference(this, filePath.substring(rootPath.length + 1).replace(File.separatorChar, '/'))
    }

    companion object {
        private var instance: FirebaseStorage? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseStorage {
            val app = checkNotNull(ActivityThread.currentApplication()) { "No running Application" }
            val current = instance
            if (current != null && current.app === app) return current
            return FirebaseStorage(app).also { instance = it }
        }
    }
}
