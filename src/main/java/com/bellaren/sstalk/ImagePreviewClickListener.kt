package com.bellaren.sstalk

import android.view.View
import com.bellaren.sstalk.models.Models
import org.jetbrains.anko.intentFor

/**
 * OnClickListener which is called when the imageView of an image message is clicked.
 *
 * @param model: The model about that imageView
 * It will help in sending path to ImagePreviewActivity activity
 */
internal class ImagePreviewClickListener(private val adapter: MessageRecyclerAdapter,private val model: Models.MessageModel):View.OnClickListener {
    override fun onClick(v: View?) {
        // Taps do nothing while the contextual mode is active.
        if (!adapter.activity.isContextMenuActive) {
            // The model, the remote path and the local path go in as the msg_model, path and
            // local_path extras.
            adapter.activity.startActivity(adapter.activity.intentFor<ImagePreviewActivity>(
                "msg_model" to model,
                "path" to model.message.toString(),
                "local_path" to model.file_local_path.toString()
            ))
        }
    }
}
