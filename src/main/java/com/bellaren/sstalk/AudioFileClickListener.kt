/*
 * Handles a tap on an audio message: it plays the file at the model's local path if that file
 * exists on disk, and otherwise asks the activity to download it.
 */
package com.bellaren.sstalk

import android.view.View
import com.bellaren.sstalk.models.Models
import java.io.File

internal class AudioFileClickListener(private val adapter: MessageRecyclerAdapter,private val model: Models.MessageModel, private val messageID: String):View.OnClickListener {
    override fun onClick(v: View?) {
        if (File(model.file_local_path).exists())
            adapter.activity.playAudio(model.file_local_path)
        else adapter.activity.downloadAudio(model, messageID)
    }

}
