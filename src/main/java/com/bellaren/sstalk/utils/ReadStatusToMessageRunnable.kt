/*
 * Marks one message as read and delivered in the message status record kept for the current user
 * and targetUID, as a Runnable that a caller can schedule.
 */
package com.bellaren.sstalk.utils

import android.util.Log

class ReadStatusToMessageRunnable(
    private val targetUID: String,
    private val messageID: String
) : Runnable {

    override fun run() {

        Log.d(
            "FirebaseUtils",
            "setReadStatusToMessage: setting read status to  -> $targetUID as  $messageID after 1 sec delay"
        )

        FirebaseUtils.ref.messageStatus(
            FirebaseUtils.uid,
            targetUID,
            messageID
        ).child("read").setValue(true)

        // The two flags are written as separate calls, so for a moment read can be true while
        // delivered is not; the tick listener checks read first either way.
        FirebaseUtils.ref.messageStatus(
            FirebaseUtils.uid,
            targetUID,
            messageID
        ).child("delivered").setValue(true)

    }

}
