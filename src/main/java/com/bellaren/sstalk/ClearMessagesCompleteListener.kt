/*
 * Shows a toast saying whether the chat deletion started by ClearMessagesClickListener succeeded,
 * reaching the context through that listener's activity.
 */
package com.bellaren.sstalk

import com.bellaren.sstalk.utils.utils
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

internal class ClearMessagesCompleteListener(private val listener: ClearMessagesClickListener) : OnCompleteListener<Void> {
    override fun onComplete(it: Task<Void>) {
        // Every failed task gets the same failure text, whatever its cause.
        utils.toast(listener.activity.context, if (it.isSuccessful) "Messages cleared"
        else "Failed to clear messages")
    }
}
