/*
 * Picasso callback for an image message. On success it hides the holder's spinner and asks the
 * activity to save the loaded bitmap under the message's URL and ID. On error it keeps the spinner
 * only while an upload for that message is still in progress. It also makes the retry view report
 * that the image may have been deleted.
 */
package com.bellaren.sstalk

import android.util.Log
import android.view.View
import com.bellaren.sstalk.models.Models
import com.bellaren.sstalk.utils.utils
import com.bellaren.sstalk.views.Holders
import com.squareup.picasso.Callback

internal class ImageLoadCallback(private val activity: MessageActivity,
                                 private val holder: Holders.MyImageMsgHolder,
                                 private val model: Models.MessageModel,
                                 private val messageID: String) : Callback {
    override fun onSuccess() {
        holder.progressBar.visibility = View.GONE
        activity.saveBitmapFromPicasso(
            model.message.toString(),
            messageID,
            true
        )
    }

    override fun onError(e: Exception) {
        // Only an explicit false hides the spinner; true or a missing entry (null) leaves it
        // visible.
        holder.progressBar.visibility =
            if (activity.isUploading[messageID] == false) View.GONE else View.VISIBLE
        Log.d("MessageActivity", "onError: img url failed to load")
        holder.tapToRetry.setOnClickListener {
            // if image is not loaded successfully it might have been deleted.
            if (activity.isContextMenuActive) return@setOnClickListener
            holder.tapToRetry.visibility = View.GONE
            utils.longToast(activity.context, "Image might be deleted.")
        }
    }
}
