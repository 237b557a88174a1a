/*
 * Runs one conversation: showing it, sending to it and handling its media. onCreate hands setup to
 * OnCreateAsyncAction off the main thread. initComponents wires the list, the scroll button, the
 * title and the input, and finally attaches chatListener to my copy of the chat. That listener
 * refills the adapter's paired ids and models lists on every change, marks others' messages read
 * once each and queues smart-reply suggestions. Sending writes a separate copy of the message to
 * each participant's chat node under one shared key. Media messages are first written locally,
 * then uploaded, then sent with their download URL. Upload state is shared with the adapter
 * through maps keyed by message id.
 */
package com.bellaren.sstalk

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bellaren.sstalk.models.Models
import com.bellaren.sstalk.utils.FirebaseUtils
import com.bellaren.sstalk.utils.utils
import com.bellaren.sstalk.views.Holders
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.ml.naturallanguage.FirebaseNaturalLanguage
import com.google.firebase.ml.naturallanguage.smartreply.FirebaseTextMessage
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslator
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import com.squareup.picasso.Picasso
import com.stfalcon.chatkit.messages.MessageInput
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.intentFor
import java.io.File

/**
 * One conversation (extras FirebaseUtils.KEY_UID, "name_or_number", "target_type", and optionally
 * "msg_model": messages forwarded here, sent once).
 */
class MessageActivity : AppCompatActivity() {

    /**
     * Read once, when the activity object is constructed.
     */
    val myUID = FirebaseUtils.uid
    /**
     * Lazy, because the intent is read on first use rather than during construction. A missing
     * extra gives an empty string, and a missing type counts as a one-to-one chat.
     */
    val targetUid: String by lazy { intent.getStringExtra(FirebaseUtils.KEY_UID) ?: "" }
    val nameOrNumber: String by lazy { intent.getStringExtra("name_or_number") ?: "" }
    val targetType: String by lazy { intent.getStringExtra("target_type") ?: FirebaseUtils.KEY_CONVERSATION_SINGLE }
    val context: Context get() = this
    /**
     * The adapter gets this activity and reads the selection lists, drawables and upload maps
     * below while binding rows.
     */
    val adapter = MessageRecyclerAdapter(this)
    var actionMode: ActionMode? = null
    /**
     * The adapter checks this before a tap changes the selection.
     */
    var isContextMenuActive = false
    var isTranslatorPressed = false
    var hasLastMessageSelected = false
    /**
     * These three lists run in parallel: the same index in each refers to the same selected
     * message. toggleSelection adds to and removes from all three together.
     */
    val selectedMessageIDs = ArrayList<String>()
    val selectedItemPosition = ArrayList<Int>()
    val selectedMessageModel = ArrayList<Models.MessageModel>()
    /**
     * Lazy, so that the colour is resolved from the activity's resources only on first use, after
     * construction.
     */
    val selectedDrawable by lazy { ColorDrawable(ContextCompat.getColor(this, R.color.transparent_black_1)) }
    val unselectedDrawable = ColorDrawable() // transparent
    /**
     * Maps a message id to the progress bar of the row that currently shows that upload. bindMedia
     * rewrites it whenever a media row is bound.
     */
    val CircularProgressBarsAt = HashMap<String, CircularProgressBar>()
    /**
     * A true value makes the adapter show a cancel control and the progress bar for that message.
     */
    val isUploading = HashMap<String, Boolean>()
    /** Running uploads; a row's cancel control takes its upload out of here and stops it. */
    val uploadTasks = HashMap<String, UploadTask>()

    /**
     * Ids already marked read by this screen. Repeated snapshots therefore do not write the read
     * status again.
     */
    private val readMarked = HashSet<String>()
    /**
     * findViewById runs on every access.
     */
    private val list: RecyclerView get() = findViewById(R.id.messagesList)
    /**
     * Recomputed on each access. Argument order (me, target) names my copy, and the reversed order
     * names the target's copy.
     */
    private val chatRef get() = FirebaseUtils.ref.getChatRef(myUID, targetUid)

