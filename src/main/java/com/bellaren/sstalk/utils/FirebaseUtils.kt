/*
 * Centralises the database layout and the short calls that attach listeners to it. The ref object
 * turns ids into paths such as chats/<uid>/<target> or groups/<id>/members/<uid>, and the other
 * methods build on it. Most helpers attach a continuous value listener and pass the given views to
 * a listener class from elsewhere in the package. The uid getter reads the signed-in account on
 * each call, so it throws when no one is signed in.
 */
package com.bellaren.sstalk.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import com.bellaren.sstalk.models.Models
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.iid.FirebaseInstanceId
import org.jetbrains.anko.selector
import java.io.File

/**
 * The database paths, keys and the calls that start the listeners of this package.
 */
object FirebaseUtils {

    const val KEY_UID = "uid"
    const val KEY_NAME = "name"
    const val KEY_NAME_OR_NUMBER = "nameOrNumber"
    const val KEY_PHONE = "phone"
    const val KEY_REVERSE_TIMESTAMP = "reverseTimeStamp"
    const val KEY_PROFILE_PIC_URL = "profile_pic_url"
    const val KEY_CONVERSATION_SINGLE = "single"
    const val KEY_CONVERSATION_GROUP = "group"
    const val EVENT_TYPE_LEFT = "left"
    const val EVENT_TYPE_ADDED = "added"
    const val EVENT_TYPE_CREATED = "created"
    const val EVENT_TYPE_REMOVED = "removed"

    /** The signed-in user. */
    val uid: String get() = FirebaseAuth.getInstance().currentUser!!.uid
    val phoneNumber: String get() = FirebaseAuth.getInstance().currentUser!!.phoneNumber

    /** Every user keeps their own copy of each chat and of its message statuses. */
    object ref {
        /**
         * A getter, so each path is built from the current database instance on every call.
         */
        private val root: DatabaseReference get() = FirebaseDatabase.getInstance().reference
        fun user(uid: String) = root.child("users").child(uid)
        fun lastMessage(uid: String) = root.child("lastMessage").child(uid)
        /**
         * For example, getChatRef("A", "B") is chats/A/B, and B's copy of the same chat is
         * chats/B/A.
         */
        fun getChatRef(uid: String, targetUid: String) = root.child("chats").child(uid).child(targetUid)
        fun groupInfo(groupId: String) = root.child("groups").child(groupId).child("info")
        fun groupMembers(groupId: String) = root.child("groups").child(groupId).child("members")
        fun groupMember(groupId: String, uid: String) = groupMembers(groupId).child(uid)
        fun blockedUser(uid: String, targetUid: String) = root.child("blocked").child(uid).child(targetUid)
        fun messageStatuses(uid: String, targetUid: String) = root.child("messageStatus").child(uid).child(targetUid)
        /**
         * Status nodes use the same per-user copy layout as chats, keyed by message id under
         * messageStatus/<uid>/<target>.
         */
        fun messageStatus(uid: String, targetUid: String, messageId: String) = messageStatuses(uid, targetUid).child(messageId)
        fun FCMToken(uid: String) = user(uid).child("tokens")
        fun muted(uid: String, targetUid: String) = user(uid).child("muted").child(targetUid)
    }

    /** The status of a message as the reader uid keeps it for the chat with targetUid. */
    fun setMessageStatusToDB(
        messageId: String,
        uid: String,
        targetUid: String,
        read: Boolean,
        delivered: Boolean,
        nameOrNumber: String
    ) = ref.messageStatus(uid, targetUid, messageId).setValue(Models.MessageStatus(read, delivered))

    /** The tick of one of my messages follows the status that the target keeps for it. */
    fun setDeliveryStatusTick(targetUid: String, messageId: String, imageView: ImageView) {
        // The arguments are swapped on purpose: the node read is messageStatus/<target>/<me>/<id>,
        // which is the copy the target keeps for my message.
        ref.messageStatus(targetUid, uid, messageId).addValueEventListener(DeliveryStatusTickListener(imageView))
    }

