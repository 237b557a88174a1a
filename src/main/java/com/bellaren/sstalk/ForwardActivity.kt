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
        FirebaseUtils.ref.lastMessage(FirebaseUtils.uid).addListenerForSingleValueEvent(this)
    }

    override fun onDataChange(snapshot: DataSnapshot) {
        val conversations = snapshot.children.mapNotNull { child ->
            child.getValue(Models.LastMessageDetail::class.java)?.let { child.key!! to it }
        }
        findViewById<RecyclerView>(R.id.chat_forward_list)
            .setCustomAdapter(this, conversations, R.layout.item_forward) { row, _, (uid, detail) ->
                val name = row.findViewById<TextView>(R.id.chat_forward_name)
                if (detail.type == FirebaseUtils.KEY_CONVERSATION_GROUP) FirebaseUtils.setGroupName(uid, name)
                else name.text = utils.getNameFromNumber(this, detail.nameOrNumber)
                row.setOnClickListener {
                    startActivity(
                        Intent(this, MessageActivity::class.java)
                            .putExtra(FirebaseUtils.KEY_UID, uid)
                            .putExtra("name_or_number", detail.nameOrNumber)
                            .putExtra("target_type", detail.type)
                            .putExtra("msg_model", intent.getSerializableExtra("msg_model"))
                    )
                    finish()
                }
            }
    }

    override fun onCancelled(error: DatabaseError) {}
}
