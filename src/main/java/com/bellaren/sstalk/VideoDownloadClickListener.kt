/*
 * On tap, starts downloading a video message and then hides the tapped view; it does nothing while
 * messages are being selected.
 */
package com.bellaren.sstalk

import android.view.View
import com.bellaren.sstalk.models.Models

internal class VideoDownloadClickListener(private val adapter: MessageRecyclerAdapter,private val model: Models.MessageModel,private val messageID: String):View.OnClickListener {
    override fun onClick(v: View?) {
        if (adapter.activity.isContextMenuActive) return
        adapter.activity.downloadVideo(model, messageID)
        v?.visibility = View.GONE
    }

}
