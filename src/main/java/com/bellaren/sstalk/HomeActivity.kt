/*
 * Shows the signed-in user's conversation list and keeps it live. On create it asks at once for
 * any missing contacts or storage permission, refreshes the messaging token and subscribes to the
 * user's last-message node. Each change to that node rebuilds the whole adapter from the snapshot.
 * The first time a conversation key is seen, it also starts marking that conversation's incoming
 * messages as delivered, using the deliveredWatched set. Each row fills in its name, picture, last
 * message and mute icon through FirebaseUtils. A tap opens MessageActivity with the three extras
 * it reads.
 */
package com.bellaren.sstalk

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.bellaren.sstalk.models.Models
import com.bellaren.sstalk.utils.FirebaseUtils
import com.bellaren.sstalk.utils.TargetOptionMenuClickListener
import com.bellaren.sstalk.utils.setCustomAdapter
import com.bellaren.sstalk.utils.utils
import com.google.firebase.FirebaseApp
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

/**
 * The launcher: the signed-in user's conversations, a row each.
 */
class HomeActivity : AppCompatActivity(), ValueEventListener {

    // Conversations whose incoming messages are already being marked delivered.
    private val deliveredWatched = HashSet<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // Firebase is initialised before the FirebaseUtils calls below use the database.
        FirebaseApp.initializeApp(this)
        // Contacts give the names, storage keeps picture copies; the user is asked once at launch.
        val missing = arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .filterNot { utils.hasPermission(this, it) }
        // Runtime requests exist only from API 23. Below that, permissions are granted at install,
        // so nothing is asked.
        if (missing.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requestPermissions(missing.toTypedArray(), 131)
        FirebaseUtils.updateToken()
        // A persistent listener fires once with the current data and again on every change, and
        // each call rebuilds the list.
        FirebaseUtils.ref.lastMessage(FirebaseUtils.uid).addValueEventListener(this)
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        val conversations = dataSnapshot.children.map { it.key!! to it.getValue(Models.LastMessageDetail::class.java)!! }
        for ((uid, _) in conversations)
            // HashSet.add returns false for a key it already holds, so setDeliveredStatus runs at
            // most once per conversation while this activity lives. For example, a snapshot with A
            // and B starts both, and a later snapshot with A, B and C starts only C.
            if (deliveredWatched.add(uid)) FirebaseUtils.setDeliveredStatus(uid)
        // A fresh adapter is set on every change instead of the old one being updated.
        findViewById<RecyclerView>(R.id.conversation_list)
            .setCustomAdapter(this, conversations, R.layout.item_conversation, ::bindConversation)
    }

    override fun onCancelled(databaseError: DatabaseError) {}

    private fun bindConversation(row: View, position: Int, conversation: Pair<String, Models.LastMessageDetail>) {
        val (uid, detail) = conversation
        val name = row.findViewById<TextView>(R.id.conversation_name)
        val pic = row.findViewById<ImageView>(R.id.conversation_pic)
        // A group row's name and picture come from the group record. A one-to-one row uses the
        // contact name for the stored number and the target's thumbnail.
        if (detail.type == FirebaseUtils.KEY_CONVERSATION_GROUP) {
            FirebaseUtils.setGroupName(uid, name)
            FirebaseUtils.loadGroupPic(this, uid, pic)
        } else {
            name.text = utils.getNameFromNumber(this, detail.nameOrNumber)
            FirebaseUtils.loadProfileThumbnail(this, uid, pic)
            // Only one-to-one rows give the picture a tap action: the option menu for that person.
            pic.setOnClickListener(TargetOptionMenuClickListener(this, uid, detail.nameOrNumber))
        }
        FirebaseUtils.setLastMessage(uid, row.findViewById(R.id.last_message), row.findViewById(R.id.last_message_status))
        FirebaseUtils.setMuteIcon(uid, row.findViewById(R.id.mute_icon))
        // The row click passes the same uid, name-or-number and type that MessageActivity reads
        // back through its lazy fields.
        row.setOnClickListener {
            startActivity(
                Intent(this, MessageActivity::class.java)
                    .putExtra(FirebaseUtils.KEY_UID, uid)
                    .putExtra("name_or_number", detail.nameOrNumber)
                    .putExtra("target_type", detail.type)
            )
        }
    }
}
