/*
 * Hides the audio download progress bar when the download task completes, on success or failure
 * alike, since the task result is never inspected.
 */
package com.bellaren.sstalk

import android.view.View
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.storage.FileDownloadTask
import com.mikhaellopez.circularprogressbar.CircularProgressBar

internal class DownloadAudioCompleteListener(
    private val progressBar: CircularProgressBar?
) : OnCompleteListener<FileDownloadTask.TaskSnapshot> {
    override fun onComplete(p0: Task<FileDownloadTask.TaskSnapshot>) {
        progressBar?.visibility = View.GONE
    }

}
