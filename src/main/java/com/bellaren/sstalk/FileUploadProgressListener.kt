/*
 * Shows one message's upload progress in the activity and turns the media control into a cancel
 * button. Each progress report updates that message's bar and re-arms the button.
 */
package com.bellaren.sstalk

import android.view.View
import android.widget.ImageView
import com.google.firebase.storage.OnProgressListener
import com.google.firebase.storage.UploadTask

internal class FileUploadProgressListener(
    private val activity: MessageActivity,
    private val messageID: String,
    private val mediaControl: ImageView?,
    private val uploadTask: UploadTask,
    private val position: Int

) : OnProgressListener<UploadTask.TaskSnapshot> {
    override fun onProgress(taskSnapshot: UploadTask.TaskSnapshot) {
        val progress = 100.0 * taskSnapshot.bytesTransferred / taskSnapshot.totalByteCount
        if (activity.CircularProgressBarsAt.containsKey(messageID)) {
            // Below 5 percent the bar spins indeterminately, and from 5 on it shows the real
            // value; for example, 4.9 truncates to 4 and still spins.
            if (progress.toInt() < 5) activity.CircularProgressBarsAt[messageID]?.run {
                indeterminateMode = true
            }
            else activity.CircularProgressBarsAt[messageID]?.run {
                indeterminateMode = false
            }
            activity.CircularProgressBarsAt[messageID]?.progress = progress.toFloat()
        }
        mediaControl?.visibility = View.VISIBLE
        mediaControl?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View) {
                // Each report replaces the click handler, which keeps that report's progress. At
                // 100 or more a tap is ignored; otherwise it cancels the upload and redraws the
                // row.
                if (progress >= 100)
                    return
                uploadTask.cancel()
                mediaControl.setImageResource(R.drawable.ic_play_white)
                try {
                    activity.adapter.notifyItemChanged(position)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    activity.adapter.notifyDataSetChanged()
                }
            }
        })


    }


}
