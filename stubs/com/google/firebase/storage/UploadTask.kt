// Stand-in for Firebase Storage's UploadTask: a copy of local content into the storage folder.
package com.google.firebase.storage

class UploadTask internal constructor() : StorageTask<UploadTask.TaskSnapshot>() {

    class TaskSnapshot(val bytesTransferred: Long, val totalByteCount: Long)

    override fun snapshotOf(bytesTransferred: Long, totalByteCount: Long): TaskSnapshot =
        TaskSnapshot(bytesTransferred, totalByteCount)
}
