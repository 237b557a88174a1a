/*
 * Runnable that makes the activity's smart reply scroll panel visible when run.
 */
package com.bellaren.sstalk

import android.view.View
import androidx.core.widget.NestedScrollView

internal class ShowSmartReplyRunnable(private val listener: MessageScrollListener):Runnable {
    override fun run() {
        listener.activity.findViewById<NestedScrollView>(R.id.smart_reply_root_layout)
            .visibility =
            View.VISIBLE
    }
}
