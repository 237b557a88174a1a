/*
 * Runs after a message write succeeds for the sender. It records the message's status through
 * FirebaseUtils and stores the conversation as the sender's last message with the target. When no
 * name or number is known, it also fills that entry from the target user's stored phone.
 */
package com.bellaren.sstalk

import com.bellaren.sstalk.models.Models
import com.bellaren.sstalk.utils.FirebaseUtils
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

internal class AddMessageToMyNodeListener(
    private val activity: MessageActivity,
    private val messageID: String
) :
    OnSuccessListener<Void> {
    override fun onSuccess(v: Void?) {
        FirebaseUtils.setMessageStatusToDB(
            messageID,
            activity.myUID,
            activity.targetUid,
            true,
            true,
            activity.nameOrNumber
        )
        FirebaseUtils.ref.lastMessage(activity.myUID).child(activity.targetUid).setValue(
            Models.LastMessageDetail(
                type = activity.targetType,
                nameOrNumber = activity.nameOrNumber
            )
        )
        // The phone lookup is asynchronous, so the last-message entry first holds the empty
        // nameOrNumber. It is overwritten only if the phone node exists, and a cancelled read
        // leaves it empty.
        if (activity.nameOrNumber.isEmpty()) {
            FirebaseUtils.ref.user(activity.targetUid).child(FirebaseUtils.KEY_PHONE)
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onCancelled(p0: DatabaseError) {}

                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        val phone = dataSnapshot.getValue(String::class.java)
                        if (dataSnapshot.exists())
                            FirebaseUtils.ref.lastMessage(activity.myUID).child(activity.targetUid)
                                .child("nameOrNumber").setValue(phone)
                    }
                })
        }
        print("Message sent to ${activity.targetUid}")
    }
}
