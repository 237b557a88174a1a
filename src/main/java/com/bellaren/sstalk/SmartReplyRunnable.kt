/*
 * Runnable that asks the adapter's activity to generate smart replies.
 */
package com.bellaren.sstalk

internal class SmartReplyRunnable(private val adapter: MessageRecyclerAdapter):Runnable {
    override fun run() {
        adapter.activity.generateSmartReply()
    }
}
