/*
 * Lists the user's conversations once, so that forwarded messages can be sent to one of them. It
 * reads the user's last-message node a single time and builds one text row per entry, keyed by the
 * conversation's uid. Group rows get their name from the group record, and other rows get a
 * contact name for the stored number. A tap starts MessageActivity with this activity's own
 * extras, which carry "msg_model", plus the chosen target. The screen then closes.
 */
package com.bellaren.sstalk

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.bellaren.sstalk.models.Models
import com.bellaren.sstalk.utils.FirebaseUtils
import com.bellaren.sstalk.utils.setCustomAdapter
import com.bellaren.sstalk.utils.utils
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

/**
 * Lists the user's conversations; a tap opens the chosen one with the messages in "msg_model"
 * (an ArrayList of Models.MessageModel), which MessageActivity sends.
 */
class ForwardActivity : AppCompatActivity(), ValueEventListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forward)
        // A single-value read loads the list once, so later changes to the node do not rebuild it
        // and no listener has to be removed.
        FirebaseUtils.ref.lastMessage(FirebaseUtils.uid).addListenerForSingleValueEvent(this)
    }

    override fun onDataChange(snapshot: DataSnapshot) {
        // Each child's key becomes the conversation uid passed on below. A child whose value does
        // not parse as a LastMessageDetail makes the !! throw.
        val conversations = snapshot.children.map { it.key!! to it.getValue(Models.LastMessageDetail::class.java)!! }
        findViewById<RecyclerView>(R.id.chat_forward_list)
            .setCustomAdapter(this, conversations, R.layout.item_forward) { row, _, (uid, detail) ->
                if (detail.type == FirebaseUtils.KEY_CONVERSATION_GROUP) FirebaseUtils.setGroupName(uid, row as TextView)
                else (row as TextView).text = utils.getNameFromNumber(this, detail.nameOrNumber)
                // putExtras(intent) copies every extra this screen received, so the forwarded
                // messages reach the chat without being read here.
                row.setOnClickListener {
                    // The extras handed here ("msg_model") go on to the chosen chat.
                    startActivity(
                        Intent(this, MessageActivity::class.java).putExtras(intent)
                            .putExtra(FirebaseUtils.KEY_UID, uid)
                            .putExtra("name_or_number", detail.nameOrNumber)
                            .putExtra("target_type", detail.type)
                    )
                    // Finishing means that going back from the chat skips this picker.
                    finish()
                }
            }
    }

    /**
     * On a read error nothing is bound, so the list stays empty.
     */
    override fun onCancelled(error: DatabaseError) {}
}
