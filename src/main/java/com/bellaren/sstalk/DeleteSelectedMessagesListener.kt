package com.bellaren.sstalk

import android.content.DialogInterface
import androidx.appcompat.view.ActionMode
import com.bellaren.sstalk.utils.FirebaseUtils
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
import com.stfalcon.chatkit.messages.MessageInput

internal class DeleteSelectedMessagesListener(
    private val activity: MessageActivity,
    private val actionMode: ActionMode?
) : DialogInterface.OnClickListener {
    override fun onClick(p0: DialogInterface?, p1: Int) {
        val msgList = activity.selectedMessageIDs
        // Only the removal at the last index shows the snackbar and refreshes the last message.
        // That runs on success or failure alike. With an empty selection lastIndex is -1, so nothing runs.
        val lastIndex = activity.selectedMessageIDs.size - 1
        msgList.forEachIndexed { index, messageID ->
            FirebaseUtils.ref.getChatRef(activity.myUID, activity.targetUid)
                .child(messageID).removeValue()
                .addOnCompleteListener(object : OnCompleteListener<Void> {
                    override fun onComplete(task: Task<Void>) {
                        if (index == lastIndex) {
                            Snackbar.make(
                                activity.findViewById<MessageInput>(R.id.messageInputField),
                                "Message deleted",
                                Snackbar.LENGTH_SHORT
                            ).show()
                            activity.updateLastMessage()
                        }
                    }
                })
        }
        // Ends selection mode at once, without waiting for the removals.
        actionMode?.finish()
    }

}
