/*
 * Handles a tap on an audio message's upload control by passing the file to the activity's upload
 * call, tagged with the type "audio".
 */
package com.bellaren.sstalk

import android.view.View
import android.widget.Toast
import com.bellaren.sstalk.models.Models
import java.io.File

internal class AudioUploadClickListener(
    private val adapter: MessageRecyclerAdapter,
    private val audioFile: File,
     private val messageID: String, private val model: Models.MessageModel
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The check runs before the upload, so a missing file gets a short toast instead of
        // reaching the upload call.
        if (!audioFile.exists()) {
            Toast.makeText(adapter.activity, "File does not exist on this device", Toast.LENGTH_SHORT).show()
            return
        }
        adapter.activity.uploadFile(messageID,  audioFile, model.file_local_path,"audio", false)
    }

}