    fun loadProfileThumbnail(context: Context, uid: String, imageView: ImageView) =
        loadPicture(context, uid, imageView, ref.user(uid))

    fun loadProfilePic(context: Context, uid: String, imageView: ImageView) =
        loadProfileThumbnail(context, uid, imageView)

    fun loadGroupPic(context: Context, groupId: String, imageView: ImageView) =
        loadPicture(context, groupId, imageView, ref.groupInfo(groupId))

    private fun loadPicture(context: Context, uid: String, imageView: ImageView, node: DatabaseReference) {
        // Whether the local file exists is checked once here and handed to the listener; later
        // link changes do not recheck it.
        val fileExists = File(utils.profilePicPath + uid + ".jpg").exists()
        node.child(KEY_PROFILE_PIC_URL).addValueEventListener(ProfileThumbnailListener(uid, imageView, context, fileExists))
    }

    /** Tells member uid of the group, in their copy of its chat, that phoneNumber left or was removed. */
    fun removeMember(uid: String, groupId: String, phoneNumber: String, groupName: String, removedByAdmin: Boolean) {
        // Used as timeInMillis, and through MessageModel's default also as reverseTimeStamp. For
        // example, now = 1000 gives reverseTimeStamp -1000, which sorts the event with the newest
        // messages.
        val now = System.currentTimeMillis()
        // push creates a new key under that member's copy of the group chat, so each call adds one
        // event and never overwrites another.
        ref.getChatRef(uid, groupId).push().setValue(
            Models.MessageModel(
                message = phoneNumber,
                caption = groupName,
                messageType = if (removedByAdmin) EVENT_TYPE_REMOVED else EVENT_TYPE_LEFT,
                from = this.uid,
                timeInMillis = now
            )
        )
    }

    /** The options follow the order of TargetOptionMenuListener's branches. */
    fun showTargetOptionMenuFromProfile(
        context: Context,
        uid: String,
        groupId: String,
        phoneNumber: String,
        isAdmin: Boolean,
        isMeAdmin: Boolean,
        groupMembers: List<Models.GroupMember>,
        groupName: String
    ) = context.selector(
        "",
        listOf(if (isAdmin) "Remove admin" else "Make admin", "Remove from group", "View profile", "Message", "Call"),
        TargetOptionMenuListener(isMeAdmin, context, isAdmin, phoneNumber, groupId, uid, groupMembers, groupName)
    )

    /**
     * onLoaded is optional and is handed to the listener along with the view.
     */
    fun setGroupName(groupId: String, textView: TextView, onLoaded: ((String) -> Unit)? = null) {
        ref.groupInfo(groupId).child(KEY_NAME).addValueEventListener(GroupNameListener(textView, onLoaded))
    }

    fun setLastMessage(targetUid: String, textView: TextView, messageStatusImageView: ImageView) {
        ref.getChatRef(uid, targetUid).addValueEventListener(LastMessageListener(textView, messageStatusImageView, targetUid))
    }

    fun setMuteIcon(targetUid: String, imageView: ImageView) {
        ref.muted(uid, targetUid).addValueEventListener(MuteImageIconListener(imageView))
    }

    /** Marks the messages that targetUid sent me as delivered, now and as they arrive. */
    fun setDeliveredStatus(targetUid: String) {
        ref.messageStatuses(uid, targetUid).addValueEventListener(UnreadCountListener())
    }

    fun setReadStatusToMessage(targetUid: String, messageId: String) {
        // Posted to the main thread with a one-second delay, so the read mark is written a second
        // after the call rather than at once.
        Handler(Looper.getMainLooper()).postDelayed(ReadStatusToMessageRunnable(targetUid, messageId), 1000)
    }

    fun updateToken() {
        // TokenUpdateListener is a single object, so the same instance handles every token
        // request.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(TokenUpdateListener)
    }
}
