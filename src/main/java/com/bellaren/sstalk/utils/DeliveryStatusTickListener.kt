/*
 * Shows the send state of one message as an icon: each snapshot of a message status record picks
 * read, delivered or sent, checked in that order. A missing record shows the pending icon. The
 * same listener serves two kinds of view, told apart by view id.
 */
package com.bellaren.sstalk.utils

import android.widget.ImageView
import com.bellaren.sstalk.R
import com.bellaren.sstalk.models.Models
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class DeliveryStatusTickListener internal constructor(private val messageStatusImageView: ImageView) :
    ValueEventListener {

    override fun onDataChange(dataSnapshot: DataSnapshot) {

        // Only the view with this id gets the green and tick icons; any other view gets the round
        // set.
        val isOutgoing = messageStatusImageView.id == R.id.message_status_image_view

        if (dataSnapshot.exists()) {

            // Read wins over delivered, so a record with both flags true shows the read icon, and
            // the early return keeps the later checks from overwriting it.
            if (dataSnapshot.getValue(Models.MessageStatus::class.java)!!.read) {
                messageStatusImageView.setImageResource(if (isOutgoing) R.drawable.ic_read_green else R.drawable.ic_read_round)
                return
            }

            if (dataSnapshot.getValue(Models.MessageStatus::class.java)!!.delivered) {
                messageStatusImageView.setImageResource(if (isOutgoing) R.drawable.ic_delivered_tick else R.drawable.ic_delivered_round)
                return
            }

            // Reached only when the record exists but neither flag is true.
            messageStatusImageView.setImageResource(if (isOutgoing) R.drawable.ic_tick_sent_grey_24dp else R.drawable.ic_sent_round)
        }
        else{
            messageStatusImageView.setImageResource(R.drawable.ic_message_pending_gray_24dp)
        }
    }

    override fun onCancelled(p0: DatabaseError) {

    }
}
