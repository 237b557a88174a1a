/*
 * Shows the profile named by the intent extras and keeps it live through database listeners.
 * onCreate reads the extras and starts the media setup in the background. For a group it then
 * listens to the group's info and member list, and for a user to my blocked flag for the target.
 * Every continuous listener goes through listen, so onDestroy can detach it. For groups,
 * showMembers recomputes isMeAdmin and rebuilds the options menu. The add-members flow reads my
 * conversations, lets me tick people, then writes each one into the group.
 */
package com.bellaren.sstalk

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bellaren.sstalk.models.Models
import com.bellaren.sstalk.utils.FirebaseUtils
import com.bellaren.sstalk.utils.setVisible
import com.bellaren.sstalk.utils.utils
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.theartofdev.edmodo.cropper.CropImage
import com.yarolegovich.lovelydialog.LovelyTextInputDialog
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.selector

/**
 * The profile of a user or a group (extras KEY_UID, KEY_NAME, "isGroup"): picture, shared media,
 * and for a group its members and options; for a user, block or unblock.
 */
class UserProfileActivity : AppCompatActivity() {

    val context: Context get() = this
    var isGroup = false
    lateinit var targetUID: String
    lateinit var myUID: String
    lateinit var name: String
    val messageModels = ArrayList<Models.MessageModel>()
    /** The group's members that are not removed. */
    val groupMembers = ArrayList<Models.GroupMember>()
    /**
     * Mirrors blocked/<me>/<target>. It stays false until the first snapshot arrives, and also
     * when the node is missing.
     */
    var isBlockedByMe = false
    /**
     * True only when my own member entry is flagged admin. It is recomputed from scratch on each
     * members snapshot.
     */
    private var isMeAdmin = false
    /** The continuous database listeners, removed when the screen is destroyed. */
    private val listeners = ArrayList<Pair<Query, ValueEventListener>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile)
        myUID = FirebaseUtils.uid
        // Throws if the extra is missing, since every path below depends on the target id.
        targetUID = intent.getStringExtra(FirebaseUtils.KEY_UID)!!
        name = intent.getStringExtra(FirebaseUtils.KEY_NAME) ?: ""
        isGroup = intent.getBooleanExtra("isGroup", false)

        // For a user, the name extra holds a phone number, which is shown as the contact's name
        // when one matches. A group name is shown as it is.
        title = if (isGroup) name else utils.getNameFromNumber(this, name)
        findViewById<TextView>(R.id.profile_name_textview).text = title
        findViewById<RecyclerView>(R.id.mediaRecyclerView).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        doAsync(MediaSetup(this))

        val optionsButton = findViewById<Button>(R.id.profile_options_button)
        optionsButton.setOnClickListener(ProfileOptionsClickListener(this))
        // GONE for a user, so the member list takes no space.
        findViewById<View>(R.id.profile_members_recyclerview).setVisible(isGroup)

        if (isGroup) {
            optionsButton.text = "Exit group"
            listen(FirebaseUtils.ref.groupInfo(targetUID), GroupMembersListener(this))
            listen(FirebaseUtils.ref.groupMembers(targetUID), object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) = showMembers(dataSnapshot)
                override fun onCancelled(p0: DatabaseError) {}
            })
        } else {
            listen(FirebaseUtils.ref.blockedUser(myUID, targetUID), object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // Read as a nullable Boolean, so a missing node (never blocked) gives null and
                    // thus false instead of failing.
                    isBlockedByMe = dataSnapshot.getValue(Boolean::class.javaObjectType) ?: false
                    optionsButton.text = if (isBlockedByMe) "Unblock" else "Block"
                }

                override fun onCancelled(p0: DatabaseError) {}
            })
        }
    }

    /**
     * addValueEventListener returns the listener it registered. Keeping it with its query lets
     * onDestroy detach exactly that pair.
     */
    fun listen(query: Query, listener: ValueEventListener) {
        listeners.add(query to query.addValueEventListener(listener))
    }

    override fun onDestroy() {
        // Without this, the listeners would keep firing into the views of a destroyed activity.
        for ((query, listener) in listeners) query.removeEventListener(listener)
        super.onDestroy()
    }

    private fun showMembers(snapshot: DataSnapshot) {
        // Rebuilt from scratch on each snapshot, so members flagged removed since the last one
        // drop out and isMeAdmin can become false again.
        groupMembers.clear()
        isMeAdmin = false
        for (ds in snapshot.children) {
            val member = ds.getValue(Models.GroupMember::class.java) ?: continue
            if (member.removed) continue
            groupMembers.add(member)
            if (member.uid == myUID && member.admin) isMeAdmin = true
        }
        val recyclerView = findViewById<RecyclerView>(R.id.profile_members_recyclerview)
        if (recyclerView.layoutManager == null) recyclerView.layoutManager = LinearLayoutManager(this)
        // A new adapter is made each time, so the admin flag it receives matches this snapshot.
        recyclerView.adapter = GroupMemberAdapter(this, groupMembers, isMeAdmin)
        // onCreateOptionsMenu runs again and adds Add members only if this snapshot made me an
        // admin.
        invalidateOptionsMenu()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Items are built from isGroup and isMeAdmin as they are at that moment. isMeAdmin is
        // false before the first members snapshot, so Add members can only appear after it.
        if (isGroup) menu.add(Menu.NONE, R.id.profile_menu_group_options, Menu.NONE, "Group options")
        if (isGroup && isMeAdmin) menu.add(Menu.NONE, R.id.profile_menu_add_members, Menu.NONE, "Add members")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.profile_menu_group_options ->
                selector("Group options", listOf("Change name", "Change picture", "Remove picture"),
                    ProfileOptionsDialogListener(this))
            R.id.profile_menu_add_members -> loadMemberCandidates()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    fun showGroupNameEditDialog() {
        LovelyTextInputDialog(this)
            .setTitle("Group name")
            .setInitialInput(name)
            .setInputFilter("Enter at least 4 characters", NonBlankNameFilter)
            .setConfirmButton("Rename", GroupNameConfirmListener(this))
            .show()
    }

    fun updateProfileUrl(uid: String, url: String) {
        FirebaseUtils.ref.groupInfo(uid).child(FirebaseUtils.KEY_PROFILE_PIC_URL).setValue(url)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful crop result is handled; cancels and other request codes fall through.
        if (requestCode != CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE || resultCode != Activity.RESULT_OK) return
        val uri = CropImage.getActivityResult(this, data).uri ?: return
        val dialog = ProgressDialog(this)
        dialog.setMessage("Uploading picture...")
        dialog.setCancelable(false)
        dialog.show()
        // The file is named after the target, so a new picture replaces the old one at the same
        // storage path.
        val ref = FirebaseStorage.getInstance().reference.child("profile_pics/$targetUID.jpg")
        // Whatever value the continuation task yields is stored, as a string, through
        // updateProfileUrl. The progress dialog is handed to both the success and the failure
        // listener.
        ref.putFile(uri).continueWithTask(UploadThumbnailContinuation(ref))
            .addOnSuccessListener { updateProfileUrl(targetUID, it.toString()) }
            .addOnSuccessListener(DismissOnSuccessListener(dialog))
            .addOnFailureListener(DismissOnFailureListener(dialog))
    }

    /** The candidates are my one-to-one conversations with people not in the group. */
    private fun loadMemberCandidates() {
        // A one-time read: the candidate list is a snapshot and is not kept live.
        FirebaseUtils.ref.lastMessage(myUID).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val uids = ArrayList<String>()
                val phones = ArrayList<String>()
                for (ds in dataSnapshot.children) {
                    val detail = ds.getValue(Models.LastMessageDetail::class.java) ?: continue
                    val uid = ds.key ?: continue
                    // Keeps only one-to-one conversations whose partner is not a current member.
                    // Members flagged removed are not in groupMembers, so they can be offered
                    // again.
                    if (detail.type == FirebaseUtils.KEY_CONVERSATION_SINGLE && groupMembers.none { it.uid == uid }) {
                        uids.add(uid)
                        phones.add(detail.nameOrNumber)
                    }
                }
                showAddMembersDialog(uids, phones)
            }

            override fun onCancelled(p0: DatabaseError) {}
        })
    }

    private fun showAddMembersDialog(uids: List<String>, phones: List<String>) {
        if (uids.isEmpty()) {
            utils.toast(this, "No one to add")
            return
        }
        // checked is filled in place by the multi-choice callback and read when OK is pressed. For
        // example, uids [a, b, c] with b left unticked gives [(a, phone of a), (c, phone of c)].
        val checked = BooleanArray(uids.size)
        val names = Array<CharSequence>(uids.size) { utils.getNameFromNumber(this, phones[it]) }
        AlertDialog.Builder(this)
            .setTitle("Add members")
            .setMultiChoiceItems(names, checked) { _, i, isChecked -> checked[i] = isChecked }
            .setPositiveButton("OK") { _, _ ->
                addMembers(uids.indices.filter { checked[it] }.map { uids[it] to phones[it] })
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun addMembers(chosen: List<Pair<String, String>>) {
        // Nothing ticked means no writes and no progress dialog.
        if (chosen.isEmpty()) return
        // MemberAddedListener receives each member's index, this shared list of chosen uids and
        // the dialog.
        val selectedUsers = ArrayList<Any>(chosen.map { it.first })
        val progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Adding members...")
        progressDialog.setCancelable(false)
        progressDialog.show()
        for ((i, user) in chosen.withIndex()) {
            val (uid, phone) = user
            // The group shows on the new member's home screen through their last-message entry.
            FirebaseUtils.ref.lastMessage(uid).child(targetUID)
                .setValue(Models.LastMessageDetail(FirebaseUtils.KEY_CONVERSATION_GROUP, name))
            // Writes the whole member node, so a member once flagged removed comes back with
            // removed and admin both false.
            FirebaseUtils.ref.groupMember(targetUID, uid).setValue(Models.GroupMember(uid, phone, false))
                .addOnSuccessListener(MemberAddedListener(i, this, selectedUsers, progressDialog))
        }
    }

    /**
     * Plain view holders for the media strip; they only look up their views.
     */
    class imageHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.profile_media_image)
    }

    class videoHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.profile_media_video_image)
        val layoutDuration: View = view.findViewById(R.id.profile_media_duration_layout)
        val thumbnailIcon: ImageView = view.findViewById(R.id.profile_media_icon)
        val length: TextView = view.findViewById(R.id.profile_media_length)
    }
}
