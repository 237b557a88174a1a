/*
 * On tap, opens a video message's local file through a video intent. Taps are ignored during
 * message selection, and a toast is shown when no local file is found.
 */
package com.bellaren.sstalk

import android.view.View
import com.bellaren.sstalk.models.Models
import com.bellaren.sstalk.utils.utils
import java.io.File

internal class VideoPlayClickListener(private val adapter: MessageRecyclerAdapter,private val model: Models.MessageModel):View.OnClickListener {
    override fun onClick(v: View?) {
        if (adapter.activity.isContextMenuActive) return
        if(model.file_local_path.isNotEmpty() && File(model.file_local_path).exists()){
            utils.startVideoIntent(adapter.activity.context,model.file_local_path)
        }else {
            utils.toast(adapter.activity.context, "File not found on the device")
        }
    }
}