    /** Keeps the list equal to my copy of the chat, in send order. */
    private val chatListener = object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            // The count before the rebuild, used to detect new messages.
            val oldCount = adapter.itemCount
            // The order comes from timeInMillis, not from the keys. A child that does not parse as
            // a MessageModel makes the !! throw.
            val messages = snapshot.children.map { it.key!! to it.getValue(Models.MessageModel::class.java)!! }
                .sortedBy { it.second.timeInMillis }
            // Both lists are cleared and refilled in the same loop so that ids[i] stays the key of
            // models[i].
            adapter.ids.clear()
            adapter.models.clear()
            for ((id, model) in messages) {
                adapter.ids.add(id)
                adapter.models.add(model)
                // Only messages from someone else are marked read, and each id at most once.
                if (model.from != myUID && readMarked.add(id)) FirebaseUtils.setReadStatusToMessage(targetUid, id)
            }
            adapter.notifyDataSetChanged()
            // The list jumps to the end only when it grew. Going from 5 to 6 rows scrolls to
            // position 5, while a status change that keeps 6 rows leaves the scroll position
            // alone.
            if (adapter.itemCount > oldCount) list.scrollToPosition(adapter.itemCount - 1)
            // Posting runs the suggestion step after the list has taken in the new data.
            list.post(SmartReplyRunnable(adapter))
        }

        override fun onCancelled(error: DatabaseError) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)
        doAsync(OnCreateAsyncAction(this))
        // A saved state exists only when the activity is recreated, so a rotation does not send
        // the forwarded messages again.
        if (savedInstanceState == null) sendForwardedMessages()
    }

    override fun onDestroy() {
        // The same listener object that initComponents attached is removed, so a closed screen
        // stops receiving chat updates.
        chatRef.removeEventListener(chatListener)
        super.onDestroy()
    }

    fun initComponents() {
        val layoutManager = LinearLayoutManager(this)
        // stackFromEnd fills the list from the bottom, so a short chat sits above the input.
        layoutManager.stackFromEnd = true
        list.layoutManager = layoutManager
        list.adapter = adapter
        val scrollListener = MessageScrollListener(this, Handler(Looper.getMainLooper()), layoutManager)
        list.addOnScrollListener(scrollListener)
        findViewById<View>(R.id.bottomScrollButton).setOnClickListener {
            list.scrollToPosition(adapter.itemCount - 1)
            HideDateHeaderAction(scrollListener).invoke()
        }

        val nameView = findViewById<TextView>(R.id.target_name_textview)
        if (targetType == FirebaseUtils.KEY_CONVERSATION_GROUP) FirebaseUtils.setGroupName(targetUid, nameView)
        else nameView.text = utils.getNameFromNumber(this, nameOrNumber)

        findViewById<View>(R.id.chat_smart_reply_settings).setOnClickListener(SmartReplyClickListener(this))

        findViewById<MessageInput>(R.id.messageInputField).setInputListener(object : MessageInput.InputListener {
            override fun onSubmit(input: CharSequence?): Boolean {
                // A null or blank input is refused and nothing is written.
                if (input.isNullOrBlank()) return false
                sendMessage(newMessageID(), Models.MessageModel(message = input.toString(), from = myUID, timeInMillis = System.currentTimeMillis()))
                return true
            }
        })

        // The listener is attached last, after the adapter and the layout manager are in place to
        // receive the first snapshot.
        chatRef.addValueEventListener(chatListener)
    }

    fun getMessageLayout(holder: RecyclerView.ViewHolder): View = holder.itemView

    /**
     * push() creates a new unique, time-ordered key on the client without writing anything.
     */
    private fun newMessageID() = chatRef.push().key!!

    /**
     * Writes a message for everyone in the chat: my copy and the target's in a one-to-one chat, a
     * copy per member who was not removed in a group. Others' copies carry no local path.
     */
    private fun sendMessage(messageID: String, model: Models.MessageModel) {
        // One copy, built with positional arguments in the constructor's order, is shared by every
        // recipient other than me.
        val theirCopy = Models.MessageModel(model.message, model.caption, model.messageType, model.from, model.isFile, "", model.timeInMillis)
        if (targetType == FirebaseUtils.KEY_CONVERSATION_GROUP) {
            // The member list is read once per send, so later membership changes do not affect
            // this message.
            FirebaseUtils.ref.groupMembers(targetUid).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    for (child in snapshot.children) {
                        // Removed members get no copy. An entry that does not parse as a
                        // GroupMember makes the !! throw.
                        if (child.getValue(Models.GroupMember::class.java)!!.removed) continue
                        val uid = child.key!!
                        // Every member's copy sits under the same message id, inside that member's
                        // chat with the group uid.
                        FirebaseUtils.ref.getChatRef(uid, targetUid).child(messageID)
                            .setValue(if (uid == myUID) model else theirCopy)
                            .addOnSuccessListener(GroupMessageSuccessListener(uid, this@MessageActivity, messageID, model))
                    }
                }

                override fun onCancelled(error: DatabaseError) {}
            })
            // Group sends stop here and skip the one-to-one writes below.
            return
        }
        chatRef.child(messageID).setValue(model).addOnSuccessListener(AddMessageToMyNodeListener(this, messageID))
        // The status and the target's last-message entry are written only after the target's copy
        // succeeded. The entry points back at me as a one-to-one chat, with my phone number.
        FirebaseUtils.ref.getChatRef(targetUid, myUID).child(messageID).setValue(theirCopy).addOnSuccessListener {
            // The target's status node: its existence means sent.
            FirebaseUtils.setMessageStatusToDB(messageID, targetUid, myUID, false, false, FirebaseUtils.phoneNumber)
            FirebaseUtils.ref.lastMessage(targetUid).child(myUID)
                .setValue(Models.LastMessageDetail(FirebaseUtils.KEY_CONVERSATION_SINGLE, FirebaseUtils.phoneNumber))
        }
    }

    /** Messages handed over by ForwardActivity become new messages of mine. */
    private fun sendForwardedMessages() {
        // The cast yields null when the extra is missing or is not an ArrayList, and the function
        // then returns without sending.
        val forwarded = intent.getSerializableExtra("msg_model") as? ArrayList<*> ?: return
        // Removing the extra means this intent no longer carries the messages.
        intent.removeExtra("msg_model")
        // Elements of any other type are skipped.
        for (m in forwarded.filterIsInstance<Models.MessageModel>())
            // Each forwarded message becomes my own new message, stamped with the current time. It
            // keeps the stored URL, caption, type and local path, so no file is uploaded again.
            sendMessage(newMessageID(), Models.MessageModel(m.message, m.caption, m.messageType, myUID, m.isFile, m.file_local_path, System.currentTimeMillis()))
    }

    private fun confirm(message: String, button: String, listener: DialogInterface.OnClickListener) {
        // The negative button has no listener, so it only closes the dialog.
        AlertDialog.Builder(this).setMessage(message).setPositiveButton(button, listener).setNegativeButton("Cancel", null).show()
    }

    fun deleteSelectedMessages(mode: ActionMode?) =
        confirm("Delete ${selectedMessageIDs.size} messages?", "Delete", DeleteSelectedMessagesListener(this, mode))

    /** My last-message entry for this chat follows what is left of it. */
    fun updateLastMessage() {
        // Reads my copy of the chat once, for example after messages were deleted or cleared.
        chatRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val entry = FirebaseUtils.ref.lastMessage(myUID).child(targetUid)
                // If messages remain, the entry is rewritten. If the chat is now empty, the entry
                // is removed, which drops the conversation from the home list.
                if (snapshot.exists()) entry.setValue(Models.LastMessageDetail(targetType, nameOrNumber))
                else entry.removeValue()
            }

            override fun onCancelled(error: DatabaseError) {}
        })
    }

    fun translateMessage(itemView: View, model: Models.MessageModel) {
        // The row's selection highlight is cleared before the language is identified
        // asynchronously.
        isTranslatorPressed = true
        itemView.background = unselectedDrawable
        FirebaseNaturalLanguage.getInstance().languageIdentification.identifyLanguage(model.message)
            .addOnSuccessListener(TranslateLanguageListener(this, itemView, model))
    }

    fun onTranslatorDownloaded(itemView: View, model: Models.MessageModel, translator: FirebaseTranslator, languageName: String) {
        // The translation goes into the translation view on the side that matches the bubble:
        // right for mine, left for others.
        translator.translate(model.message).addOnSuccessListener { translated ->
            val view = itemView.findViewById<TextView>(
                if (model.from == myUID) R.id.bubble_right_translation else R.id.bubble_left_translation
            )
            view.text = "$languageName: $translated"
            view.visibility = View.VISIBLE
        }
    }

    /** Suggestions from the last ten text messages. */
    fun generateSmartReply() {
        // Only "message"-type entries count, taken from the end of the time-sorted list. Fourteen
        // text messages give the last ten, and three give all three. My messages are local, and
        // others' messages are remote, with the sender's uid as the user id.
        val conversation = adapter.models.filter { it.messageType == "message" }.takeLast(10).map {
            if (it.from == myUID) FirebaseTextMessage.createForLocalUser(it.message, it.timeInMillis)
            else FirebaseTextMessage.createForRemoteUser(it.message, it.timeInMillis, it.from)
        }
        FirebaseNaturalLanguage.getInstance().smartReply.suggestReplies(conversation)
            .addOnSuccessListener(SmartReplySuccessListener(this))
    }

    fun playAudio(path: String) = utils.startAudioIntent(this, path)

    /**
     * The file name depends only on the message id and the extension, so the same message always
     * maps to the same app-specific file.
     */
    private fun localFile(id: String, extension: String) = File(getExternalFilesDir(null), "$id.$extension")

    private fun mediaHolder(id: String): Holders.MediaMsgHolder? {
        val position = adapter.ids.indexOf(id)
        // Returns null when the id is not in the list, when its row is not on screen, or when the
        // row is not a media row.
        return if (position < 0) null else list.findViewHolderForAdapterPosition(position) as? Holders.MediaMsgHolder
    }

    /**
     * Only my copy of the message gets the local path.
     */
    private fun saveLocalPath(id: String, path: String) = chatRef.child(id).child("file_local_path").setValue(path)

    /**
     * Resets and shows the bar of the visible row. When the row is off screen the result is null,
     * and the listeners below receive null.
     */
    private fun downloadBar(id: String) = mediaHolder(id)?.circularProgressBar?.apply {
        indeterminateMode = false
        progress = 0f
        visibility = View.VISIBLE
    }

    /** Copies the message's stored file to a local file, whose path the message then keeps. */
    private fun download(model: Models.MessageModel, id: String, extension: String) = localFile(id, extension).let { file ->
        FirebaseStorage.getInstance().getReferenceFromUrl(model.message).getFile(file).also {
            // The path is saved only after a successful download. That write reaches chatListener,
            // which rebinds the row with its local file.
            it.addOnSuccessListener { saveLocalPath(id, file.path) }
        }
    }

    /**
     * Video is always stored with the mp4 extension.
     */
    fun downloadVideo(model: Models.MessageModel, id: String) {
        val bar = downloadBar(id)
        with(download(model, id, "mp4")) {
            addOnProgressListener(DownloadVideoProgressListener(bar))
            addOnCompleteListener(DownloadVideoCompleteListener(bar))
            addOnCanceledListener(DownloadVideoCancelListener(bar))
        }
    }

    /**
     * Audio is always stored with the mp3 extension.
     */
    fun downloadAudio(model: Models.MessageModel, id: String) {
        val bar = downloadBar(id)
        with(download(model, id, "mp3")) {
            addOnProgressListener(DownloadAudioProgressListener(bar))
            addOnCompleteListener(DownloadAudioCompleteListener(bar))
            addOnCanceledListener(DownloadAudioCancelListener(bar))
        }
    }

    /**
     * Uploads a media file, then sends the message with its download URL. With flag the message
     * is new and shown at once from the local file; without it, the message exists (upload again).
     */
    fun uploadFile(messageID: String, file: File, localPath: String, type: String, flag: Boolean) {
        // A new message's key sorts last, so its row will be the last one.
        val position = adapter.ids.indexOf(messageID).let { if (it < 0) adapter.itemCount else it }
        // With flag set, a new model is always built. Without it, the existing model at the
        // message's position is reused. If the id is not in the list, position equals the item
        // count, getOrNull returns null, and a new model is built instead.
        val model = adapter.models.getOrNull(position)?.takeUnless { flag }
            ?: Models.MessageModel(messageType = type, from = myUID, isFile = true, file_local_path = localPath, timeInMillis = System.currentTimeMillis())
        // The flag is set before any redraw, so the row shows the cancel control from its first
        // bind.
        isUploading[messageID] = true
        // A new message is written to my copy at once with an empty message field, so it appears
        // from the local file. A retry only redraws the existing row.
        if (flag) chatRef.child(messageID).setValue(model) else adapter.notifyDataSetChanged()

        // The storage path depends only on my uid and the message id, so uploading again writes to
        // the same place.
        val storageRef = FirebaseStorage.getInstance().reference.child("media/$myUID/$messageID")
        val uploadTask = storageRef.putFile(Uri.fromFile(file))
        // Registering the task lets the row's cancel control find and stop it.
        uploadTasks[messageID] = uploadTask
        // The row's control is looked up now. It is null if the row is not currently shown.
        uploadTask.addOnProgressListener(
            FileUploadProgressListener(this, messageID, mediaHolder(messageID)?.mediaControl, uploadTask, position)
        )
        // The continuation turns the finished upload into a request for the file's download URL.
        uploadTask.continueWithTask(DownloadUrlContinuation(storageRef)).addOnCompleteListener { url ->
            isUploading[messageID] = false
            // A cancelled upload is no longer listed; it is not sent, even when its file got stored.
            if (uploadTasks.remove(messageID) != null && url.isSuccessful) {
                // The download URL replaces the empty message field, and sendMessage then writes
                // every copy under the same id, overwriting my pending one.
                model.message = url.result.toString()
                sendMessage(messageID, model)
            } else adapter.notifyDataSetChanged()
        }
    }

    /** Keeps a copy of an image from its URL as the message's local file; flag stores its path. */
    fun saveBitmapFromPicasso(url: String, id: String, flag: Boolean) {
        // An id that is not in the list gives index -1, and getOrNull turns that into an empty
        // path.
        val current = adapter.models.getOrNull(adapter.ids.indexOf(id))?.file_local_path ?: ""
        // Nothing is done without a URL or when a local copy already exists.
        if (url.isEmpty() || File(current).exists()) return
        val file = localFile(id, "jpg")
        doAsync {
            // Picasso's get() blocks until the image is loaded, which is why it runs inside
            // doAsync.
            val bitmap = Picasso.get().load(url).get()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            if (flag) saveLocalPath(id, file.path)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.message_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.chat_clear -> confirm("Clear all messages?", "Clear", ClearMessagesClickListener(this))
            // The argument is both the index into MEDIA_TYPES and the request code, 0 to 2.
            R.id.chat_send_image -> pick(0)
            R.id.chat_send_video -> pick(1)
            R.id.chat_send_audio -> pick(2)
            R.id.chat_share_location ->
                if (utils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION))
                    startActivityForResult(Intent(this, MapsActivity::class.java), REQUEST_LOCATION)
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_LOCATION)
            R.id.chat_view_profile -> startActivity(
                intentFor<UserProfileActivity>(
                    FirebaseUtils.KEY_UID to targetUid,
                    FirebaseUtils.KEY_NAME to nameOrNumber,
                    "isGroup" to (targetType == FirebaseUtils.KEY_CONVERSATION_GROUP)
                )
            )
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /** Asks for content of MEDIA_TYPES[index]; the index is the request code. */
    private fun pick(index: Int) =
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType(MEDIA_TYPES[index] + "/*"), index)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick, or one that returns no data, does nothing.
        if (resultCode != Activity.RESULT_OK || data == null) return
        if (requestCode == REQUEST_LOCATION) {
            // Stored as "lat,lng", which the adapter splits on the comma. A missing coordinate
            // becomes 0.0.
            val location = "${data.getDoubleExtra("lat", 0.0)},${data.getDoubleExtra("lng", 0.0)}"
            val address = data.getStringExtra("address") ?: ""
            // The address becomes the caption of a "location" message.
            return sendMessage(newMessageID(), Models.MessageModel(location, address, "location", myUID, timeInMillis = System.currentTimeMillis()))
        }
        // Picked content is copied to a local file, shown at once and uploaded.
        val type = MEDIA_TYPES.getOrNull(requestCode) ?: return
        // A result without a content URI is ignored.
        val uri = data.data ?: return
        val id = newMessageID()
        // The extension comes from the content's MIME type, so image/png gives png. When no
        // extension is known, the default for the same request code is used, for example jpg for
        // images.
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri))
        val file = localFile(id, extension ?: DEFAULT_EXTENSIONS[requestCode])
        // The content is copied into the app's own file so it can be shown and uploaded again
        // later. A null stream from the provider makes the !! throw.
        contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        // flag true: this is a new message, shown at once and then uploaded.
        uploadFile(id, file, file.path, type, true)
    }

    companion object {
        /**
         * The list order fixes request codes 0, 1 and 2 and must match DEFAULT_EXTENSIONS.
         * REQUEST_LOCATION is 3, which is outside both lists, so getOrNull skips it.
         */
        private val MEDIA_TYPES = listOf("image", "video", "audio")
        private val DEFAULT_EXTENSIONS = listOf("jpg", "mp4", "mp3")
        private const val REQUEST_LOCATION = 3
    }
}
