/*
 * Turns a finished upload into a request for the stored file's download URL, chaining the two
 * tasks.
 */
package com.bellaren.sstalk

import android.net.Uri
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask

internal class DownloadUrlContinuation(
    private val ref: StorageReference
) : Continuation<UploadTask.TaskSnapshot, Task<Uri>> {
    @Throws(Exception::class)
    override fun then(task: Task<UploadTask.TaskSnapshot>): Task<Uri> {
        // A failed upload rethrows its exception, which fails the chained task; with no exception
        // attached, the URL request still runs.
        if (!task.isSuccessful) {
            task.exception?.let {
                throw it
            }
        }
        // Continue with the task to get the download URL
        return ref.downloadUrl
    }
}
