/*
 * Handles a tap on an audio message's play control: if the given file exists, it plays the model's
 * local path; otherwise it asks the activity to download the audio for this message ID.
 */
package com.bellaren.sstalk

import android.view.View
import com.bellaren.sstalk.models.Models
import java.io.File

internal class AudioPlayClickListener(private val adapter: MessageRecyclerAdapter,private val audioFile: File,private val model: Models.MessageModel,private val messageID: String):View.OnClickListener {
    override fun onClick(v: View?) {
        if (audioFile.exists())
            adapter.activity.playAudio(model.file_local_path)
        else adapter.activity.downloadAudio(
            model,
            messageID
        )

    }

}
