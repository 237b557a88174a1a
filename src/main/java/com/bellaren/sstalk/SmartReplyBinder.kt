/*
 * Binds one smart reply suggestion to a list row: the row shows its text, and a tap on the text or
 * the row puts that text into the message input, pressing send as well when the tap-to-reply
 * preference is on.
 */
package com.bellaren.sstalk

import android.view.View
import android.widget.TextView
import com.bellaren.sstalk.utils.Pref
import com.google.firebase.ml.naturallanguage.smartreply.SmartReplySuggestion
import com.stfalcon.chatkit.messages.MessageInput

internal class SmartReplyBinder(private val listener: SmartReplySuccessListener) : (View, Int, SmartReplySuggestion) -> Unit {
    override fun invoke(itemView: View, pos: Int, item: SmartReplySuggestion) {
        val suggestionText = item.text
        itemView.findViewById<TextView>(R.id.item_text).text = suggestionText
        // The text view and the whole row get the same handler, because a clickable text view
        // takes its own taps; this way a tap on any part of the row acts the same.
        itemView.findViewById<TextView>(R.id.item_text).setOnClickListener {
            listener.activity.findViewById<MessageInput>(R.id.messageInputField).inputEditText.setText(suggestionText)
            // The preference is read on each tap, so changing it works without rebinding;
            // callOnClick fires the input's send button as if pressed.
            if (Pref.isTapToReply(listener.activity.context)) {
                listener.activity.findViewById<MessageInput>(R.id.messageInputField).button.callOnClick()
            }
        }
        itemView.setOnClickListener{
            listener.activity.findViewById<MessageInput>(R.id.messageInputField).inputEditText.setText(suggestionText)
            if (Pref.isTapToReply(listener.activity.context)) {
                listener.activity.findViewById<MessageInput>(R.id.messageInputField).button.callOnClick()
            }
        }

    }
}
