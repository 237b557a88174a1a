// Stand-in for Firebase Storage: the bucket is the running Application's filesDir/storage folder.
package com.google.firebase.storage

import android.app.ActivityThread
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.File
import java.io.FileNotFoundException

class FirebaseStorage private constructor(private val root: File) {

    val reference: StorageReference
        get() = StorageReference(root)

    /** Accepts a download URL given by [StorageReference.downloadUrl]. */
    fun getReferenceFromUrl(url: String): StorageReference {
        val uri = Uri.parse(url)
        val file = File(uri.path ?: "").canonicalFile
        require(uri.scheme == "file" && file.path.startsWith(root.canonicalPath + File.separator)) { "Not a storage URL: $url" }
        return StorageReference(file)
    }

    companion object {
        fun getInstance() = FirebaseStorage(File(ActivityThread.currentApplication().filesDir, "storage"))
    }
}

/** A file in the storage folder. */
class StorageReference internal constructor(private val file: File) {

    fun child(path: String) = StorageReference(File(file, path))

    /** Copies the local file at the file:// [uri] here on a background thread. */
    fun putFile(uri: Uri) = UploadTask().also { it.start(File(uri.path!!), file) }

    /** Copies the stored file to [destination] on a background thread. */
    fun getFile(destination: File) = FileDownloadTask().also { it.start(file, destination) }

    /** A file:// Uri of the stored file; fails when there is no such file. */
    val downloadUrl: Task<Uri>
        get() {
            val source = TaskCompletionSource<Uri>()
            val exists = file.isFile
            Handler(Looper.getMainLooper()).post {
                if (exists) source.setResult(Uri.fromFile(file))
                else source.setException(FileNotFoundException("Object does not exist at location: $file"))
            }
            return source.task
        }
}
