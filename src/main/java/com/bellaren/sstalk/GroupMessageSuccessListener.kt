/*
 * After a group message is written for one member, records its status for that member and sets
 * that member's last-message entry for the group, with the group conversation type.
 */
package com.bellaren.sstalk

import android.widget.TextView
import com.bellaren.sstalk.models.Models
import com.bellaren.sstalk.utils.FirebaseUtils
import com.google.android.gms.tasks.OnSuccessListener

internal class GroupMessageSuccessListener(
    private val memberID: String,
    private val activity: MessageActivity,
    private val messageID: String,
    private val messageModel: Models.MessageModel
) :
    OnSuccessListener<Void> {
    override fun onSuccess(v: Void?) {
        FirebaseUtils.setMessageStatusToDB(
            messageID,
            memberID,
            activity.targetUid,
            false,
            false,
            activity.nameOrNumber
        )
        // When the activity has no nameOrNumber, the text shown in the target name view is stored
        // instead.
        FirebaseUtils.ref.lastMessage(memberID).child(activity.targetUid).setValue(
            Models.LastMessageDetail(
                type = FirebaseUtils.KEY_CONVERSATION_GROUP,
                nameOrNumber = if (activity.nameOrNumber.isNotEmpty()) activity.nameOrNumber else activity.findViewById<TextView>(R.id.target_name_textview).text.toString()
            )
        )

    }

}
