// Stand-in for Firebase Storage's FileDownloadTask: a copy of a stored file to a local file.
package com.google.firebase.storage

class FileDownloadTask internal constructor() : StorageTask<FileDownloadTask.TaskSnapshot>() {

    class TaskSnapshot(val bytesTransferred: Long, val totalByteCount: Long)

    override fun snapshotOf(bytesTransferred: Long, totalByteCount: Long): TaskSnapshot =
        TaskSnapshot(bytesTransferred, totalByteCount)
}
