/*
 * Builds a chat list preview from a snapshot of messages: the last child becomes the preview,
 * group event types get fixed notices, and media types get short labels. For the current user's
 * own messages it shows the status icon and hands the message key to
 * FirebaseUtils.setDeliveryStatusTick. For other messages the icon is hidden.
 */
package com.bellaren.sstalk.utils

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bellaren.sstalk.models.Models
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class LastMessageListener(
    private val textView: TextView,
    private val messageStatusImageView: ImageView,
    private val targetUID: String
) : ValueEventListener {


    override fun onDataChange(dataSnapshot: DataSnapshot) {

        // With no messages the preview is emptied and hidden, and the status icon is left as it
        // was.
        if (dataSnapshot.exists().not()) {
            textView.text = ""
            textView.visibility = View.GONE
            return
        }

        var model: Models.MessageModel? = null
        var lastMessageKey: String = ""

        // Only the values from the final child survive the loop, so the preview follows whatever
        // child comes last in the snapshot's order.
        for (child in dataSnapshot.children) {
            model = child.getValue(Models.MessageModel::class.java)
            lastMessageKey = child.key!!
        }

        // The previous preview is cleared first, so the check below sees only an event text.
        textView.text = ""
        // if last message is a special event type (left / added / created / removed)
        if (model?.messageType == FirebaseUtils.EVENT_TYPE_LEFT) {
            textView.text = "❗ A member left"
        } else if (model?.messageType == FirebaseUtils.EVENT_TYPE_ADDED) {
            textView.text = "❗ A new member was added"
        } else if (model?.messageType == FirebaseUtils.EVENT_TYPE_CREATED) {
            textView.text = "❗ Group was created"
        } else if (model?.messageType == FirebaseUtils.EVENT_TYPE_REMOVED) {
            textView.text = "❗ A member was removed"
        }


        // if message is already shown (member was added / created etc.. )
        // then return
        if (textView.text.isNotEmpty())
            return

        if (dataSnapshot.exists()) {

            // Plain text is set first and then replaced below for image, video, audio and location
            // types; any other type keeps the message text.
            textView.text = model?.message
            textView.visibility = View.VISIBLE

            // Only messages sent by the current user show a status tick, looked up by targetUID
            // and the last message key.
            if (model?.from == FirebaseUtils.uid) {
                messageStatusImageView.visibility = View.VISIBLE
                FirebaseUtils.setDeliveryStatusTick(targetUID, lastMessageKey, messageStatusImageView)
            } else {
                messageStatusImageView.visibility = View.GONE
            }

            when {
                model?.messageType == "image" -> {
                    textView.text = "🖼 Image"
                }
                model?.messageType == "video" -> {
                    textView.text = "🎥 Video"
                }
                model?.messageType == "audio" -> {
                    textView.text = "🎵 Audio"
                }
                model?.messageType == "location" -> {
                    // A location shows its caption, or the word Location when the caption is null
                    // or empty, so caption "Cafe" gives "📌 Cafe".
                    textView.text = "📌 ${if (model.caption.isNullOrEmpty()) " Location" else model.caption}"
                }
            }


        }

    }

    override fun onCancelled(databaseError: DatabaseError) {

    }

}
