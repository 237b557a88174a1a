/*
 * Hides the video download progress bar when the download task is cancelled; a null bar is
 * ignored.
 */
package com.bellaren.sstalk

import android.view.View
import com.google.android.gms.tasks.OnCanceledListener
import com.mikhaellopez.circularprogressbar.CircularProgressBar

internal class DownloadVideoCancelListener(
    private val progressBar: CircularProgressBar?
) : OnCanceledListener {
    override fun onCanceled() {
        progressBar?.visibility = View.GONE
    }
}
