/*
 * Updates the video download bar with the percentage of bytes received on each progress report.
 */
package com.bellaren.sstalk

import com.google.firebase.storage.FileDownloadTask
import com.google.firebase.storage.OnProgressListener
import com.mikhaellopez.circularprogressbar.CircularProgressBar

internal class DownloadVideoProgressListener(
    private val progressBar: CircularProgressBar?

) : OnProgressListener<FileDownloadTask.TaskSnapshot> {
    override fun onProgress(taskSnapshot: FileDownloadTask.TaskSnapshot) {
        // Multiplying by 100.0 first keeps the division in Double, so 512 of 2048 bytes gives
        // 25.0.
        val progress = 100.0 * taskSnapshot.bytesTransferred / taskSnapshot.totalByteCount
        progressBar?.progress = progress.toFloat()
    }

}
