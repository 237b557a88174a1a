/*
 * Turns a finished upload into a request for its download URL. A failed upload rethrows its
 * exception, so the chained task fails too.
 */
package com.bellaren.sstalk

import android.net.Uri
import android.util.Log
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask

class UploadThumbnailContinuation(private val storageRef: StorageReference) : Continuation<UploadTask.TaskSnapshot, Task<Uri>> {
    override fun then(task: Task<UploadTask.TaskSnapshot>): Task<Uri> {
        if (!task.isSuccessful) task.exception?.let { throw it }

        // Integer division logs whole KiB, so 2500 bytes shows as 2.
        Log.d("FirebaseUtils", "uploadedImage: size = ${task.result!!.bytesTransferred / 1024}")
        return storageRef.downloadUrl
    }
}
