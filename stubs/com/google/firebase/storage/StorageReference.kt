// Stand-in for Firebase Storage's StorageReference: a file path inside the local storage folder.
package com.google.firebase.storage

import android.content.ContentResolver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream

class StorageReference internal constructor(private val storage: FirebaseStorage, private val path: String) {

    private val file: File
        get() = File(storage.root, path)

    fun child(path: String): StorageReference =
        StorageReference(storage, (this.path.split('/') + path.split('/')).filter { it.isNotEmpty() }.joinToString("/"))

    /** Copies the content at [uri] here on a background thread. */
    fun putFile(uri: Uri): UploadTask {
        val task = UploadTask()
        task.start(file, { sizeOf(uri) }, { open(uri) })
        return task
    }

    /** Copies the stored file to [destination] on a background thread. */
    fun getFile(destination: File): FileDownloadTask {
        val source = file
        val task = FileDownloadTask()
        task.start(destination, { source.length() }, {
            if (!source.isFile) throw FileNotFoundException("Object does not exist at location: $path")
            FileInputStream(source)
        })
        return task
    }

    /** A file:// Uri of the stored file; fails when there is no such file. */
    val downloadUrl: Task<Uri>
        get() {
            val stored = file
            val exists = stored.isFile
            val source = TaskCompletionSource<Uri>()
            Handler(Looper.getMainLooper()).post {
                if (exists) source.setResult(Uri.fromFile(stored))
                else source.setException(FileNotFoundException("Object does not exist at location: $path"))
            }
            return source.task
        }

    private fun isFileUri(uri: Uri): Boolean = uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE

    private fun open(uri: Uri): InputStream =
        if (isFileUri(uri)) FileInputStream(checkNotNull(uri.path) { "No path in $uri" })
        else storage.app.contentResolver.openInputStream(uri) ?: throw FileNotFoundException("Cannot open $uri")

    private fun sizeOf(uri: Uri): Long =
        if (isFileUri(uri)) File(checkNotNull(uri.path) { "No path in $uri" }).length()
        else storage.app.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
}
